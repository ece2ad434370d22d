package macromedia.asc;

/**
 * This interface is a instuction table
 * for button actions
 */

interface ButtonStateTransitions
{
    /**
     * Each id names a button state change; the values 0 to 8 must each stay unique.
     */
    int bsIdleToOverUp = 0;
    int bsOverUpToIdle = 1;
    int bsOverUpToOverDown = 2;
    int bsOverDownToOverUp = 3;
    int bsOverDownToOutDown = 4;
    int bsOutDownToOverDown = 5;
    int bsOutDownToIdle = 6;
    int bsIdleToOverDown = 7;
    int bsOverDownToIdle = 8;
}

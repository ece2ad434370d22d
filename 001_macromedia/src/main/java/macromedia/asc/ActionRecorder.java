/*
 * Writes action records into an AsRecorder stream, leaving placeholders that are patched later by
 * seeking back: a length word for each action whose code has the high bit set, a count byte for a
 * skip block, and, in condition mode, a link word for each condition header. A block is closed
 * with beginAction(0), which patches the last pending length.
 */
package macromedia.asc;

import macromedia.util.Assert;

public final class ActionRecorder
{
    public ActionRecorder( AsRecorder r ) 
    {
        recorder = r;
        lenPos = -1;
        skipPos = -1;
        conditionLink = -1;
        actionCode = -1;
        conditionInited = false;
        clipActions = false;
        firstCondition = true;
    }

    public void setCondition( int c ) 
    {        
        if ( !doConditions() ) {
            return;
        }

        beginAction( 0 );        
        condition = c;
        conditionInited = false;
    }

    public void beginAction( int code ) 
    {
        actionCode = code;
        if ( doConditions() ) {
            if ( !conditionInited ) {                                                
                Assert.testAssertion( lenPos < 0 );

                // Code 0 while no header is open writes nothing, so an empty condition leaves no
                // header.
                if ( code == 0 ) {
                    return;
                }
                
                int savedPos = recorder.getPos();
                if ( !firstCondition ) {
                    recorder.setPos( conditionLink );
                    // The link holds the byte distance from the previous header to this one.
                    recorder.putUWord( savedPos - conditionLink );                
                    recorder.setPos( savedPos );
                }                
                
                conditionLink = savedPos;
                recorder.putUWord( 0 ); //will be updated when the next condition begins
                recorder.putUWord( condition );
                conditionInited = true;
                firstCondition = false;
            }
        }

        if ( lenPos >= 0 ) {
            int savedPos = recorder.getPos();
            recorder.setPos( lenPos );                                
            // The length counts the bytes after the 2-byte length field: lenPos 10 and position 15
            // give 3.
            recorder.putUWord( savedPos - lenPos - 2 );
            recorder.setPos( savedPos );                
        }
        
        recorder.putUByte( code );

        if ( (code & 0x80 ) != 0 ) {
            lenPos = recorder.getPos();
            recorder.putUWord( 0 ); //will be calculated later
        } else {
            lenPos = -1;
        }

        // endSkip stores this count in the byte that beginSkip reserved.
        ++skipCount;
    }        

    public void beginSkip() 
    {        
        Assert.testAssertion( skipPos < 0 );

        skipPos = recorder.getPos();
        recorder.putUByte( 0 ); //will be calculated later
        skipCount = 0;
    }

    public void endSkip() 
    {                
        Assert.testAssertion( skipPos >= 0 );    

        if ( skipPos >= 0 ) {
            int savedPos = recorder.getPos();
            recorder.setPos( skipPos );                                        
            recorder.putUByte( skipCount );            
            recorder.setPos( savedPos );
            skipPos = -1;
        }
    }    

    boolean doConditions()
    {
        // This is non-negative only while button conditions are written, as ActionScriptCompiler
        // sets it.
        return conditionLink >= 0;
    }

    public boolean isFrameActions() { return ( conditionLink < 0 && !clipActions ); }

    final AsRecorder recorder;
    int lenPos;
    private int skipPos;
    private int skipCount;
    int actionCode;
    boolean conditionInited;
    private int condition;
    int conditionLink;
    boolean clipActions;

    boolean firstCondition;
}

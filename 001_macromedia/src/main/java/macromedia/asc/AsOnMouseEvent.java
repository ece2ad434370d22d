/*
 * Node for a button or key event handler. The body list is its only child, an int holds event bits
 * and another holds a key code. An event name and an extra node can be attached after construction
 * through package-level setters.
 */
package macromedia.asc;

public class AsOnMouseEvent extends AsParentNode
{
        /**
         * Distinct powers of two, so events combine with bitwise or: press plus release gives 3.
         */
        public static final int kEventPress         = 1;
        public static final int kEventRelease       = 2;
        public static final int kEventReleaseOutside= 4;
        public static final int kEventRollOver      = 8;
        public static final int kEventRollOut       = 16;
        public static final int kEventDragOver      = 32;
        public static final int kEventDragOut       = 64;
        public static final int kEventKeyPress      = 128;
        public static final int kEventCustom        = 256;

        private int m_flags;
        private int m_keyCode;
        private String m_eventName;
        private AsNode m_eventNode;

        /**
         * Adds no body child and leaves the flags and key code at 0.
         */
        public AsOnMouseEvent()
        {
            m_eventNode = null;
            // The name starts empty rather than null, and stays so until setEventName is called.
            m_eventName = "";
        }

        public AsOnMouseEvent( int flags, int keyCode, AsList body )
        {
            addChild( body );
            m_flags = flags;
            m_keyCode = keyCode;
            m_eventNode = null;
            m_eventName = "";
        }

        public int getEventFlags()
        {
            return m_flags;
        }

        public int getKeyCode()
        {
            return m_keyCode;
        }

        public AsList getBody()
        {
            // The three-argument constructor stores an AsList in this slot, so the cast holds for
            // nodes built that way.
            return (AsList)getChild( 0 );
        }

        public int getType()
        {
            return kOnMouseEvent;
        }

        String getEventName()
        {
            return m_eventName;
        }

        void setEventName(String str)
        {
            m_eventName = str;
        }

        void setEventNode(AsNode prependNode)
        {
            // The node is only stored here and returned by getEventNode; this class does not read
            // it.
            m_eventNode = prependNode;
        }

        AsNode getEventNode()
        {
            return m_eventNode;
        }
}

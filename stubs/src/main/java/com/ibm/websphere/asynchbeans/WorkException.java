// Stand-in for WebSphere's asynchronous beans API (com.ibm.websphere.asynchbeans), which no
// public repository serves: only the members the RTMP servers call.
package com.ibm.websphere.asynchbeans;

/**
 * The work manager could not start a piece of work.
 */
public class WorkException extends Exception
{
    public WorkException(String message)
    {
        super(message);
    }
}

// Stand-in for WebSphere's asynchronous beans API (com.ibm.websphere.asynchbeans), which no
// public repository serves: only the members the RTMP servers call.
package com.ibm.websphere.asynchbeans;

/**
 * Work a WorkManager runs; release asks it to end.
 */
public interface Work extends Runnable
{
    void release();
}

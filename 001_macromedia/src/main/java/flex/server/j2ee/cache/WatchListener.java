/*
 * Callback receiving a watched file's path and its new modification time.
 */
package flex.server.j2ee.cache;

public interface WatchListener 
{
    void fileChangedEvent(String file, long lastModified);    
}

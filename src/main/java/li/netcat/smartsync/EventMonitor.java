/*
 * Receives the events EventManager relays during a synchronization, in the order start, task
 * announcements, task start, progress and completion, then success or an I/O error. onAbortCheck
 * is the only method that can throw, and it stops the run by throwing UserAbortIOException.
 */
package li.netcat.smartsync;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.EventListener;

public interface
EventMonitor
    extends EventListener
{   public void
    onStart( URL remoteURL, File localDirectory);
    
    public void 
    onTaskAnnounce( Task task);
    
    public void 
    onTaskStart( Task task);
    
    public void
    onTaskCompletion( Task task);
    
    public void
    onProgress( TransferProgress progress);
    
    public void
    onAbortCheck()
        throws  UserAbortIOException;
    
    public void
    onSuccess( boolean hasChanged);
    
    public void
    onIOException( IOException ex, Task task);
}

/*
 * Relays synchronization events to the registered monitors and turns raw byte counts into
 * TransferProgress reports. Calls arrive in order: onStart, onResponse with the totals, then
 * onTaskStart and onTaskCompletion pairs with onProgress between them, and finally onSuccess. With
 * no monitors, most methods return at once; onAbortCheck and onIOException simply loop over
 * nothing. Most events first ask every monitor for an abort, and a monitor aborts by throwing
 * UserAbortIOException. Progress is throttled: bytes accumulate in _cumulatedDeltaLength and are
 * reported at most about every 330 ms.
 */
package li.netcat.smartsync;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class
EventManager
{   private EventMonitor[]  _monitors;
    /**
     * The task between onTaskStart and onTaskCompletion, or null outside one; onIOException passes
     * it on so monitors know what failed.
     */
    private Task            _currentTask;
    private TransferProgressFactory     
                            _transferProgressFactory;
    /**
     * The final progress of the last transfer task, replayed in onSuccess because throttling may
     * have suppressed it earlier.
     */
    private TransferProgress
                            _lastProgress;
    private long            _cumulatedDeltaLength;
    private long            _nextProgressTime;
    
    
    public 
    EventManager( EventMonitor[] monitors)
    {   _monitors = monitors;
    }
    
    
    public void
    onStart( URL remoteURL, File localDirectory)
        throws  UserAbortIOException
    {   if ( _monitors.length == 0)
        {   return;
        }
        onAbortCheck();
        
        for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onStart( remoteURL, localDirectory);
        }
        _currentTask = null;
        // Totals are unknown until onResponse supplies them, so -1 values are used until then.
        _transferProgressFactory = new TransferProgressFactory( -1, -1L);
        _lastProgress = null;
        _cumulatedDeltaLength = 0;
        _nextProgressTime = System.currentTimeMillis();
    }
    
    
    public void
    onResponse( int totalTaskCount, long totalLength)
        throws  UserAbortIOException
    {   if ( _monitors.length == 0)
        {   return;
        }
        onAbortCheck();
        
        _transferProgressFactory = new TransferProgressFactory( totalTaskCount, totalLength);
    }
    
    
    public void
    onTaskAnnounce( Task task)
        throws  UserAbortIOException
    {   if ( _monitors.length == 0)
        {   return;
        }
        onAbortCheck();
        
        for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onTaskAnnounce( task);
        }
    }
    
    
    public void
    onTaskStart( Task task)
        throws  UserAbortIOException
    {   if ( _monitors.length == 0)
        {   return;
        }
        onAbortCheck();
        
        _currentTask = task;
        
        // Only transfer tasks start and stop the factory's transfer, so delete and keep tasks do
        // not add to byte progress.
        if ( _currentTask.isTransferTask())
        {   _transferProgressFactory.startTransfer();
        }
        
        for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onTaskStart( task);
        }
    }
    
    
    public void
    onProgress( int deltaLength)
        throws  UserAbortIOException
    {   if ( _monitors.length == 0)
        {   return;
        }
        _cumulatedDeltaLength += deltaLength;
    
        long        currentTime = System.currentTimeMillis();
        // Example: a report at time 1000 sets the next allowed time to 1330, and calls up to 1330
        // only add their bytes; the first call after 1330 reports the whole sum and clears it.
        final long  minDelay = 3 * 110;
        
        if ( currentTime > _nextProgressTime)
        {   _nextProgressTime = currentTime + minDelay;
            onAbortCheck();
        
            TransferProgress    progress = _transferProgressFactory.create( 
                                                 0, _cumulatedDeltaLength);
            _cumulatedDeltaLength = 0;
        

            for( int i = 0; i < _monitors.length; i++)
            {   _monitors[i].onProgress( progress);
            }
        }
    }
    
    
    public void
    onTaskCompletion()
    {   if ( _monitors.length == 0)
        {   return;
        }
        
        // Bytes left over from throttling go into the final progress of this task, so the total
        // reported reaches the task's full size.
        if ( _currentTask.isTransferTask())
        {   _lastProgress = _transferProgressFactory.create( 
                1, _cumulatedDeltaLength);
                
            _cumulatedDeltaLength = 0;
            _transferProgressFactory.stopTransfer();
        }   
        
        for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onTaskCompletion( _currentTask);
        }
        _currentTask = null;
    }
    
    
    public void
    onAbortCheck()
        throws  UserAbortIOException
    {   for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onAbortCheck();
        }
    }
    
    
    public void
    onSuccess( boolean hasChanged)
    {   if ( _monitors.length == 0)
        {   return;
        }
        
        if ( _lastProgress != null)
        {   for( int i = 0; i < _monitors.length; i++)
            {   _monitors[i].onProgress( _lastProgress);
            }
        }
        for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onSuccess( hasChanged);
        }
    }
    
    
    /**
     * Runs even without monitors, as a loop over nothing, and can report a null task when the
     * error happens between tasks.
     */
    public void
    onIOException( IOException ex)
    {   for( int i = 0; i < _monitors.length; i++)
        {   _monitors[i].onIOException( ex, _currentTask);
        }
    }
}

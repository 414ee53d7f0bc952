/*
 * Manages the client's local side of one synchronization: where received files are written, how
 * the local file lists are read and how the finished result is put in place. Response handlers
 * call the create, delete and keep operations as server responses arrive. Each of these sets the
 * shared _hasChanged flag and reports its task start and completion to the EventManager.
 * completeOperation comes last: it moves the work directory according to the mode and then reports
 * success. In direct mode files are written straight into the target directory; in the other modes
 * they go to a sibling "_tmp" directory beside the archive.
 */
package li.netcat.smartsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

class
ClientContext
{   private URL             _remoteDirectory;
    private File            _archiveDirectory;  // null in mode 0
    /**
     * In direct mode this is the target directory itself; otherwise it is the "_tmp" sibling where
     * the new state is assembled.
     */
    private File            _workDirectory;
    private File            _newDirectory;      // null in mode 0
    private File            _oldDirectory;      // null in mode 0
    /**
     * Both packs are built on first request and then reused, so later changes on disk are not
     * reflected in them.
     */
    private FileSpecPack    _archivePack;
    private FileSpecPack    _workPack;
    private EventManager    _eventManager;
    private boolean         _taskSummaryFlag;
    private boolean         _compressionFlag;
    private int             _mode;
    /**
     * Set at the start of every mutating operation, even if that operation then fails;
     * completeOperation moves directories only when it is true.
     */
    private boolean         _hasChanged;
    
    
    public
    ClientContext( URL remoteDirectory, File directory,
        EventMonitor[] monitors, 
        boolean taskSummaryFlag, boolean compressionFlag, int mode)
    {   if ( directory.exists() == false)
        {   directory.mkdirs();
        }   
        
        // A path that exists as a regular file, or that mkdirs could not create, is rejected here.
        if ( directory.isDirectory() == false)
        {   throw new IllegalArgumentException( "file must be a directory");
        }   
        _remoteDirectory = remoteDirectory;
        _eventManager = new EventManager( monitors);
        _taskSummaryFlag = taskSummaryFlag;
        _compressionFlag = compressionFlag;
        _mode = mode;
        _hasChanged = false;
        
        if ( _mode == SmartSyncClient.MODE_DIRECT)
        {   
            _archiveDirectory = null;
            _workDirectory = directory;
            _newDirectory = null;
            _oldDirectory = null;
        }   else
        {   
            _archiveDirectory = directory;
            // Example: for the directory /data/site the siblings are /data/site_tmp,
            // /data/site_new and /data/site_old, while /data/site itself is the archive.
            _workDirectory = new File( directory.getParentFile(), 
                directory.getName() + "_tmp");
            _newDirectory = new File( directory.getParentFile(),
                directory.getName() + "_new");
            _oldDirectory = new File( directory.getParentFile(), 
                directory.getName() + "_old");
        }
    }
    
    
    public boolean
    getTaskSummaryFlag()
    {   return( _taskSummaryFlag);
    }
    
    
    public boolean
    getCompressionFlag()
    {   return( _compressionFlag);
    }
    
    
    public boolean
    hasChanged()
    {   return( _hasChanged);
    }
    
    
    /**
     * Monitors are told about the directory the caller named: the work directory in direct mode,
     * the archive directory otherwise.
     */
    public void
    onStart()
        throws  UserAbortIOException
    {   if ( _mode == SmartSyncClient.MODE_DIRECT)
        {   _eventManager.onStart( _remoteDirectory, _workDirectory);
        }   else
        {   _eventManager.onStart( _remoteDirectory, _archiveDirectory);
        }
    }
    
    
    public void
    onIOException( IOException ex)
    {   _eventManager.onIOException( ex);
    }
    
    
    public void
    onResponse( int count, long totalLength)
        throws  UserAbortIOException
    {   _eventManager.onResponse( count, totalLength);
    }
    
    public void 
    onTaskAnnounce( Task task)
        throws  UserAbortIOException
    {   _eventManager.onTaskAnnounce( task);
    }
    
    
    /**
     * Direct mode has no separate archive, so an empty pack is returned and the work pack alone
     * describes the local files.
     */
    public FileSpecPack
    getArchivePack()
        throws  IOException
    {   if ( _mode == SmartSyncClient.MODE_DIRECT)
        {   return( FileSpecPack.EMPTY);
        }
        
        if ( _archivePack == null)
        {   
            _archivePack = new FileSpecPack( _archiveDirectory);
        }
        return( _archivePack);
    }
    
    
    public FileSpecPack
    getWorkPack()
        throws  IOException 
    {   if ( _workPack == null)
        {   
            // A missing work directory means nothing has been written yet, so an empty pack stands
            // in and no scan is made.
            if ( _workDirectory.exists() == false)
            {   _workPack = FileSpecPack.EMPTY;
            }   else
            {   
                _workPack = new FileSpecPack( _workDirectory, false);     
            }
        }
        return( _workPack);
    }
    
    
    public void 
    createWorkFile( String fileName, long length, long time, ProtocolInput input)
        throws  IOException
    {   _hasChanged = true;
        _eventManager.onTaskStart( new Task( Task.CREATE_VERB, 
            fileName, length));
        
        File            file = getWorkFile( fileName);
        OutputStream    output = new FileOutputStream( file);
        byte[]          buffer = createBuffer();
        long            cur = 0;
        
        // Reads exactly length bytes, at most one buffer per step; for length 10000 the chunks are
        // 4096, 4096 and 1808, and each chunk is reported as progress.
        try
        {   while ( cur < length)
            {   int deltaLength = (int)Math.min( length - cur, buffer.length);
                int byteCount = input.read( buffer, deltaLength);
                
                output.write( buffer, 0, byteCount);
                cur += byteCount;
                _eventManager.onProgress( byteCount);
            }
        }   finally
        {   output.close();
        }
        _eventManager.onTaskCompletion();
        
        // The time is set only after the stream is closed, so no later write can overwrite the
        // modification time taken from the server.
        if ( file.setLastModified( time) == false)
        {   throw new IOException( "Could not set last modification time of file " + file);
        }
    }
    
    
    public void 
    resumeCreateWorkFile( String fileName, long length, long time,
        ProtocolInput input)
        throws  IOException
    {   _hasChanged = true;
        _eventManager.onTaskStart( new Task( Task.RESUMECREATE_VERB, 
            fileName, length));
        
        File                file = getWorkFile( fileName);
        RandomAccessFile    output;
        byte[]              buffer = createBuffer();
        long                cur = 0;
        
        if ( file.exists() == false && file.canWrite() == false)
        {   throw new IOException( "Can not append to file " + file);
        }
        output = new RandomAccessFile( file, "rw");
        try
        {   output.seek( file.length());
            
            while ( cur < length)
            {   int deltaLength = (int)Math.min( length - cur, buffer.length);
                int byteCount = input.read( buffer, deltaLength);
                
                output.write( buffer, 0, byteCount);
                cur += byteCount;
                _eventManager.onProgress( byteCount);
            }
        }   finally
        {   output.close();
        }
        
        if ( file.setLastModified( time) == false)
        {   throw new IOException( "Could not set last modification time of file " + file);
        }
        _eventManager.onTaskCompletion();
    }
    
    
    public void 
    deleteWorkFile( String fileName)
        throws  IOException
    {   _hasChanged = true;
        _eventManager.onTaskStart( new Task( Task.DELETE_VERB, fileName));
        
        File        file = new File( _workDirectory, fileName);
        
        if ( file.delete() == false)
        {   throw new IOException( "Could not delete file " + file);
        }
        _eventManager.onTaskCompletion();
    }
    
    
    public void 
    keepArchiveFile( String fileName, long time)
        throws  IOException
    {   _hasChanged = true;
        File    file = getWorkFile( fileName);
        
        _eventManager.onTaskStart( new Task( Task.KEEP_VERB, fileName));
        
        // In direct mode the work directory is the target, so the file is already in place and
        // only its modification time is set.
        if ( _mode != SmartSyncClient.MODE_DIRECT)
        {   OutputStream    output = new FileOutputStream( file);
            try
            {   InputStream     input = new FileInputStream( getArchiveFile( fileName));
                byte[]          buffer = createBuffer();
                int             i;
                
                try
                {   while ( ((i = input.read( buffer)) != -1))
                    {   output.write( buffer, 0, i);
                        // This copy reports no byte progress, so an abort check is made after each
                        // block instead.
                        _eventManager.onAbortCheck();
                    }
                }   finally
                {   input.close();
                }
            }   finally
            {   output.close();
            }
        }
        
        if ( file.setLastModified( time) == false)
        {   throw new IOException( "Could not set last modification time of file " + file);
        }
        
        _eventManager.onTaskCompletion();
    }
    
    
    public void 
    resumeKeepArchiveFile( String fileName, long time)
        throws  IOException
    {   _hasChanged = true;
        File    file = getWorkFile( fileName);
        
        _eventManager.onTaskStart( new Task( Task.RESUMEKEEP_VERB, fileName));
        
        if ( _mode != SmartSyncClient.MODE_DIRECT)
        {   if ( file.exists() == false && file.canWrite() == false)
            {   throw new IOException( "Can not append to file " + file);
            }
            
            // The bytes already in the work file are taken to match the start of the archive copy;
            // both files are positioned at this offset and only the rest is copied, e.g. 7000
            // bytes for a 3000-byte work file and a 10000-byte archive file.
            long                oldLength = file.length();
            RandomAccessFile    output = new RandomAccessFile( file, "rw");
            
            try
            {   output.seek( oldLength);
                
                File    archiveFile = getArchiveFile( fileName);
                if ( archiveFile.exists() == false && archiveFile.canRead() == false)
                {   throw new IOException( "Can not read from file " + archiveFile);
                }
                RandomAccessFile    input = new RandomAccessFile( archiveFile, "r");
                byte[]              buffer = createBuffer();
                int                 i;
                
                try
                {   input.seek( oldLength);
                    
                    while ( ((i = input.read( buffer)) != -1))
                    {   output.write( buffer, 0, i);
                        _eventManager.onAbortCheck();
                    }
                }   finally
                {   input.close();
                }
            }   finally
            {   output.close();
            }
        }
        
        if ( file.setLastModified( time) == false)
        {   throw new IOException( "Could not set last modification time of file " + file);
        }
        _eventManager.onTaskCompletion();
    }
    
    
    /**
     * Must be called after all file operations. Without changes, no directory is moved and only
     * the success event is sent.
     */
    public void 
    completeOperation()
        throws  IOException
    {   if ( _hasChanged)
        {   ensureWorkDirectory();
            // Archive mode deletes any earlier "_old", renames the archive to "_old" and then the
            // work directory to the archive; if that second rename fails, the previous content
            // remains only in "_old". External mode replaces "_new" with the work directory and
            // leaves the archive untouched, and direct mode needs no move.
            if ( _mode == SmartSyncClient.MODE_ARCHIVE)
            {   // delete directory _oldDirectory
                //---------------------------------
                if ( _oldDirectory.exists())
                {   deleteTree( _oldDirectory);
                }
                
                // archive current state to _oldDirectory
                //---------------------------------------
                if ( 
                    _archiveDirectory.exists() &&
                    _archiveDirectory.renameTo( _oldDirectory) == false
                )
                {   throw new IOException( "The rename of directory " +
                    _archiveDirectory + " to " + _oldDirectory + " failed.");
                }
                
                // create current state
                //----------------------
                if ( _workDirectory.renameTo( _archiveDirectory) == false)
                {   throw new IOException( "The rename of directory " +
                        _workDirectory + " to " + _archiveDirectory + " failed.");
                }
                
            }   else if ( _mode == SmartSyncClient.MODE_EXTERNAL)
            {   // delete directory _newDirectory
                //---------------------------------
                if ( _newDirectory.exists())
                {   deleteTree( _newDirectory);
                }
                
                // create new state in _newDirectory
                //----------------------------------
                if ( _workDirectory.renameTo( _newDirectory) == false)
                {   throw new IOException( "The rename of directory " +
                    _workDirectory + " to " + _newDirectory + " failed.");
                }
            }
        }
        // Sent whether or not anything changed, so monitors always get a final event on normal
        // completion.
        _eventManager.onSuccess( _hasChanged);
    }
    
    
    //--------------- private methods -------------------------
    
    private File
    getWorkFile( String fileName)
        throws  IOException
    {   ensureWorkDirectory();
        File    file = new File( _workDirectory, fileName);
        
        // Creates the parent directories a nested name needs, e.g. work/a/b for "a/b/c.txt".
        file.getParentFile().mkdirs();
        return( file);
    }
    
    
    private void
    ensureWorkDirectory()
        throws  IOException
    {   if ( 
                _workDirectory.exists() == false && 
                _workDirectory.mkdirs() == false
        )
        {   throw new IOException( "Can not create directory " + _workDirectory);
        }
    }
    
    
    /**
     * Returns null in direct mode; the shown callers use it only in the other modes.
     */
    private File
    getArchiveFile( String fileName)
        throws  IOException
    {   if ( _mode == SmartSyncClient.MODE_DIRECT)
        {   return( null);
        }   else
        {   return( new File( _archiveDirectory, fileName));
        }
    }
    
    
    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory; the first failed deletion throws and leaves the rest of the tree in place.
     */
    private void
    deleteTree( File file)
        throws  IOException
    {   if ( file.isDirectory())
        {   File[]  files = file.listFiles();
            
            for( int i = 0; i < files.length; i++)
            {   deleteTree( files[i]);
            }
        }   
        if ( file.delete() == false)
        {   throw new IOException( "The deletion of file " + file + " failed");
        } 
    }
    
    
    /**
     * The 4096-byte size also caps each read and write step in the transfer loops.
     */
    private byte[]
    createBuffer()
    {   final int bufferLength = 4096;
    
        return( new byte[bufferLength]);
    }
}

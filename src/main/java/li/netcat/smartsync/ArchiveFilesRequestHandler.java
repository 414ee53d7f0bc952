/*
 * Sends the client's list of archived files to the server and rebuilds that list on the server
 * side. The client writes an "archive-files" command whose file-count parameter holds the number
 * of entries, then one text line per FileSpec. The server reads exactly that many lines, parses
 * each back into a FileSpec and stores the resulting pack on its context. No terminator line is
 * sent, so the count and the lines written must agree.
 */
package li.netcat.smartsync;

import java.io.IOException;
import java.util.ArrayList;

class
ArchiveFilesRequestHandler
    extends RequestHandler
{   private static final String
    ARCHIVEFILES_CMD = "archive-files";
    
    private static final String
    ARCHIVEFILES_PARAM_COUNT = "file-count";
    
    
    public
    ArchiveFilesRequestHandler()
    {   super( ARCHIVEFILES_CMD );
    }
    
    
    /*
     *  ClientSide 
     */
    
    public void
    perform( ClientContext clientContext, ProtocolOutput output)
        throws  IOException
    {   FileSpecPack    archivePack = clientContext.getArchivePack();
        Command         cmd = new Command( ARCHIVEFILES_CMD);
        
        // prepare and send archive command
        //----------------------------------
        cmd.setParameter( ARCHIVEFILES_PARAM_COUNT, archivePack.size());
        // The count goes out first because the server sizes its read loop from it and reads no end
        // marker.
        output.writeCommand( cmd);
        
        // send each fileSpec name 
        //-------------------------
        FileSpec[]  files = archivePack.toArray();
    
        for( int i = 0; i < files.length; i++)
        {   output.writeLine( files[i].toString());
        }
    }
    
    
    /*
     *  ServerSide 
     */
    
    public void
    perform( ServerContext serverContext, Command cmd, ProtocolInput input)
        throws  IOException
    {   int count =  cmd.getIntParameter( ARCHIVEFILES_PARAM_COUNT);
        ArrayList   list = new ArrayList( count);
        
        // read archiveFilesNames
        //-----------------------
        for( int i = 0; i < count; i++)
        {   String  line = input.readLine();
            // Each line must be in the "name|length|crc|time" form that FileSpec.toString writes,
            // or the FileSpec constructor throws IllegalArgumentException.
            list.add( new FileSpec( line));
        }
        
        serverContext.setArchivePack( new FileSpecPack( list));
    }
}

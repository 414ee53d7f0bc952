/*
 * Sends new or changed files from the server to the client. For each FileSpec in the server's
 * create pack, the server side writes a "create" command carrying name, modification time and
 * length, then streams the raw file bytes from the reference directory. Before sending it checks
 * that the file still exists and that its length and time match the spec; after sending it
 * compares the CRC32 of the bytes read. The client side reads the parameters and hands the stream
 * to ClientContext.createWorkFile, which consumes exactly file-length bytes before the next
 * command.
 */
package li.netcat.smartsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

class
CreateResponseHandler
    extends ResponseHandler
{   private static final String
    CREATE_CMD = "create";
    
    private static final String
    CREATE_PARAM_FILENAME = "file-name";
    
    private static final String
    CREATE_PARAM_LASTMODIFIED = "last-modified";

    private static final String
    CREATE_PARAM_FILELENGTH = "file-length";
    
    
    public
    CreateResponseHandler()
    {   super( CREATE_CMD);
    }
    
    
    /*
     *  ServerSide 
     */
    
    public void
    perform( ServerContext serverContext, ProtocolOutput output)
        throws  IOException
    {   FileSpec[]  fileSpecs = serverContext.getCreatePack().toArray();
        
        for( int i = 0; i < fileSpecs.length; i++)
        {   FileSpec    fileSpec = fileSpecs[i];
            Command     cmd = new Command( CREATE_CMD);
        
            // first write command
            //---------------------
            cmd.setParameter( CREATE_PARAM_FILENAME, fileSpec.getFullName());
            cmd.setParameter( CREATE_PARAM_LASTMODIFIED, fileSpec.getLastModified());
            cmd.setParameter( CREATE_PARAM_FILELENGTH, fileSpec.getLength());
            // The command must precede the data because the client learns from it how many raw
            // bytes to read.
            output.writeCommand( cmd);
            
            // second write file data
            // plus paranoia checks
            //-----------------------
            File    file = new File( serverContext.getReferenceDirectory(), 
                                    fileSpec.getFullName());
            
            if ( file.exists() == false)
            {   throw new IOException( "File not found: " + file);
            }
            
            // The client reads exactly the announced length, so a file that changed size would
            // shift every later command in the stream.
            if ( file.length() != fileSpec.getLength())
            {   throw new IOException( "Inconsistency in file lenght:" + file);
            }
            
            if ( file.lastModified() != fileSpec.getLastModified())
            {   throw new IOException( "Inconsistency in file modification time:" + file);
            }
            
            Checksum            checksum = new CRC32();
            byte[]              buffer;
            FileInputStream     input;
            int                 byteCount;
            
            // compute checksum
            // write file data out to output stream
            //-------------------------------------
            checksum.reset();
            buffer = createBuffer();
            input = new FileInputStream( file);
            try
            {   while ( ( (byteCount = input.read( buffer)) != -1))
                {   output.write( buffer, byteCount);
                    checksum.update( buffer, 0, byteCount);
                }
            }   finally
            {   input.close();
            }
            
            // The checksum is known only after the data is written, so a mismatch aborts with an
            // exception after the bytes have already been sent.
            if ( checksum.getValue() != fileSpec.getChecksum())
            {   throw new IOException( "Inconsistency in file checksum:" + file);
            }
        }
    }
    
    
    /*
     *  ClientSide 
     */
    
    public void
    perform( ClientContext clientContext, Command cmd, ProtocolInput input)
        throws  IOException
    {   String  fileName = cmd.getParameter( CREATE_PARAM_FILENAME);
        long    time = cmd.getLongParameter( CREATE_PARAM_LASTMODIFIED);
        
        // start file transfer
        //--------------------
        clientContext.createWorkFile( fileName, cmd.getLongParameter( CREATE_PARAM_FILELENGTH),
                    time, input);
    }   
}

/*
 * Tells the client which files to remove. The server side writes one "delete" command, carrying
 * only the file name, for each entry in its delete pack; no data follows. The client side passes
 * the name to ClientContext.deleteWorkFile, which throws if the file cannot be deleted.
 */
package li.netcat.smartsync;

import java.io.IOException;

class
DeleteResponseHandler
    extends ResponseHandler
{   private static final String
    DELETE_CMD = "delete";
    
    private static final String
    DELETE_PARAM_FILENAME = "file-name";
    
    
    public
    DeleteResponseHandler()
    {   super( DELETE_CMD);
    }
    
    
    /*
     *  ServerSide 
     */
    
    public void
    perform( ServerContext serverContext, ProtocolOutput output)
        throws  IOException
    {   FileSpec[]  fileSpecs = serverContext.getDeletePack().toArray();
        
        for( int i = 0; i < fileSpecs.length; i++)
        {   FileSpec    fileSpec = fileSpecs[i];
            Command     cmd = new Command( DELETE_CMD);
        
            cmd.setParameter( DELETE_PARAM_FILENAME, fileSpec.getFullName());
            output.writeCommand( cmd);
        }
    }
    
    
    /*
     *  ClientSide 
     */
    
    public void
    perform( ClientContext clientContext, Command cmd, ProtocolInput input)
        throws  IOException
    {   clientContext.deleteWorkFile( cmd.getParameter( DELETE_PARAM_FILENAME));
    }
}

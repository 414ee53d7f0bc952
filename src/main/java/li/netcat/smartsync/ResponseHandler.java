/*
 * Mirror of RequestHandler for commands sent from server to client. The server writes them from
 * its context, and the client applies each received command, reading any raw data that follows
 * from the ProtocolInput.
 */
package li.netcat.smartsync;

import java.io.IOException;

abstract class ResponseHandler extends ProtocolHandler {
  // CONSTRUCTOR ============================================================
  public ResponseHandler(String verb) {
    super(verb);
  }
  
  // INSTANCE METHODS =======================================================
  public abstract void perform(ServerContext context,
                               ProtocolOutput out) throws IOException;

  public abstract void perform(ClientContext context, 
                               Command command,
                               ProtocolInput in) throws IOException;
}

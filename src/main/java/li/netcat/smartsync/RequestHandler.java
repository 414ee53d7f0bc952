/*
 * Handler for commands sent from client to server. The client writes the command with the first
 * perform, and the server applies the received command with the second, reading from the input.
 */
package li.netcat.smartsync;

import java.io.IOException;

abstract class RequestHandler extends ProtocolHandler {
  // CONSTRUCTOR ============================================================
  public RequestHandler(String verb) {
    super(verb);
  }
  
  // INSTANCE METHODS =======================================================
  public abstract void perform(ClientContext context, 
                               ProtocolOutput out) throws IOException;

  public abstract void perform(ServerContext context, 
                               Command command,
                               ProtocolInput in) throws IOException;
}

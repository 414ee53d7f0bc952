/*
 * Serves one synchronization per POST request. It reads commands into a fresh ServerContext for
 * the configured reference directory, has the context compute the update, then writes response
 * commands and a closing DONE. Request handlers are found by verb. Response handlers run in
 * install order and only when an update is available, so a client that is already current receives
 * just DONE.
 */
package li.netcat.smartsync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartSyncServer extends HttpServlet
{
  private final static String         REFERENCE_DIR     = "reference-directory";
  private static Map                  _requestHandlers  = new HashMap();
  private static List                 _responseHandlers = new ArrayList();
  
  /**
   * The response list order set here is the wire order: summary, delete, resume-create,
   * resume-keep, create, then keep.
   */
  static
  {
    install(new PropertyRequestHandler());
    install(new WorkFilesRequestHandler());
    install(new ArchiveFilesRequestHandler());
    install(new SummaryResponseHandler());
    install(new DeleteResponseHandler());
    install(new ResumeCreateResponseHandler());
    install(new ResumeKeepResponseHandler());
    install(new CreateResponseHandler());
    install(new KeepResponseHandler());
  }
  
  
  /**
   * A second request handler with the same verb replaces the first, while a duplicate response
   * verb throws.
   */
  private static void install(final RequestHandler handler)
  {
    _requestHandlers.put(handler.getVerb(), handler);
  }


  private static void install(final ResponseHandler handler)
  {
    for (int i = 0; i < _responseHandlers.size(); i++)
    {
      if (((ResponseHandler) _responseHandlers.get(i)).getVerb().equals(handler.getVerb()))
      {
        throw new RuntimeException(new StringBuffer().append("Handler with verb ").append(handler.getVerb()).append(" already installed").toString());
      }
    }
    
    _responseHandlers.add(handler);
  }
      
  
  public void doPost(final HttpServletRequest  req, 
                     final HttpServletResponse rsp)
  	throws IOException, ServletException
	{
    // The directory is read from the init parameter on every request; without it the request fails
    // before any input is read.
    String   referenceDirectory = getInitParameter(REFERENCE_DIR);

    if (referenceDirectory == null)
    {
      throw new ServletException(new StringBuffer().append("Initial patameter '").append(REFERENCE_DIR).append("' not defined").toString());     
    }
    
    ServerContext context = new ServerContext(referenceDirectory);    
    ProtocolInput in = new ProtocolInput(new ThrottledInputStream(new BufferedInputStream(req.getInputStream())));

    while (true)
    {
      Command command = in.readCommand();
      String   verb   = command.getVerb();
      
      if (verb.equals(Command.DONE.getVerb()))
      {
        break;
      }
      
      RequestHandler handler = (RequestHandler) _requestHandlers.get(verb);
      
      if (handler == null)
      {
        throw new IOException(new StringBuffer().append("Unknown command verb:").append(verb).toString());
      }
      
      handler.perform(context, command, in);
    }

    // Runs only after the read loop, so every request command has reached the context first.
    context.calculateUpdate();

    ProtocolOutput out = new ProtocolOutput(new BufferedOutputStream(rsp.getOutputStream()));
    
    if (context.getCompressionFlag())
    {
      out.enableCompression();
    }
    
    if (context.isUpdateAvailable())
    {
      for (int i = 0; i < _responseHandlers.size(); i++)
      {
        ((ResponseHandler) _responseHandlers.get(i)).perform(context, out);
      }
    }

    out.writeCommand(Command.DONE);
    out.close();    
  }
}

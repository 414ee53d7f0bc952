/*
 * Runs one synchronization from the client. Each installed request handler writes to a single URL
 * connection, the request ends with DONE, and then each response command goes to the handler
 * registered for its verb until DONE arrives. The handler registries are static and filled once at
 * class load. Per-call state lives in a ClientContext built from the current monitors, flags and
 * mode, and that context's hasChanged value is returned.
 */
package li.netcat.smartsync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartSyncClient
{
  public final static int             MODE_DIRECT  = 0;
  public final static int             MODE_ARCHIVE = 1;
  public final static int             MODE_EXTERNAL = 2;
  /**
   * Request handlers sit in a list because their install order is the order they write the
   * request; response handlers are found by verb, so their order does not matter.
   */
  private static List                 _requestHandlers  = new ArrayList();
  private static Map                  _responseHandlers = new HashMap();
  private List              _monitors;
  private boolean                     _taskSummaryFlag;
  private boolean                     _compressionFlag;
  private int                         _mode = MODE_DIRECT;
  
  static
  {
    install(new PropertyRequestHandler());
    install(new WorkFilesRequestHandler());
    install(new ArchiveFilesRequestHandler());
    install(new SummaryResponseHandler());
    install(new ResumeCreateResponseHandler());
    install(new ResumeKeepResponseHandler());
    install(new CreateResponseHandler());
    install(new KeepResponseHandler());
    install(new DeleteResponseHandler());
  }
  
  
  /**
   * A duplicate verb throws inside the static initializer, which leaves the class unusable.
   * Response handlers instead silently replace an earlier handler with the same verb.
   */
  private static void install(final RequestHandler handler)
  {
    for (int i = 0; i < _requestHandlers.size(); i++)
    {
      if (((RequestHandler) _requestHandlers.get(i)).getVerb().equals(handler.getVerb()))
      {
        throw new RuntimeException(new StringBuffer().append("Handler with verb ").append(handler.getVerb()).append(" already installed").toString());
      }
    }
    
    _requestHandlers.add(handler);
  }


  private static void install(final ResponseHandler handler)
  {
    _responseHandlers.put(handler.getVerb(), handler);
  }
  
  
  public SmartSyncClient()
  {
    _monitors        = new ArrayList();
    _taskSummaryFlag = true;
    _compressionFlag = true;
  }


  public void addEventMonitor(final EventMonitor monitor)
  {
    if (monitor == null)
    {
      throw new NullPointerException();
    }

    _monitors.add(monitor);
  }


  /**
   * Removal matches by equals; a monitor not in the list raises IllegalArgumentException.
   */
  public void removeEventMonitor(final EventMonitor monitor)
  {
    if (!_monitors.remove(monitor))
    {
      throw new IllegalArgumentException(new StringBuffer().append("progress monitor ").append(monitor).append(" is not in the list of monitors").toString());
    }
  }


  public boolean getTaskSummaryFlag()
  {
    return _taskSummaryFlag;
  }


  public void setTaskSummaryFlag(final boolean flag)
  {
    _taskSummaryFlag = flag;
  }


  public boolean getCompressionFlag()
  {
    return _compressionFlag;
  }
  

  public void setCompressionFlag(final boolean flag)
  {
    _compressionFlag = flag;
  }
  
  
  public int getMode()
  {
    return _mode;
  }
  
  
  public void setMode(final int mode)
  {
    if (!(mode == MODE_DIRECT || mode == MODE_ARCHIVE || mode == MODE_EXTERNAL))
    {
      throw new IllegalArgumentException("Mode must be one of MODE_*");
    }
    
    _mode = mode;
  }
  
  
  public boolean synchronize(final URL serverUrl,
                             final File clientRootDirectory)
    throws IOException
  {
    // The monitor list is copied into a new array, so adding or removing monitors during this call
    // does not affect it.
    ClientContext context = new ClientContext(serverUrl, clientRootDirectory, 
                                              (EventMonitor[]) _monitors.toArray(new EventMonitor[_monitors.size()]), 
                                              _taskSummaryFlag, _compressionFlag, _mode);

    try
    {
      context.onStart();
      URLConnection connection = serverUrl.openConnection();
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-Type", 
                                    new StringBuffer().append("java-internal/").append(getClass().getName()).toString());
      connection.setRequestProperty("HOST", serverUrl.getHost());

      ProtocolOutput out = new ProtocolOutput(new BufferedOutputStream(connection.getOutputStream()));
      
      for (int i = 0; i < _requestHandlers.size(); i++)
      {
        ((RequestHandler) _requestHandlers.get(i)).perform(context, out);
      }

      out.writeCommand(Command.DONE);
      out.flush();
      out.close();
      
      connection.connect();
      // the server response is read through a throttled stream
      ProtocolInput in = new ProtocolInput(new ThrottledInputStream(new BufferedInputStream(connection.getInputStream())));
      
      // The server compresses its reply according to its own context flag, so this flag must agree
      // with it or the commands will not decode.
      if (_compressionFlag)
      {
        in.enableCompression();
      }

      try
      {
        while (true)
        {
          Command command = in.readCommand();
          String  verb    = command.getVerb();
          
          if (verb.equals(Command.DONE.getVerb()))
          {
            break;
          }
          
          ResponseHandler handler = (ResponseHandler) _responseHandlers.get(verb);
          
          if (handler == null)
          {
            // An unknown verb aborts the whole run, because no handler can consume its data.
            throw new IOException(new StringBuffer().append("Unknown command verb:").append(verb).toString());
          }
          
          handler.perform(context, command, in);
        }
      }
      finally
      {
        in.close();
      }
      context.completeOperation();
      

      return context.hasChanged();
    }
    catch (IOException e)
    {
      // The context is told of the failure first, then the same exception goes to the caller.
      context.onIOException(e);
      throw e;
    }
  }
}

/*
 * Runs one synchronization of a local directory against a server URL from the command line and
 * prints each event the client reports. The optional third argument is parsed and passed to
 * setMode before synchronize is called. The printing monitor is also registered before that call,
 * so both apply to the whole run.
 */
import java.io.File;
import java.io.IOException;
import java.net.URL;

import li.netcat.smartsync.EventMonitor;
import li.netcat.smartsync.SmartSyncClient;
import li.netcat.smartsync.Task;
import li.netcat.smartsync.TransferProgress;

/**
 * Synchronizes a local directory with a SmartSync server and prints every event.
 * Usage: java -cp target/classes example/SyncExample.java <server-url> <directory> [mode]
 */
public class SyncExample
{
  public static void main(final String[] args)
    throws IOException
  {
    SmartSyncClient client = new SmartSyncClient();

    if (args.length > 2)
    {
      // A third argument that is not an integer makes Integer.parseInt throw NumberFormatException
      // before any connection is attempted.
      client.setMode(Integer.parseInt(args[2]));
    }

    client.addEventMonitor(new EventMonitor()
    {
      public void onStart(final URL remoteURL, final File localDirectory)
      {
        System.out.println("start: " + remoteURL + " -> " + localDirectory);
      }

      public void onTaskAnnounce(final Task task)
      {
        System.out.println("announced: " + task);
      }

      public void onTaskStart(final Task task)
      {
        System.out.println("task start: " + task);
      }

      public void onTaskCompletion(final Task task)
      {
        System.out.println("task completed: " + task);
      }

      public void onProgress(final TransferProgress progress)
      {
        System.out.println("progress: " + progress.getCompletedFiles() + "/" + progress.getTotalFiles() + " files, "
                           + progress.getCompletedTraffic() + "/" + progress.getTotalTraffic() + " bytes");
      }

      // Returning normally lets the run go on, while SmartSyncTest shows that throwing
      // UserAbortIOException here ends synchronization.
      public void onAbortCheck()
      {
      }

      public void onSuccess(final boolean hasChanged)
      {
        System.out.println("success, changed: " + hasChanged);
      }

      public void onIOException(final IOException ex, final Task task)
      {
        // task may be null, so the suffix is added only when the error is tied to a task.
        System.out.println("error: " + ex + (task != null ? " in " + task : ""));
      }
    });

    // In SmartSyncTest a second run over an already matching directory returns false.
    System.out.println("synchronize returned " + client.synchronize(new URL(args[0]), new File(args[1])));
  }
}

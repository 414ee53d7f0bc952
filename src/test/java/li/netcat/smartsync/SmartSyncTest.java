/*
 * Runs the client end to end against SmartSyncServer hosted in an embedded Jetty bound to
 * 127.0.0.1. Each test writes files with fixed modification times into a reference folder and
 * starts a server on it with start. It then synchronizes into a local folder through a client
 * whose Recorder monitor logs announced tasks, started tasks and errors, and can request an abort.
 * Results are checked by comparing bytes and times file by file and by the order of recorded task
 * lines, and tearDown stops whichever server start created last.
 */
package li.netcat.smartsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real client against the real servlet in an embedded Jetty on localhost.
 */
public class SmartSyncTest
{
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  private File   _reference;
  private File   _local;
  private Server _server;


  @Before
  public void setUp()
    throws IOException
  {
    _reference = _folder.newFolder("reference");
    // The local folder is only named here. Tests that need prior content create it through write,
    // and the rest leave creating it to the client.
    _local     = new File(_folder.getRoot(), "local");
  }


  @After
  public void tearDown()
    throws Exception
  {
    // _server is null in tests that never call start.
    if (_server != null)
    {
      _server.stop();
    }
  }


  @Test
  public void directModeCreatesDeletesAndResumes()
    throws Exception
  {
    write(_reference, "a.txt", "alpha", 1000000L);
    write(_reference, "sub/b.txt", "bravo", 2000000L);
    // c.txt is 16 bytes on the server and a 7-byte prefix locally, so it is resumed with 16 - 7 =
    // 9 bytes.
    write(_reference, "c.txt", "charlie complete", 3000000L);
    write(_local, "extra.txt", "extra", 4000000L);
    write(_local, "c.txt", "charlie", 5000000L);
    URL url = start(_reference.getPath());
    Recorder recorder = new Recorder();

    assertTrue(client(recorder).synchronize(url, _local));

    // Deletes run first, then resumes, then fresh creates, with sub/b.txt after a.txt.
    assertEquals(Arrays.asList(new String[] {"delete|extra.txt|-1", "resume-create|c.txt|9",
                                             "create|a.txt|5", "create|sub/b.txt|5"}), recorder._started);
    assertSameFiles(_reference, _local, new String[] {"a.txt", "sub/b.txt", "c.txt"});
    assertFalse(new File(_local, "extra.txt").exists());
    // A second run over an already matching folder returns false.
    assertFalse(client(recorder).synchronize(url, _local));
  }


  @Test
  public void archiveModeKeepsUnchangedFilesAndMovesOldState()
    throws Exception
  {
    write(_reference, "sub/same.txt", "same content", 1000000L);
    write(_reference, "partial.txt", "partial content", 2000000L);
    write(_reference, "changed.txt", "old", 3000000L);
    URL url = start(_reference.getPath());
    SmartSyncClient client = client(new Recorder());
    client.setMode(SmartSyncClient.MODE_ARCHIVE);
    assertTrue(client.synchronize(url, _local));

    // Between runs only the time of same.txt changes, and changed.txt gets 4 new bytes. local_tmp,
    // next to the local folder, receives a 7-byte prefix of partial.txt, as an interrupted
    // transfer would leave it.
    new File(_reference, "sub/same.txt").setLastModified(4000000L);
    write(_reference, "changed.txt", "new!", 5000000L);
    write(new File(_folder.getRoot(), "local_tmp"), "partial.txt", "partial", 6000000L);
    Recorder recorder = new Recorder();
    client = client(recorder);
    client.setMode(SmartSyncClient.MODE_ARCHIVE);

    assertTrue(client.synchronize(url, _local));

    // Archive mode orders resume-keep first, then create, then keep. same.txt is kept despite its
    // new time and still ends up with the reference time.
    assertEquals(Arrays.asList(new String[] {"resume-keep|partial.txt|-1", "create|changed.txt|4",
                                             "keep|sub/same.txt|-1"}), recorder._started);
    assertSameFiles(_reference, _local, new String[] {"sub/same.txt", "partial.txt", "changed.txt"});
    // The replaced version of changed.txt is moved to the sibling local_old, and the work folder
    // local_tmp is gone after success.
    assertEquals("old", read(new File(_folder.getRoot(), "local_old/changed.txt")));
    assertFalse(new File(_folder.getRoot(), "local_tmp").exists());
  }


  @Test
  public void externalModeLeavesDirectoryUntouched()
    throws Exception
  {
    write(_reference, "a.txt", "alpha", 1000000L);
    write(_local, "own.txt", "own", 2000000L);
    SmartSyncClient client = client(new Recorder());
    client.setMode(SmartSyncClient.MODE_EXTERNAL);

    assertTrue(client.synchronize(start(_reference.getPath()), _local));

    // External mode writes the result to the sibling local_new and leaves the local folder and its
    // own files as they were.
    File newDirectory = new File(_folder.getRoot(), "local_new");
    assertSameFiles(_reference, newDirectory, new String[] {"a.txt"});
    assertFalse(new File(newDirectory, "own.txt").exists());
    assertFalse(new File(_local, "a.txt").exists());
    assertEquals("own", read(new File(_local, "own.txt")));
  }


  @Test
  public void taskSummaryAndCompressionFlags()
    throws Exception
  {
    write(_reference, "a.txt", "alpha", 1000000L);
    write(_reference, "b.txt", "bravo", 2000000L);
    URL url = start(_reference.getPath());
    Recorder announcing = new Recorder();
    // With default flags every task is announced, in the order the assertion below expects.
    client(announcing).synchronize(url, _local);

    Recorder silent = new Recorder();
    SmartSyncClient client = client(silent);
    // Turning off the task summary stops all announcements, and turning off compression must still
    // give identical files.
    client.setTaskSummaryFlag(false);
    client.setCompressionFlag(false);
    File plain = new File(_folder.getRoot(), "plain");

    assertTrue(client.synchronize(url, plain));

    assertEquals(Arrays.asList(new String[] {"create|a.txt|5", "create|b.txt|5"}), announcing._announced);
    assertEquals(0, silent._announced.size());
    assertSameFiles(_reference, plain, new String[] {"a.txt", "b.txt"});
  }


  @Test
  public void abortEndsSynchronization()
    throws Exception
  {
    write(_reference, "a.txt", "alpha", 1000000L);
    Recorder recorder = new Recorder();
    // With _abort set, the first onAbortCheck throws UserAbortIOException.
    recorder._abort = true;

    try
    {
      client(recorder).synchronize(start(_reference.getPath()), _local);
      fail("abort expected");
    }
    catch (UserAbortIOException e)
    {
      // The same exception object reaches onIOException exactly once and is also thrown from
      // synchronize, and no file is written.
      assertEquals(Arrays.asList(new Object[] {e}), recorder._errors);
    }
    assertFalse(new File(_local, "a.txt").exists());
  }


  @Test
  public void serverErrorsReachTheClient()
    throws Exception
  {
    // null leaves the reference-directory init parameter unset, and the second value names a
    // folder that does not exist. Both must surface on the client as an IOException.
    String[] directories = {null, new File(_folder.getRoot(), "missing").getPath()};

    for (int i = 0; i < directories.length; i++)
    {
      URL url = start(directories[i]);

      try
      {
        client(new Recorder()).synchronize(url, _local);
        fail("IOException expected");
      }
      catch (IOException e)
      {
        // expected
      }
      // Each server is stopped here because the next start overwrites _server, and tearDown stops
      // only the last one.
      _server.stop();
    }
  }


  @Test
  public void setModeRejectsUnknownMode()
  {
    try
    {
      new SmartSyncClient().setMode(5);
      fail("IllegalArgumentException expected");
    }
    catch (IllegalArgumentException e)
    {
      // expected
    }
  }


  @Test
  public void versionMainPrintsTheVersion()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Output is captured in a buffer, and System.out is restored in finally so that a failure
    // cannot leave it redirected.
    System.setOut(new PrintStream(buffer, true));

    try
    {
      Version.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("Version: " + Version.getVersion(), buffer.toString().trim());
    assertTrue(Version.getVersion().startsWith("1.1.4"));
  }


  private URL start(final String referenceDirectory)
    throws Exception
  {
    _server = new Server();
    ServerConnector connector = new ServerConnector(_server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port, and getLocalPort after start returns the one
    // actually bound.
    connector.setPort(0);
    _server.addConnector(connector);

    ServletHolder holder = new ServletHolder(new SmartSyncServer());

    if (referenceDirectory != null)
    {
      holder.setInitParameter("reference-directory", referenceDirectory);
    }

    ServletContextHandler context = new ServletContextHandler();
    // Mapping the servlet at / lets the client use the bare server URL.
    context.addServlet(holder, "/");
    _server.setHandler(context);
    _server.start();

    return new URL("http://127.0.0.1:" + connector.getLocalPort() + "/");
  }


  private static SmartSyncClient client(final Recorder recorder)
  {
    SmartSyncClient client = new SmartSyncClient();
    client.addEventMonitor(recorder);

    return client;
  }


  static void write(final File directory,
                    final String name,
                    final String content,
                    final long time)
    throws IOException
  {
    File file = new File(directory, name);
    // Parents are created so that nested names like sub/b.txt work. setLastModified is asserted
    // because assertSameFiles compares times.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("latin1"));
    assertTrue(file.setLastModified(time));
  }


  private static String read(final File file)
    throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), "latin1");
  }


  private static void assertSameFiles(final File expected,
                                      final File actual,
                                      final String[] names)
    throws IOException
  {
    for (int i = 0; i < names.length; i++)
    {
      File expectedFile = new File(expected, names[i]);
      File actualFile   = new File(actual, names[i]);
      assertArrayEquals(names[i], Files.readAllBytes(expectedFile.toPath()), Files.readAllBytes(actualFile.toPath()));
      // Times are compared as well as bytes, so synchronization must carry modification times
      // over.
      assertEquals(names[i], expectedFile.lastModified(), actualFile.lastModified());
    }
  }


  private static class Recorder implements EventMonitor
  {
    /**
     * Task lines are stored as toString text in the order the callbacks arrive.
     */
    private List    _announced = new ArrayList();
    private List    _started   = new ArrayList();
    private List    _errors    = new ArrayList();
    private boolean _abort;


    public void onStart(final URL remoteURL, final File localDirectory)
    {
    }


    public void onTaskAnnounce(final Task task)
    {
      _announced.add(task.toString());
    }


    public void onTaskStart(final Task task)
    {
      _started.add(task.toString());
    }


    public void onTaskCompletion(final Task task)
    {
    }


    public void onProgress(final TransferProgress progress)
    {
    }


    public void onAbortCheck()
      throws UserAbortIOException
    {
      if (_abort)
      {
        throw new UserAbortIOException();
      }
    }


    public void onSuccess(final boolean hasChanged)
    {
    }


    public void onIOException(final IOException ex, final Task task)
    {
      _errors.add(ex);
    }
  }
}

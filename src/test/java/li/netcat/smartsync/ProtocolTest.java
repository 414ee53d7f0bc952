/*
 * Exercises the wire layer. Commands written by ProtocolOutput are read back by ProtocolInput,
 * with raw data between them and compression switched on mid-stream. The remaining tests cover
 * line-end checking, the file-name checks of three client response handlers, Task line parsing and
 * the start and stop rules of TransferProgressFactory.
 */
package li.netcat.smartsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ProtocolTest
{
  @Test
  public void commandRoundTripPlainAndCompressed()
    throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    ProtocolOutput out = new ProtocolOutput(buffer);
    Command command = new Command("create");
    // A value containing a colon and a slash must come back unchanged.
    command.setParameter("file-name", "sub/a:b.txt");
    command.setParameter("file-length", 3L);
    out.writeCommand(command);
    // Three raw bytes follow the first command, and the reader must consume exactly these before
    // the next command.
    out.write("xyz".getBytes("latin1"), 3);
    out.enableCompression();
    out.writeCommand(command);
    out.writeCommand(Command.DONE);
    out.close();

    ProtocolInput in = new ProtocolInput(new ByteArrayInputStream(buffer.toByteArray()));
    Command plain = in.readCommand();
    byte[] data = new byte[3];
    assertEquals(3, in.read(data, 3));
    // Compression starts at the same stream position on both sides: the reader enables it only
    // after reading the plain command and the raw bytes.
    in.enableCompression();
    Command compressed = in.readCommand();

    assertEquals("xyz", new String(data, "latin1"));
    for (int i = 0; i < 2; i++)
    {
      Command read = (i == 0 ? plain : compressed);
      assertEquals("create", read.getVerb());
      assertEquals("sub/a:b.txt", read.getParameter("file-name"));
      assertEquals(3L, read.getLongParameter("file-length"));
    }
    assertEquals("done", in.readCommand().getVerb());
  }


  @Test(expected = ProtocolMismatchException.class)
  public void badLineEndIsRejected()
    throws IOException
  {
    // A carriage return that is not followed by a line feed inside the command line is treated as
    // a protocol mismatch.
    new ProtocolInput(new ByteArrayInputStream("create\rx\r\n".getBytes("latin1"))).readCommand();
  }


  @Test
  public void clientHandlersRejectEscapingFileNames()
  {
    ResponseHandler[] handlers = {new KeepResponseHandler(), new ResumeKeepResponseHandler(),
                                  new ResumeCreateResponseHandler()};
    String[] names = {"../x", "a/../x", "/x"};

    for (int i = 0; i < handlers.length; i++)
    {
      for (int j = 0; j < names.length; j++)
      {
        Command command = new Command(handlers[i].getVerb());
        command.setParameter("file-name", names[j]);

        try
        {
          // The context and the third argument are null, so this passes only if the file name is
          // checked before either is used. A parent segment or an absolute path must then fail
          // with an IOException.
          handlers[i].perform((ClientContext) null, command, null);
          fail("rejection expected: " + names[j]);
        }
        catch (IOException e)
        {
          assertEquals("Illegal file name: " + names[j], e.getMessage());
        }
      }
    }
  }


  @Test
  public void taskLineParsing()
  {
    // A task line is verb|path|transfer length. The path splits into a directory with its trailing
    // slash and a file name, and -1 marks a task with no transfer, as keep shows.
    Task transfer = new Task("create|sub/a.txt|5");
    Task keep = new Task("keep|a.txt|-1");

    assertEquals("create", transfer.getVerb());
    assertEquals("sub/", transfer.getPath());
    assertEquals("a.txt", transfer.getName());
    assertEquals(5, transfer.getTransferLength());
    assertTrue(transfer.isTransferTask());
    assertFalse(keep.isTransferTask());
    assertEquals("keep|a.txt|-1", keep.toString());

    // A line without its length and one with length -2 are both rejected, so -1 is accepted while
    // -2 is not.
    String[] lines = {"create|a.txt", "create|a.txt|-2"};

    for (int i = 0; i < lines.length; i++)
    {
      try
      {
        new Task(lines[i]);
        fail("rejection expected: " + lines[i]);
      }
      catch (IllegalArgumentException e)
      {
        // expected
      }
    }
  }


  @Test
  public void transferProgressFactoryStateErrors()
  {
    TransferProgressFactory factory = new TransferProgressFactory(1, 10);

    try
    {
      // A fresh factory counts as stopped: create reports it not started and stopTransfer reports
      // it already stopped.
      factory.create(0, 1);
      fail("create before start");
    }
    catch (IllegalStateException e)
    {
      assertEquals("Transfer not started", e.getMessage());
    }

    try
    {
      factory.stopTransfer();
      fail("stop before start");
    }
    catch (IllegalStateException e)
    {
      assertEquals("Transfer already stopped", e.getMessage());
    }

    factory.startTransfer();
    // After startTransfer, the second argument of create becomes the completed traffic, 4 here.
    assertEquals(4, factory.create(1, 4).getCompletedTraffic());

    try
    {
      // A second start without a stop in between is refused.
      factory.startTransfer();
      fail("second start");
    }
    catch (IllegalStateException e)
    {
      assertEquals("Transfer already started", e.getMessage());
    }
  }
}

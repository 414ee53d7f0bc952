/*
 * Tests how ServerContext.calculateUpdate sorts files from the reference directory, an archive
 * pack and a work pack into keep, create, delete and the two resume packs. Packs are injected with
 * setArchivePack and setWorkPack before calculateUpdate. Specs built by spec need no file on disk,
 * so each case can set length, checksum and time freely.
 */
package li.netcat.smartsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerContextTest
{
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();


  @Test
  public void calculateUpdateSortsFilesIntoKeepCreateAndDelete()
    throws Exception
  {
    File reference = _folder.getRoot();
    SmartSyncTest.write(reference, "kept.txt", "kept", 1000000L);
    SmartSyncTest.write(reference, "retimed.txt", "retimed", 2000000L);
    SmartSyncTest.write(reference, "changed.txt", "changed", 3000000L);
    SmartSyncTest.write(reference, "new.txt", "new", 4000000L);
    ServerContext context = new ServerContext(reference.getPath());
    FileSpecPack server = context.getServerPack();
    // Archive entries: kept.txt is identical, and retimed.txt has the same content with another
    // time. changed.txt has the same length and time but different content, and gone.txt is absent
    // from the server.
    context.setArchivePack(pack(new FileSpec[] {server.get("kept.txt"),
                                                spec("retimed.txt", "retimed", 9000000L),
                                                spec("changed.txt", "CHANGED", 3000000L),
                                                spec("gone.txt", "gone", 5000000L)}));
    context.setWorkPack(pack(new FileSpec[] {spec("stray.txt", "stray", 6000000L)}));

    context.calculateUpdate();

    // Keep is decided by content, not time: retimed.txt is kept, and the result holds the server
    // spec with the server time.
    assertEquals(pack(new FileSpec[] {server.get("kept.txt"), server.get("retimed.txt")}), context.getKeepPack());
    // changed.txt differs only in checksum yet is recreated, and new.txt has no archive entry.
    // gone.txt is not deleted, while stray.txt, present only in the work pack, is.
    assertEquals(pack(new FileSpec[] {server.get("changed.txt"), server.get("new.txt")}), context.getCreatePack());
    assertEquals(pack(new FileSpec[] {spec("stray.txt", "stray", 6000000L)}), context.getDeletePack());
    assertEquals(0, context.getResumeCreateArchivePack().size() + context.getResumeKeepArchivePack().size());
    assertTrue(context.isUpdateAvailable());
  }


  @Test
  public void calculateUpdateResumesWorkFilesWhosePrefixMatches()
    throws Exception
  {
    File reference = _folder.getRoot();
    SmartSyncTest.write(reference, "a.txt", "hello world", 1000000L);
    SmartSyncTest.write(reference, "b.txt", "hello world", 2000000L);
    SmartSyncTest.write(reference, "c.txt", "hello world", 3000000L);
    ServerContext context = new ServerContext(reference.getPath());
    FileSpecPack server = context.getServerPack();
    // Work files: a.txt holds a 5-byte prefix of its server file, and b.txt differs in its fifth
    // byte. c.txt holds a 7-byte prefix and also has an unchanged archive entry.
    FileSpec resumed = spec("a.txt", "hello", 7000000L);
    FileSpec foreign = spec("b.txt", "hellx", 8000000L);
    FileSpec partial = spec("c.txt", "hello w", 9000000L);
    context.setArchivePack(pack(new FileSpec[] {server.get("c.txt")}));
    context.setWorkPack(pack(new FileSpec[] {resumed, foreign, partial}));

    context.calculateUpdate();

    assertEquals(pack(new FileSpec[] {resumed}), context.getResumeCreateArchivePack());
    assertEquals(pack(new FileSpec[] {server.get("a.txt")}), context.getResumeCreateServerPack());
    assertEquals(pack(new FileSpec[] {partial}), context.getResumeKeepArchivePack());
    // Though its archive entry matches, c.txt goes to resume-keep because of the partial work
    // copy, which leaves keep empty.
    assertEquals(pack(new FileSpec[] {server.get("c.txt")}), context.getResumeKeepServerPack());
    assertEquals(pack(new FileSpec[] {server.get("b.txt")}), context.getCreatePack());
    // The non-prefix work copy of b.txt is deleted, and the file is created from scratch.
    assertEquals(pack(new FileSpec[] {foreign}), context.getDeletePack());
    assertEquals(0, context.getKeepPack().size());
    // The resume-create length is what remains, 11 - 5 = 6 bytes. Tasks are ordered delete,
    // resume-create, resume-keep, create.
    assertEquals(Arrays.asList(new Task[] {new Task("delete|b.txt|-1"), new Task("resume-create|a.txt|6"),
                                           new Task("resume-keep|c.txt|-1"), new Task("create|b.txt|11")}),
                 context.getTaskList());
  }


  @Test
  public void calculateUpdateFindsNothingWhenUnchanged()
    throws Exception
  {
    File reference = _folder.getRoot();
    SmartSyncTest.write(reference, "a.txt", "alpha", 1000000L);
    ServerContext direct = new ServerContext(reference.getPath());
    // Two separate contexts cover both sources: one has a work pack equal to the server pack, the
    // other an archive pack equal to it, and neither yields an update.
    direct.setWorkPack(direct.getServerPack());
    ServerContext archive = new ServerContext(reference.getPath());
    archive.setArchivePack(archive.getServerPack());

    direct.calculateUpdate();
    archive.calculateUpdate();

    assertFalse(direct.isUpdateAvailable());
    assertFalse(archive.isUpdateAvailable());
  }


  private static FileSpec spec(final String name,
                               final String content,
                               final long time)
  {
    // Builds a spec from content length and CRC alone, with no file behind it.
    return new FileSpec(name, content.length(), FileSpecPackTest.crc(content), time);
  }


  private static FileSpecPack pack(final FileSpec[] specs)
  {
    return new FileSpecPack(Arrays.asList(specs));
  }
}

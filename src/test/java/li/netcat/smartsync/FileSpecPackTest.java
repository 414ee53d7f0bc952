/*
 * Checks the checksum cache that FileSpecPack keeps in chksum.crc inside the scanned directory,
 * and the text form of FileSpec lines. The cache test rewrites the cache between scans to show
 * when a cached checksum is trusted and when the file is read again. The other tests cover the
 * write flag, a line round trip and rejected lines.
 */
package li.netcat.smartsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSpecPackTest
{
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();


  @Test
  public void checksumCacheIsWrittenReusedAndDropped()
    throws Exception
  {
    File directory = _folder.getRoot();
    File cache = new File(directory, "chksum.crc");
    SmartSyncTest.write(directory, "sub/a.txt", "alpha", 1000000L);
    long crc = crc("alpha");

    FileSpec spec = new FileSpecPack(directory).get("sub/a.txt");
    assertEquals(crc, spec.getChecksum());
    // The first scan computes the CRC and stores exactly the spec's toString line as the cache
    // content.
    assertEquals(spec.toString(), new String(Files.readAllBytes(cache.toPath())).trim());

    writeCache(cache, new FileSpec("sub/a.txt", 5, 0, 1000000L));
    // A forged entry with checksum 0 but matching length 5 and time 1000000 is returned as is, so
    // the file is not reread when size and time agree.
    assertEquals(0, new FileSpecPack(directory).get("sub/a.txt").getChecksum());

    new File(directory, "sub/a.txt").setLastModified(2000000L);
    // Moving the time to 2000000 makes the cached entry stale, so the real CRC is computed again.
    assertEquals(crc, new FileSpecPack(directory).get("sub/a.txt").getChecksum());

    writeCache(cache, new FileSpec("sub/a.txt", 5, 0, 2000000L));
    SmartSyncTest.write(directory, "sub/a.txt", "alpha2", 2000000L);
    // The cached time matches but the file is now 6 bytes, so the length mismatch alone forces a
    // recompute, and the cache is rewritten as name|length|hex checksum.
    assertEquals(crc("alpha2"), new FileSpecPack(directory).get("sub/a.txt").getChecksum());
    assertTrue(new String(Files.readAllBytes(cache.toPath())).startsWith("sub/a.txt|6|" + Long.toHexString(crc("alpha2"))));
  }


  @Test
  public void checksumCacheIsNotWrittenWithoutWriteFlag()
    throws Exception
  {
    SmartSyncTest.write(_folder.getRoot(), "a.txt", "alpha", 1000000L);

    assertEquals(crc("alpha"), new FileSpecPack(_folder.getRoot(), false).get("a.txt").getChecksum());
    assertFalse(new File(_folder.getRoot(), "chksum.crc").exists());
  }


  @Test
  public void fileSpecLineRoundTrip()
  {
    FileSpec spec = new FileSpec("sub/a.txt", 5, 0xcafebabeL, 1234L);
    FileSpec copy = new FileSpec(spec.toString());

    assertEquals(spec, copy);
    assertEquals("sub/", copy.getPath());
    assertEquals("a.txt", copy.getName());
  }


  @Test
  public void fileSpecRejectsBadNamesAndLines()
  {
    // Each line breaks one rule: a leading or trailing slash, a . or .. segment, a negative
    // length, or only three fields.
    String[] lines = {"/a|1|0|0", "a/|1|0|0", "./a|1|0|0", "../a|1|0|0", "a/../b|1|0|0", "a/./b|1|0|0",
                      "a|-1|0|0", "a|1|0"};

    for (int i = 0; i < lines.length; i++)
    {
      try
      {
        new FileSpec(lines[i]);
        fail("rejection expected: " + lines[i]);
      }
      catch (IllegalArgumentException e)
      {
        // expected
      }
    }
  }


  /**
   * Uses the default charset while write uses latin1; both give the same bytes for the ASCII
   * contents used here.
   */
  static long crc(final String content)
  {
    CRC32 crc = new CRC32();
    crc.update(content.getBytes());

    return crc.getValue();
  }


  private static void writeCache(final File cache,
                                 final FileSpec spec)
    throws IOException
  {
    Files.write(cache.toPath(), (spec.toString() + "\n").getBytes());
  }
}

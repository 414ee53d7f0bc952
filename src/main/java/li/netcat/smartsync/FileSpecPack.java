/*
 * Holds a sorted set of file specs (relative name, length, checksum, modification time) for every
 * regular file under a directory tree, and builds new packs by intersection, difference and union
 * of such sets. When built from a directory, it first tries to load a cached chksum.crc listing.
 * It accepts that listing only if each listed file still matches on disk by length and
 * modification time. Otherwise it walks the tree, computes a CRC32 for each file and can write the
 * listing back. Every constructor ends with initMap, so get can look up a spec by its
 * slash-separated relative path.
 */
package li.netcat.smartsync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

class FileSpecPack {
   // CONSTANTS ==============================================================
   public static final FileSpecPack EMPTY = new FileSpecPack(new ArrayList());

   /**
    * Only the copy directly in the scanned root is skipped when walking, because deeper names
    * carry their path prefix; for example sub/chksum.crc is listed like any other file.
    */
   private static final String FILE_NAME = "chksum.crc";

   private final static int BUFFER_SIZE = 4000;
   
   // MEMBER VARIABLES =======================================================
   private TreeSet _fileSpecs = new TreeSet();
   /**
    * Maps each relative name to its spec and mirrors _fileSpecs. It must be rebuilt with initMap
    * whenever the set changes, which is why each constructor calls it last.
    */
   private HashMap _map;

   // CONSTRUCTORS ===========================================================
   public FileSpecPack(List list) {
      // Any null element is rejected with NullPointerException; specs that compare equal under
      // FileSpec's ordering collapse into one entry.
      for(int i=0; i<list.size(); i++) {
         if(list.get(i) == null) {
            throw new NullPointerException();
         }
         _fileSpecs.add(list.get(i));
      }
      initMap();
   }
   
   public FileSpecPack(File dir) throws IOException {
      this(dir, true);
   }

   public FileSpecPack(File dir, boolean writeChkSums) throws IOException {
      if(dir.isDirectory()) {
         // A valid cache avoids reading file contents. When the cache is missing, unreadable or
         // stale, every file is read and checksummed instead.
         if(!readCheckSums(dir)) {
            calculateCheckSums(dir, writeChkSums);
         }
      } else {
         throw new IllegalArgumentException("Parameter must be a directory");
      }
      
      initMap();
   }
   
   /**
    * Takes the given set as its own without copying; the set operations pass a fresh clone here,
    * so the source packs stay unchanged.
    */
   private FileSpecPack(TreeSet specs) {
      _fileSpecs = specs;
      initMap();
   }
   
   // COLLECTION METHODS =====================================================
   public int size() {
      return _fileSpecs.size();
   }

   // OTHER INSTANCE METHODS =================================================
   public FileSpec get(String fileName) {
      // Returns null when no spec has that relative name.
      return (FileSpec)_map.get(fileName);
   }
   
   public FileSpec[] toArray() {
      return (FileSpec[])_fileSpecs.toArray(new FileSpec[_fileSpecs.size()]);
   }
   
   public FileSpecPack intersect(FileSpecPack otherData) {
      // The clone is shallow, so specs are shared between packs while the sets stay independent.
      // Membership follows FileSpec's ordering, so the result keeps this pack's specs that compare
      // equal to one in the other pack.
      TreeSet newSpecs = (TreeSet)_fileSpecs.clone();
      newSpecs.retainAll(otherData._fileSpecs);
      return new FileSpecPack(newSpecs);
   }

   public FileSpecPack substract(FileSpecPack otherData) {
      TreeSet newSpecs = (TreeSet)_fileSpecs.clone();
      // Keeps this pack's specs that have no equal in the other; for example {a,b,c} minus {b}
      // gives {a,c}.
      newSpecs.removeAll(otherData._fileSpecs);
      return new FileSpecPack(newSpecs);
   }

   public FileSpecPack add(FileSpecPack otherData) {
      TreeSet newSpecs = (TreeSet)_fileSpecs.clone();
      // Where both packs hold equal specs, this pack's element stays, because TreeSet.addAll does
      // not replace elements that are already present.
      newSpecs.addAll(otherData._fileSpecs);
      return new FileSpecPack(newSpecs);
   }

    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(other == null || other.getClass() != getClass()) {
            return false;
        }
        
        FileSpecPack otherFileSpecPack = (FileSpecPack)other;
        
        // Only the spec sets are compared, since the map is derived from them.
        return _fileSpecs.equals(otherFileSpecPack._fileSpecs);
    }
   
   // PRIVATE METHODS ========================================================
   private boolean readCheckSums(File dir) throws IOException {
      // Cleared first so that a failed load leaves nothing behind. Each cache line is parsed by
      // the FileSpec(String) constructor.
      _fileSpecs.clear();
      
      File chkSumFile = new File(dir, FILE_NAME);
      
      if(chkSumFile.exists()) {
         if(chkSumFile.canRead()) {
            BufferedReader reader = new BufferedReader(new FileReader(chkSumFile));
            String line;
            
            try {
               while((line = reader.readLine()) != null) {
                  _fileSpecs.add(new FileSpec(line));
               }
            } finally {
               reader.close();
            }
            
            // A stale cache is deleted so that calculateCheckSums can create a fresh one with
            // createNewFile.
            if(verifyFiles(dir)) {
               return true;
            } else {
               chkSumFile.delete();
               _fileSpecs.clear();
               return false;
            }
         }
      }
      
      return false;
   }
   
   private boolean verifyFiles(File dir) throws IOException {
      Map map = new HashMap();
      for(Iterator it = _fileSpecs.iterator(); it.hasNext();) {
         FileSpec spec = (FileSpec)it.next();
         map.put(spec.getFullName(), spec);
      }
      // The tree must match exactly: every file on disk needs a matching spec, and the count must
      // equal the number of specs, so a spec for a removed file also fails. For example, 3 specs
      // with only 2 matching files on disk gives 2 != 3, hence false.
      return verifyFiles(dir, "", map) == _fileSpecs.size();
   }
   
   /**
    * Returns the number of matching files below dir, or -1 as soon as a file is unlisted or
    * differs in length or modification time. The -1 is passed up unchanged through every recursion
    * level, and checksums are not recomputed here.
    */
   private int verifyFiles(File dir, String path, Map specMap) throws IOException {
      File[] files = dir.listFiles();
      int numFiles = 0;
      
      for(int i=0; i<files.length; i++) {
         File file = files[i];
         String name = file.getName();
         
         if(path.length() > 0) {
            name = path + "/" + name;
         }
         
         if(!FILE_NAME.equals(name)) {
            if(file.isDirectory()) {
               int tmpNumFiles = verifyFiles(file, 
                                            name,
                                            specMap);
               
               if(tmpNumFiles != -1) {
                  numFiles += tmpNumFiles;
               } else {
                  return -1;
               }
            } else {
               FileSpec spec = (FileSpec)specMap.get(name);
               
               if(spec != null) {
                  if(spec.getLength() == file.length()) {
                     if(spec.getLastModified() == file.lastModified()) {
                        // File is OK
                     } else {
                        return -1;
                     }
                  } else {
                     return -1;
                  }
               } else {
                  return -1;
               }
               
               numFiles++;
            }
         }
      }
      
      return numFiles;
   }
   
   private void calculateCheckSums(File dir, boolean writeChkSums) throws IOException {
      _fileSpecs.clear();
      // A single CRC32 instance serves the whole walk; getChecksum resets it before each file.
      calculateCheckSums(dir, "", new CRC32());
      
      if(writeChkSums) {
         File chkSumFile = new File(dir, FILE_NAME);
         
         // createNewFile returns false if the file already exists, so an existing cache is never
         // overwritten here; readCheckSums has already deleted a stale one.
         if(chkSumFile.createNewFile() &&
            chkSumFile.canWrite()) {
            PrintWriter out = new PrintWriter(new FileOutputStream(chkSumFile));
            
            for(Iterator it = _fileSpecs.iterator(); it.hasNext();) {
               FileSpec spec = (FileSpec)it.next();
               out.println(spec.toString());
            }
            
            out.close();
         } else {
            // the cache file could not be written; the checksums will have
            // to be calculated again next time
            System.out.println("warning: could not write to cache file " + chkSumFile);
         }
      }
   }
   
   private void calculateCheckSums(File dir,
                                   String path,
                                   Checksum checksum) throws IOException {
      File[] files = dir.listFiles();
      
      for(int i=0; i<files.length; i++) {
         File file = files[i];
         String name = file.getName();
         
         if(path.length() > 0) {
            name = path + "/" + name;
         }
         
         if(!FILE_NAME.equals(name)) {
            if(file.isDirectory()) {
               calculateCheckSums(file, 
                                  name,
                                  checksum);
            } else {
               // Path parts are joined with '/' on every platform, which matches the keys that
               // verifyFiles and get look up.
               _fileSpecs.add(new FileSpec(name, 
                                          file.length(),
                                          getChecksum(file, checksum),
                                          file.lastModified()));
            }
         }
      }
   }
   
   private long getChecksum(File file, Checksum checksum) throws IOException {
      InputStream in = new FileInputStream(file);
      checksum.reset();
      
      byte[] bytes = new byte[BUFFER_SIZE];
      int read;
      
      try {
         // Reads up to BUFFER_SIZE bytes per call until read returns -1, so the value covers the
         // whole file content.
         while((read = in.read(bytes, 
                               0, 
                               BUFFER_SIZE)) >= 0) {
            checksum.update(bytes, 0, read);
         }
      } finally {
         in.close();
      }
      
      return checksum.getValue();
   }
   
   private void initMap() {
      _map = new HashMap();
      
      for(Iterator it=_fileSpecs.iterator(); it.hasNext();) {
         FileSpec spec = (FileSpec)it.next();
         _map.put(spec.getFullName(), spec);
      }
   }
}

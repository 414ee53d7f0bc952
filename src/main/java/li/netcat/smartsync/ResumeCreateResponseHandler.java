package li.netcat.smartsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Handler that sends all files that SHOULD BE RESUMED (because they are
 * outdated) into the output pipe.
 *
 */
 class ResumeCreateResponseHandler extends ResponseHandler {
  // CONSTANTS ==============================================================
  private static final String RESUMECREATE_CMD = "resume-create";

  private static final String RESUMECREATE_PARAM_FILENAME = "file-name";

  private static final String RESUMECREATE_PARAM_LASTMODIFIED = "last-modified";

  private static final String RESUMECREATE_PARAM_APPENDLENGTH = "append-length";

  // CONSTRUCTOR ============================================================
  public ResumeCreateResponseHandler() {
    super(RESUMECREATE_CMD);
  }

  // INSTANCE METHODS =======================================================
  /**
   * See abstract method description in super class.
   * 
   * Sent commands:
   * 1. RESUMECREATE_CMD
   */
  public void perform(ServerContext context, ProtocolOutput out) throws IOException {
    // Each archive spec is looked up in the server pack by name; get returns null for a name the
    // server does not have.
    FileSpec[] specs = context.getResumeCreateArchivePack().toArray();

    for(int i = 0; i < specs.length; i++) {
      FileSpec archiveFileSpec = specs[ i ];
      FileSpec serverFileSpec = context.getServerPack().get(archiveFileSpec.getFullName());
      // The number of bytes the client lacks. For example, a 1500-byte server file and a 1000-byte
      // archive copy give 500.
      long appendLength = serverFileSpec.getLength() - archiveFileSpec.getLength();
      Command command = new Command(RESUMECREATE_CMD);
      command.setParameter(RESUMECREATE_PARAM_FILENAME, serverFileSpec.getFullName());
      command.setParameter(RESUMECREATE_PARAM_LASTMODIFIED, serverFileSpec.getLastModified());
      command.setParameter(RESUMECREATE_PARAM_APPENDLENGTH, appendLength);
      // The command goes out before the reference file is checked, so an exception below leaves
      // this command without its data.
      out.writeCommand(command);

      // if the reference directory does not contain the file or the file
      // has changed => throw exception
      File file = new File(context.getReferenceDirectory(), serverFileSpec.getFullName());

      // The file on disk must still match the server spec, or the appended bytes would not fit the
      // announced length.
      if(!file.exists()) {
        throw new IOException("File not found: " + file);
      } else if(file.length() != serverFileSpec.getLength()) {
        throw new IOException("Inconsistency in file lenght:" + file);
      } else if(file.lastModified() != serverFileSpec.getLastModified()) {
        throw new IOException("Inconsistency in file modification time:" + file);
      }

      // append rest of file
      byte[] buffer = createBuffer();
      FileInputStream in = new FileInputStream(file);
      try {
        // Skips the part the client already has, so sending starts at the first missing byte.
        in.skip(archiveFileSpec.getLength());

        int read;

        // Raw bytes follow the command with no delimiter; the client relies on append-length to know
        // where they end.
        while((read = in.read(buffer)) != -1) {
          out.write(buffer, read);
        }
      } finally {
        in.close();
      }
    }
  }

  /**
   * See abstract method description in super class.
   */
  public void perform(ClientContext context, Command command, ProtocolInput in) throws IOException {
    // for each resume-create command
    // => pull rest of file from incoming pipe
    
    // read parameters from command
    String filename = checkFileName(command.getParameter(RESUMECREATE_PARAM_FILENAME));
    long lastModified = command.getLongParameter(RESUMECREATE_PARAM_LASTMODIFIED);
    // Tells the client how many raw bytes to read from the stream after this command.
    long appendLength = command.getLongParameter(RESUMECREATE_PARAM_APPENDLENGTH);
    
    // resume creation of work file
    context.resumeCreateWorkFile(filename, appendLength, lastModified, in);
  }

  /**
   * Rejects absolute paths, any ".." component, and a first component whose path differs from its
   * name. For example "a/../b" fails and "a/b" passes. Null is returned unchanged.
   */
  private static String checkFileName(String fileName) throws IOException {
    if(fileName != null) {
      for(File f = new File(fileName); f != null; f = f.getParentFile()) {
        if(f.isAbsolute() || "..".equals(f.getName())
           || (f.getParentFile() == null && !f.getPath().equals(f.getName()))) {
          throw new IOException("Illegal file name: " + fileName);
        }
      }
    }
    return fileName;
  }
}

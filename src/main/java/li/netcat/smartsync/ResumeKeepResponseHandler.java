package li.netcat.smartsync;

import java.io.IOException;

/**
 * Handler that sends a resume-keep command for each archive file into the
 * output pipe.
 */
 class ResumeKeepResponseHandler extends ResponseHandler {
  // CONSTANTS ==============================================================
  private static final String RESUMEKEEP_CMD = "resume-keep";

  private static final String RESUMEKEEP_PARAM_FILENAME = "file-name";

  private static final String RESUMEKEEP_PARAM_LASTMODIFIED = "last-modified";

  // CONSTRUCTOR ============================================================
  public ResumeKeepResponseHandler() {
    super(RESUMEKEEP_CMD);
  }

  // INSTANCE METHODS =======================================================
  /**
   * See abstract method description in super class.
   * 
   * Sent commands:
   * 1. RESUMEKEEP_CMD
   */
  public void perform(ServerContext context, ProtocolOutput out) throws IOException {
    // Server side: only the name and a timestamp are sent for each file, never content.
    FileSpec[] specs = context.getResumeKeepArchivePack().toArray();

    for(int i = 0; i < specs.length; i++) {
      FileSpec archiveFileSpec = specs[ i ];
      // The server spec supplies the timestamp, so the client takes the server's modification
      // time, not the archive's.
      FileSpec serverFileSpec = context.getServerPack().get(archiveFileSpec.getFullName());
      Command command = new Command(RESUMEKEEP_CMD);
      command.setParameter(RESUMEKEEP_PARAM_FILENAME, serverFileSpec.getFullName());
      command.setParameter(RESUMEKEEP_PARAM_LASTMODIFIED, serverFileSpec.getLastModified());
      out.writeCommand(command);
    }
  }

  /**
   * See abstract method description in super class.
   * 
   * Exceptions:
   * 1. File could not be moved from work area to archive
   * 2. File could not be set to specific lastModified stamp. 
   */
  public void perform(ClientContext context, Command command, ProtocolInput in) throws IOException {
    // for each resume-keep command
    // => move file to archive dir
    String fileName = checkFileName(command.getParameter(RESUMEKEEP_PARAM_FILENAME));
    long lastModified = command.getLongParameter(RESUMEKEEP_PARAM_LASTMODIFIED);
    context.resumeKeepArchiveFile(fileName, lastModified);
  }

  /**
   * Same rule as the other handlers: no absolute paths, no ".." component, and no root prefix on
   * the first component. Null passes through unchanged.
   */
  private static String checkFileName(String fileName) throws IOException {
    if(fileName != null) {
      for(java.io.File f = new java.io.File(fileName); f != null; f = f.getParentFile()) {
        if(f.isAbsolute() || "..".equals(f.getName())
           || (f.getParentFile() == null && !f.getPath().equals(f.getName()))) {
          throw new IOException("Illegal file name: " + fileName);
        }
      }
    }
    return fileName;
  }
}

package li.netcat.smartsync;

import java.io.IOException;

/**
 * Handler that sends all files that SHOULD BE KEPT in the archive into the
 * output pipe.
 *
 * Overview of performed steps:
 * 1. Get the files that should be kept from the server context.
 * 2. Loop over these files:
 *    2a. Send command with attached properties.
 */
 class KeepResponseHandler extends ResponseHandler {
  // CONSTANTS ==============================================================
  private static final String KEEP_CMD = "keep";

  private static final String KEEP_PARAM_FILENAME = "file-name";

  private static final String KEEP_PARAM_LASTMODIFIED = "last-modified";

  // CONSTRUCTOR ============================================================
  public KeepResponseHandler() {
    super(KEEP_CMD);
  }

  // INSTANCE METHODS =======================================================
  /**
   * See abstract method description in super class.
   * 
   * Possible exceptions:
   * 1. Error while sending a command to the output pipe.
   */
  public void perform(ServerContext context, ProtocolOutput out) throws IOException {
    // Server side: one keep command per spec, in the pack's sorted order. Only the name and
    // timestamp are sent, no file content.
    FileSpec[] specs = context.getKeepPack().toArray();

    for(int i = 0; i < specs.length; i++) {
      FileSpec spec = specs[ i ];
      Command command = new Command(KEEP_CMD);
      command.setParameter(KEEP_PARAM_FILENAME, spec.getFullName());
      command.setParameter(KEEP_PARAM_LASTMODIFIED,
                           spec.getLastModified());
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
    // for each keep command
    // => move file to archive dir
    String fileName = checkFileName(command.getParameter(KEEP_PARAM_FILENAME));
    // The client archives the file under the server's timestamp.
    long lastModified = command.getLongParameter(KEEP_PARAM_LASTMODIFIED);
    context.keepArchiveFile(fileName, lastModified);
  }

  /**
   * Walks every path component and rejects absolute paths, any ".." component, and a first
   * component whose path differs from its name, as a root prefix gives. For example "a/../b" fails
   * and "a/b" passes. Null is returned unchanged.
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

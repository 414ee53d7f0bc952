/*
 * Carries a client's work pack to the server under the "work-files" command. The client writes the
 * command with a file count, then one line per file spec; the server reads exactly that many lines
 * back into a new pack for that client.
 */
package li.netcat.smartsync;

import java.io.IOException;
import java.util.ArrayList;

class WorkFilesRequestHandler extends RequestHandler {
	
	private static final String WORKFILES_CMD = "work-files";
	private static final String WORKFILES_PARAM_COUNT = "file-count";
	
	
	//
	// constructor
	//
	
	public WorkFilesRequestHandler() {
		super(WORKFILES_CMD);
	}

	
	//
	// client support
	//
	
	public void perform(ClientContext pContext, ProtocolOutput pOut) throws IOException {
		FileSpecPack workPack = pContext.getWorkPack();
		
		Command cmd = new Command(WORKFILES_CMD);
		// The count tells the server how many lines follow, so it must equal the lines written
		// below.
		cmd.setParameter(WORKFILES_PARAM_COUNT, workPack.size());
		pOut.writeCommand(cmd);
		
		FileSpec[] files = workPack.toArray();
		for (int i=0; i < files.length; i++) {
			pOut.writeLine(files[i].toString());
		}
	}
	
	
	
	//
	// server support
	//
	
	public void perform(ServerContext pContext, Command pCommand, ProtocolInput pIn) throws IOException {
		int count = pCommand.getIntParameter(WORKFILES_PARAM_COUNT);
		// A negative count is rejected; zero yields an empty work pack.
		if (count < 0) {
			throw new IOException("Invalid " + WORKFILES_PARAM_COUNT + ": " + count);
		}
		ArrayList fileList = new ArrayList();

		// read files from stream
		for (int i=0; i < count; i++) {
			FileSpec fs = new FileSpec(pIn.readLine());
			fileList.add(fs);
		}
		
		// assign work pack for this client
		pContext.setWorkPack(new FileSpecPack(fileList));
	}
	
}

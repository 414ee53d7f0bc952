/*
 * Exchanges session flags at the start of a sync. The client sends its task-summary and
 * compression flags in a properties command, and the server stores them in its context. Both sides
 * then switch their stream to gzip right after this command, so the command itself travels
 * uncompressed.
 */
package li.netcat.smartsync;

import java.io.IOException;

class PropertyRequestHandler extends RequestHandler {
    // CONSTANTS ==============================================================
    private static final String PROPERTIES_CMD = "properties";

    private static final String PROPERTIES_PARAM_TASKLISTFLAG = "task-list-flag";

    private static final String PROPERTIES_PARAM_COMPRESSIONFLAG = "compression-flag";

    // CONSTRUCTOR ============================================================
    public PropertyRequestHandler() {
        super(PROPERTIES_CMD);
    }

    // INSTANCE METHODS =======================================================
    /**
     * See abstract method description of super class.
     */
    public void perform(ClientContext context, ProtocolOutput out) throws IOException {
        Command command = new Command(PROPERTIES_CMD);

        command.setParameter(PROPERTIES_PARAM_TASKLISTFLAG, context.getTaskSummaryFlag());
        command.setParameter(PROPERTIES_PARAM_COMPRESSIONFLAG, context.getCompressionFlag());

        out.writeCommand(command);

        // Compression is enabled only after the command is written, so the server can read the
        // command before turning on its gzip input.
        if(context.getCompressionFlag()) {
            out.enableCompression();
        }
    }

    /**
     * See abstract method description of super class.
     */
    public void perform(ServerContext context, Command command, ProtocolInput in) throws IOException {
        boolean taskListFlag = command.getBooleanParameter(PROPERTIES_PARAM_TASKLISTFLAG);
        boolean compressionFlag = command.getBooleanParameter(PROPERTIES_PARAM_COMPRESSIONFLAG);

        context.setTaskSummaryFlag(taskListFlag);
        context.setCompressionFlag(compressionFlag);

        // Mirrors the client side: compression starts with the bytes that follow this command.
        if(context.getCompressionFlag()) {
            in.enableCompression();
        }
    }
}

/*
 * Reads the line-based command protocol from a stream. Each command is a verb line, then
 * name:value parameter lines, ended by an empty line; every line ends in CR LF and is decoded as
 * latin1. Raw file data can be read between commands with read. After enableCompression, all later
 * reads pass through a gzip stream wrapped around the current one.
 */
package li.netcat.smartsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

class ProtocolInput {
    // CONSTANTS ==============================================================
    public static final String PARAMETER_DELIMITER = ":";

    public static final String ENCODING = "latin1";

    /**
     * Shared with ProtocolOutput so that both ends use the same terminator bytes.
     */
    public static final byte[] LINE_END = ProtocolOutput.LINE_END;

    // MEMBER VARIABLES =======================================================
    private InputStream _in;

    private boolean _compression = false;

    // CONSTRUCTOR ============================================================
    public ProtocolInput(final InputStream in) {
        if(in != null) {
            _in = in;
        } else {
            throw new NullPointerException();
        }
    }

    // INSTANCE METHODS =======================================================
    public void enableCompression() throws IOException {
        // A second call is ignored so the stream is never wrapped twice.
        if(_compression) {
            return;
        }

        // Must be called exactly where the peer starts writing gzip data, because the
        // GZIPInputStream constructor reads the gzip header right away.
        _in = new GZIPInputStream(_in);
        _compression = true;
    }

    public String readLine() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        int nextByte;

        while(true) {
            nextByte = _in.read();

            // End of stream inside a line is a protocol error, so this method never returns null.
            if(nextByte == -1) {
                throw new ProtocolMismatchException("Unexpected end of file reached");
            }

            // CR must be followed directly by LF, while a lone LF is kept as data. For example,
            // bytes a, CR, x throw, and bytes a, LF, CR, LF yield "a" followed by a newline.
            if(nextByte == LINE_END[ 0 ]) {
                nextByte = _in.read();

                if(nextByte == LINE_END[ 1 ]) {
                    break;
                } else {
                    throw new ProtocolMismatchException("Bad end of line sequence");
                }
            } else {
                bOut.write(nextByte);
            }
        }

        return bOut.toString(ENCODING);
    }

    public int read(byte[] b, int length) throws IOException {
        // May return fewer bytes than length, or -1 at end of stream, as InputStream.read does.
        return _in.read(b, 0, length);
    }

    public Command readCommand() throws IOException {
        String line = readLine();

        // An empty first line means there is no verb, which is reported as an IOException.
        if(line != null && line.length() != 0) {
            Command command = new Command(line);

            while((line = readLine()).length() != 0) {
                // The line is split at the first colon, so values may contain colons:
                // "file-name:a:b" gives name "file-name" and value "a:b".
                int pos = line.indexOf(PARAMETER_DELIMITER);

                if(pos >= 0) {
                    command.setParameter(line.substring(0, pos), line.substring(pos + 1));
                } else {
                    throw new IOException("bad parameter syntax:" + line);
                }
            }

            return command;
        } else {
            throw new IOException("command verb expected");
        }
    }

    public void close() throws IOException {
        _in.close();
    }
}

/*
 * Writes the command format that ProtocolInput parses: a verb line, name:value lines, then an
 * empty line, all in latin1 with CR LF endings. File content can be written raw with write(byte[],
 * int). After enableCompression, everything written passes through gzip.
 */
package li.netcat.smartsync;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

class ProtocolOutput {
    // CONSTANTS ==============================================================
    public static final String PARAMETER_DELIMITER = ":";

    public static final String ENCODING = "latin1";

    public static final byte[] LINE_END = getLineEnd();

    // MEMBER VARIABLES =======================================================
    private OutputStream _out;

    private boolean _compression = false;

    // STATIC METHODS =========================================================
    private static byte[] getLineEnd() {
        try {
            return "\r\n".getBytes(ENCODING);
        } catch(UnsupportedEncodingException e) {
            byte[] fallBack = new byte[ 2 ];
            fallBack[ 0 ] = 13;
            fallBack[ 1 ] = 10;
            return fallBack;
        }
    }

    // CONSTRUCTOR ============================================================
    public ProtocolOutput(final OutputStream out) {
        if(out != null) {
            _out = out;
        } else {
            throw new NullPointerException();
        }
    }

    // INSTANCE METHODS =======================================================
    public void enableCompression() throws IOException {
        if(_compression) {
            return;
        }

        // The gzip header is written when GZIPOutputStream is constructed, so the peer must switch
        // its input at the same point in the stream. Closing this object finishes the gzip data.
        _out = new GZIPOutputStream(_out);
        _compression = true;
    }

    public void write(final String string) throws IOException {
        _out.write(string.getBytes(ENCODING));
    }

    public void writeLine(String line) throws IOException {
        _out.write(line.getBytes(ENCODING));
        _out.write(LINE_END);
    }

    public void writeLine() throws IOException {
        _out.write(LINE_END);
    }

    public void write(byte[] b, int length) throws IOException {
        _out.write(b, 0, length);
    }

    public void writeCommand(Command command) throws IOException {
        if(command == null) {
            throw new NullPointerException();
        }

        // The empty line written at the end tells the reader that no more parameters follow.
        // Without it, readCommand would read the next command's lines as parameters.
        writeLine(command.getVerb());

        for(Iterator paramNames = command.getParameterNames(); paramNames.hasNext(); ) {
            String name = (String)paramNames.next();
            String value = command.getParameter(name);
            // Name and delimiter share a line with the value; the reader splits at the first
            // colon, so a name must not contain one.
            write(name);
            write(PARAMETER_DELIMITER);
            writeLine(value);
        }

        writeLine();
    }

    public void flush() throws IOException {
        _out.flush();
    }

    public void close() throws IOException {
        _out.close();
    }
}

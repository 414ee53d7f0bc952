/*
 * Unchecked error for malformed input on the protocol stream.
 */
package li.netcat.smartsync;

public class ProtocolMismatchException extends RuntimeException {
    public ProtocolMismatchException(final String message) {
        super(message);
    }
}

/*
 * Base for all protocol handlers: holds the command verb each handler is bound to, which must be
 * non-null and non-empty, and hands out buffers for copying file data.
 */
package li.netcat.smartsync;

// base class of all protocol command handlers
abstract class ProtocolHandler {
    // MEMBER VARIABLES =======================================================
    private String _verb;

    // CONSTRUCTOR ============================================================
    public ProtocolHandler(String verb) {
        if(verb != null && verb.length() != 0) {
            _verb = verb;
        } else {
            throw new IllegalArgumentException("Illegal command verb:" + verb);
        }
    }

    // INSTANCE METHODS =======================================================
    public String getVerb() {
        return _verb;
    }

    public byte[] createBuffer() {
        // Each call allocates a new 4096-byte array, so callers never share a buffer.
        return new byte[4096];
    }
}

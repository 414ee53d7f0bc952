/*
 * An IOException marking an operation the user aborted, with default or custom message.
 */
package li.netcat.smartsync;

import java.io.IOException;

public class UserAbortIOException extends IOException {
	
	public UserAbortIOException() {
		super("Operation aborted by user");
	}
		
	public UserAbortIOException(String msg) {
		super(msg);
	}
}

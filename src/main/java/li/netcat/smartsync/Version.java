/*
 * Holds the fixed version string and prints it when run as a program.
 */
package li.netcat.smartsync;

public class Version {

	private static final String _version = "1.1.4 evaluation";
	
	
	public static String getVersion() {
		return _version;
	}

	
	//
	// main
	//
	
	public static void main(String[] args) {
		System.out.println("Version: " + getVersion());
	}
	
}

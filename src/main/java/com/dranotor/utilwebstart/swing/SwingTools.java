/*
 * Static helper that ends the JVM with the given exit status.
 */
package com.dranotor.utilwebstart.swing;

public class SwingTools {
	
	private SwingTools() {
	}
	
	public static void systemExit(int status) {
		//Exit the JVM
		java.lang.System.exit(status);
	}
}

package com.seldavan.utilnative;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * getPlatform never returns the Android or iOS values, and they report "unknow" as their system
 * name.
 */
public enum Platform {
	Windows32,
	Windows64,
	Linux32,
	Linux64,
	MacOSX32,
	MacOSX64,
	MacOSX_PPC32,
	MacOSX_PPC64,
	Android_ARM5,
	Android_ARM6,
	Android_ARM7,
	Android_X86,
	iOS_X86,
	iOS_ARM;
	
	public boolean isMacOS() {
		switch(this) {
		case MacOSX32:
		case MacOSX64:
		case MacOSX_PPC32:
		case MacOSX_PPC64:
			return true;
		default:
			return false;
		}
	}

	public boolean isWindows() {
		switch(this) {
		case Windows32:
		case Windows64:
			return true;
		default:
			return false;
		}
	}
	
	public boolean is64bits() {
		switch(this) {
		case MacOSX64:
		case MacOSX_PPC64:
		case Windows64:
		case Linux64:
			return true;
		default:
			return false;
		}
	}

	public String getSystemName() {
		switch(this) {
		case MacOSX32:
		case MacOSX64:
		case MacOSX_PPC32:
		case MacOSX_PPC64:
			return "macosx";
		case Windows32:
		case Windows64:
			return "windows";
		case Linux64:
		case Linux32:
			return "linux";
		default:
			return "unknow";
		}
	}

	/**
	 * Returns the platform depending on System variables
	 */
	public static Platform getPlatform() {
		// Both properties are lowercased, so matching ignores case. FreeBSD and SunOS map to the
		// Linux values.
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		boolean is64 = is64Bit(arch);
		// The architecture is checked first, so an unknown one fails even on a supported OS.
		if (os.contains("windows")) {
			return (is64) ? Windows64 : Windows32;
		} else if (os.contains("linux") || os.contains("freebsd") || os.contains("sunos")) {
			return (is64) ? Linux64 : Linux32;
		} else if (os.contains("mac os x") || os.contains("darwin")) {
			// PowerPC Macs are told apart by the "ppc" prefix before the generic Mac values.
			if (arch.startsWith("ppc")) {
				return (is64) ? MacOSX_PPC64 : MacOSX_PPC32;
			} else {
				return (is64) ? MacOSX64 : MacOSX32;
			}
		} else {
			throw new UnsupportedOperationException("The specified platform: " + os + " is not supported.");
		}
	}

	/**
	 * Only the exact listed names are accepted. Any other, e.g. "aarch64", throws
	 * UnsupportedOperationException.
	 */
	private static boolean is64Bit(String arch) {
		if ("x86".equals(arch)) {
			return false;
		} else if ("amd64".equals(arch)) {
			return true;
		} else if ("x86_64".equals(arch)) {
			return true;
		} else if ("ppc".equals(arch)) {
			return false;
		} else if ("powerpc".equals(arch)) {
			return false;
		} else if ("ppc64".equals(arch)) {
			return true;
		} else if ("i386".equals(arch)) {
			return false;
		} else if ("i686".equals(arch)) {
			return false;
		} else if ("universal".equals(arch)) {
			return false;
		} else if ("arm".equals(arch)) {
			return false;
		} else {
			throw new UnsupportedOperationException("Unsupported architecture: " + arch);
		}
	}

	/**
	 * Return path to save data application in a persistent way.
	 * <br>
	 * In Windows: the APPDATA folder<br>
	 *<b>Windows XP</b><br>
	 *C:\Documents and Settings\&lt;User Name&gt;\Application Data\<br>
	 *<br>
	 *<b>Windows 7, 8 y Vista</b><br>
	 *C:\Users\&lt;User Name&gt;\AppData\Roaming\<br>
	 *<br>
	 * In OSX: <br>
	 * the user home followed by Library/Application Support<br>
	 * Elsewhere: the user home<br>
	 */
	public Path getApplicationDataPath() {
		// APPDATA wins on any OS where it is set. Otherwise user.home is used, with
		// "/Library/Application Support" appended on macOS.
		String workingDirectory = System.getenv("APPDATA");
		//Application data folder usually is "null" in Unix and in OSX
		if (workingDirectory == null) {
			workingDirectory = System.getProperty("user.home");
			//In OSX is convenient to detect specific folder from Apple
			if (workingDirectory != null &&  isMacOS()) {
				workingDirectory = workingDirectory +  "/Library/Application Support";
			}
		}
		//No usable folder was found
		if (workingDirectory == null) {
			// Reached only when APPDATA and user.home are both unset.
			throw new UNativeRuntimeException("Can not find working folder");
		}
		return Paths.get(workingDirectory);
	}

}

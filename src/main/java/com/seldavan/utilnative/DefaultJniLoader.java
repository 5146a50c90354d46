/*
 * Loads a native library by copying the platform-specific classpath resource to a temporary file
 * and handing that file to System.load. Each call to extractLibrary writes a fresh copy, and each
 * copy is deleted when the JVM exits.
 */
package com.seldavan.utilnative;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Extracts the library from the classpath resource /&lt;system&gt;&lt;64|32&gt;/&lt;mapped name&gt; of the
 * current platform, e.g. /linux64/libfoo.so, to a temporary file.
 */
public class DefaultJniLoader implements IJniLoader {

	@Override
	public File extractLibrary(String libName) throws IOException {
		Platform platform = Platform.getPlatform();
		String mappedName = System.mapLibraryName(libName);
		// The path is absolute from the classpath root; for libName "foo" on Linux, mapLibraryName
		// gives libfoo.so.
		String resource = "/" + platform.getSystemName() + (platform.is64bits() ? "64" : "32") + "/" + mappedName;
		try (InputStream in = DefaultJniLoader.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IOException("Native library not found: " + resource);
			}
			// The temporary file name starts with "jni" and ends with the mapped name, so the
			// library's own extension is kept.
			File file = File.createTempFile("jni", mappedName);
			file.deleteOnExit();
			// createTempFile has already made an empty file, so the copy needs REPLACE_EXISTING.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		}
	}

	@Override
	public void loadLibrary(String libName) throws IOException {
		// System.load needs an absolute path.
		System.load(extractLibrary(libName).getAbsolutePath());
	}
}

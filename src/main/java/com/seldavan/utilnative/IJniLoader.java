package com.seldavan.utilnative;

import java.io.File;
import java.io.IOException;

/**
 * Strategy used by NativeLoader, replaceable through NativeLoader.setJniExtractor.
 */
public interface IJniLoader {
	/**
	 * Extract library to a file
	 */
	File extractLibrary(String libName) throws IOException;
	
	/**
	 * Load library to JVM
	 */
	void loadLibrary(String libName) throws IOException;
}

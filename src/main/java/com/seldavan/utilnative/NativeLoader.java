package com.seldavan.utilnative;

import java.io.File;
import java.io.IOException;

/**
 * Class for loading Jni libraries through a replaceable {@link IJniLoader}.
 */
public final class NativeLoader {

	/**
	 * The loader in use
	 */
	private static IJniLoader jniLoader = new DefaultJniLoader();

	/**
	 * Loads the jni library
	 */
	public static void loadLibrary(String libName) throws IOException {
		// Delegates to whichever loader is current at call time.
		jniLoader.loadLibrary(libName);
	}

	/**
	 * Extracts the Jni library using the current loader
	 */
	public static File extractLibrary(String libName) throws IOException {
		return jniLoader.extractLibrary(libName);
	}
	
	public static IJniLoader getJniExtractor() {
		return jniLoader;
	}
	
	/**
	 * Affects every later call. A null loader makes loadLibrary and extractLibrary throw
	 * NullPointerException.
	 */
	public static void setJniExtractor(IJniLoader jniExtractor) {
		NativeLoader.jniLoader = jniExtractor;
	}
}

/*
 * Compiles a tiny shared library with gcc into this test's class output folder, under the platform
 * folder name that the loader reads from. It then checks that NativeLoader extracts identical
 * bytes, that it can load the library, and that it throws IOException for a library that is
 * absent.
 */
package com.seldavan.utilnative;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeLoaderTest {

	@Test
	void extractsAndLoadsTheLibraryOfThisPlatform(@TempDir Path dir) throws Exception {
		Platform platform = Platform.getPlatform();
		// This is the folder or jar the test classes were loaded from, so a file placed there is
		// visible as a classpath resource.
		Path classes = Paths.get(NativeLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path folder = Files.createDirectories(classes.resolve(platform.getSystemName() + (platform.is64bits() ? "64" : "32")));
		Path library = folder.resolve(System.mapLibraryName("nativetest"));
		Path source = Files.writeString(dir.resolve("nativetest.c"), "int answer(void) { return 42; }\n");
		// Requires gcc on the PATH; the output file takes the platform's mapped library name.
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.toString(), source.toString()).inheritIO().start().waitFor());

		// Compares the extracted copy with the compiled file byte for byte.
		assertArrayEquals(Files.readAllBytes(library), Files.readAllBytes(NativeLoader.extractLibrary("nativetest").toPath()));
		NativeLoader.loadLibrary("nativetest");
		assertThrows(IOException.class, () -> NativeLoader.loadLibrary("missing"));
	}
}

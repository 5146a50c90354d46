/*
 * Runs SwingLauncherFixed in a separate JVM against version 1 of the demo app. It expects the app
 * to start, and it expects a jar directly in the version folder whose manifest Class-Path lists
 * the installed jars.
 */
package com.dranotor.tacolab.desktopclient.core.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dranotor.utilwebstart.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwingLauncherFixedTest {

	@Test
	void startsTheApplicationThroughAClasspathJar(@TempDir Path dir) throws Exception {
		try (TestSupport server = new TestSupport(dir)) {
			server.version1();
			assertEquals(0, server.runLauncher(SwingLauncherFixed.class, server.oad(server.uri("onlp.xml").toString())));
			// App joins its arguments with spaces and appends the app.prop value and Lib.name(),
			// giving "<out> second|fromEnv|library".
			assertEquals(server.out + " second|fromEnv|library", server.awaitOutput());

			try (Stream<Path> files = Files.list(server.installPath().resolve("ver1"));
					JarFile classpath = new JarFile(files.filter(f -> f.toString().endsWith(".jar")).findFirst().get().toFile())) {
				// The entries are relative to the version folder, app.jar before lib.jar.
				assertEquals("jars/app.jar jars/lib.jar", classpath.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH));
			}
		}
	}
}

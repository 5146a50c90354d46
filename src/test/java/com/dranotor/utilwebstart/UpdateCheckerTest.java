/*
 * Drives UpdateChecker against the local test server. The first test installs version 1, then
 * checks that no non-daemon thread outlives the update. It then publishes version 2, where only
 * lib.jar changes and is available only as pack.gz, and expects app.jar to be reused, the old
 * version folder removed, and a further check to request nothing but the descriptor. The second
 * test expects construction to fail when no listed host answers.
 */
package com.dranotor.utilwebstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotor.utilwebstart.cli.CLIProgressListener;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

	/**
	 * Uses a single descriptor URL, with the app name matching the name used by
	 * TestSupport.installPath.
	 */
	static UpdateChecker checker(TestSupport server) throws IOException {
		return new UpdateChecker(new CLIProgressListener(), "demo", new URI[] { server.uri("onlp.xml") });
	}

	@Test
	void newVersionReusesUnchangedResourcesAndUnpacksPack200(@TempDir Path dir) throws Exception {
		try (TestSupport server = new TestSupport(dir)) {
			server.version1();
			// Taken before the check so that only threads started by the update are examined
			// afterwards.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			assertTrue(checker(server).checkUpdate());
			// no thread of the update is left to keep the JVM from exiting
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Non-daemon threads left alive would keep the JVM from exiting; each new one gets
				// up to 5 seconds to finish.
				if (!before.contains(thread) && !thread.isDaemon()) {
					thread.join(5000);
					assertFalse(thread.isAlive(), thread.getName());
				}
			}

			// lib__V2.jar exists on the site only as lib__V2.jar.pack.gz.
			server.pack("lib__V2.jar", "testapp/Lib");
			server.onlp("2", TestSupport.resource("app.jar", "1", true) + TestSupport.resource("lib.jar", "2", false) + server.applicationDesc());
			server.requests.clear();
			UpdateChecker checker = checker(server);
			assertTrue(checker.checkUpdate());

			Path jars = server.installPath().resolve("ver2").resolve("jars");
			try (JarFile lib = new JarFile(jars.resolve("lib.jar").toFile())) {
				assertNotNull(lib.getEntry("testapp/Lib.class"));
			}
			assertTrue(Files.exists(jars.resolve("app.jar")));
			// Expects the unchanged app.jar to be taken from ver1 instead of being downloaded
			// again.
			assertFalse(server.requests.contains("/app__V1.jar"));
			assertEquals("2", checker.getCurrentOnlpFile().getVersion());
			assertFalse(Files.exists(server.installPath().resolve("ver1")));

			server.requests.clear();
			assertFalse(checker(server).checkUpdate());
			// distinct() allows the descriptor to be requested more than once, but nothing else
			// may be requested.
			assertEquals(List.of("/onlp.xml"), server.requests.stream().distinct().toList());
		}
	}

	@Test
	void noAnsweringServerIsNoHostFound() throws Exception {
		IOException error = assertThrows(IOException.class,
				() -> new UpdateChecker(new CLIProgressListener(), "demo", new URI[] { TestSupport.deadUri() }));
		assertEquals("No host found", error.getMessage());
	}
}

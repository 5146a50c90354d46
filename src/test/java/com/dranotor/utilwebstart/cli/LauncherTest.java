/*
 * Runs Launcher in this JVM with an .oad file whose url lists a dead address first. It expects the
 * application still to be installed from the second address and to write its output.
 */
package com.dranotor.utilwebstart.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dranotor.utilwebstart.TestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

	@Test
	void installsAndStartsTheApplicationFromAnOadFile(@TempDir Path dir) throws Exception {
		try (TestSupport server = new TestSupport(dir)) {
			server.version1();
			// The two URLs are joined by ';', dead one first.
			Path oad = server.oad(TestSupport.deadUri() + ";" + server.uri("onlp.xml"));

			new Launcher().launch(new String[] { oad.toString() });

			assertEquals(server.out + " second|fromEnv|library", server.awaitOutput());
		}
	}
}

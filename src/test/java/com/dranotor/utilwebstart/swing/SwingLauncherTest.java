/*
 * Tests SwingLauncher end to end in a child JVM, its error path for a missing .oad file, and
 * SwingFrame's progress bar.
 */
package com.dranotor.utilwebstart.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dranotor.utilwebstart.TestSupport;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwingLauncherTest {

	@Test
	void installsAndStartsTheApplication(@TempDir Path dir) throws Exception {
		try (TestSupport server = new TestSupport(dir)) {
			server.version1();
			assertEquals(0, server.runLauncher(SwingLauncher.class, server.oad(server.uri("onlp.xml").toString())));
			assertEquals(server.out + " second|fromEnv|library", server.awaitOutput());
		}
	}

	@Test
	void missingOadFileIsReportedAsLaunchError(@TempDir Path dir) {
		String missing = dir.resolve("missing.oad").toString();
		StringBuilder message = new StringBuilder();
		// The anonymous subclass captures the error text instead of showing a frame.
		new SwingLauncher() {
			@Override
			void invokeErrorFrame(String text) {
				message.append(text);
			}
		}.launch(new String[] { missing });
		assertEquals("Error launching app: didn't find local .oad file : " + missing, message.toString());
	}

	@Test
	void progressRaisesMaximumAndValue() {
		// A null second argument is enough for a frame used only for its progress bar.
		SwingFrame frame = new SwingFrame("demo", null);
		try {
			frame.addPendingWork(100);
			frame.addPendingWork(50);
			frame.addCompletedWork(40);
			// Pending work adds to the maximum: 100 + 50 = 150, while completed work sets the
			// value to 40.
			assertEquals(150, frame.jProgress.getMaximum());
			assertEquals(40, frame.jProgress.getValue());
		} finally {
			// Disposed in finally so the frame is released even when an assertion fails.
			frame.dispose();
		}
	}
}

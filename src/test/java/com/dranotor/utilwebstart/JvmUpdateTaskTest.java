/*
 * Checks installation of a bundled JVM from a zip and its reuse by a later version that asks for
 * the same JVM version. Version 1 is installed first with no JVM. Version 2 adds a java element
 * pointing at jvm.zip, and version 3 keeps the same version 17.
 */
package com.dranotor.utilwebstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotor.utilwebstart.cli.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmUpdateTaskTest {

	@Test
	void installsTheBundledJvmThenCopiesItForTheSameJvmVersion(@TempDir Path dir) throws Exception {
		try (TestSupport server = new TestSupport(dir)) {
			server.version1();
			assertTrue(UpdateCheckerTest.checker(server).checkUpdate());

			// The zip holds a single entry, bin/java, containing a shell script.
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(server.site.resolve("jvm.zip")))) {
				zip.putNextEntry(new ZipEntry("bin/java"));
				zip.write("#!/bin/sh\n".getBytes());
			}
			String java = "<java><path>jvm.zip</path><version>17</version></java>";
			server.onlp("2", TestSupport.resource("app.jar", "1", true) + server.applicationDesc() + java);
			UpdateChecker checker = UpdateCheckerTest.checker(server);
			assertTrue(checker.checkUpdate());

			Path jvm = server.installPath().resolve("ver2").resolve("jvm");
			// Expects only the unpacked content in the jvm folder, not the downloaded archive.
			assertFalse(Files.exists(jvm.resolve("jvm.zip")));
			// Expects the first element of the launch command to be the unpacked bin/java of ver2.
			assertEquals(jvm.resolve("bin").resolve("java").toString(), Launcher.composeCommand(checker, true)[0]);

			// Cleared so that the check below sees only the requests made for version 3.
			server.requests.clear();
			server.onlp("3", TestSupport.resource("app.jar", "1", true) + server.applicationDesc() + java);
			assertTrue(UpdateCheckerTest.checker(server).checkUpdate());
			assertTrue(Files.exists(server.installPath().resolve("ver3").resolve("jvm").resolve("bin").resolve("java")));
			// Expects the JVM for version 3 to come from the earlier installation, with jvm.zip
			// never fetched again.
			assertFalse(server.requests.contains("/jvm.zip"));
		}
	}
}

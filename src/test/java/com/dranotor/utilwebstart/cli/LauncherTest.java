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
			server.jar("app__V1.jar", "testapp/App");
			server.jar("lib__V1.jar", "testapp/Lib");
			server.onlp("1", "<memory><xmx>64m</xmx><xms>16m</xms></memory>" + TestSupport.resource("lib.jar", "1", false)
					+ TestSupport.resource("app.jar", "1", true) + server.applicationDesc());
			Path oad = server.oad(TestSupport.deadUri() + ";" + server.uri("onlp.xml"));

			new Launcher().launch(new String[] { oad.toString() });

			assertEquals(server.out + " second|fromEnv|library", server.awaitOutput());
		}
	}
}

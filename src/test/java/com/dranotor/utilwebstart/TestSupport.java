package com.dranotor.utilwebstart;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Serves a temporary folder on 127.0.0.1 as the update server, builds the application's jars from
 * the testapp classes and points user.home at the temporary folder.
 */
public class TestSupport implements AutoCloseable {

	public final Path root;
	public final Path site;
	public final Path home;
	public final Path out;
	/**
	 * Synchronized because the server's handler threads add paths while the test thread reads and
	 * clears the list.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public TestSupport(Path root) throws IOException {
		this.root = root;
		site = Files.createDirectories(root.resolve("site"));
		// The folder name contains a space.
		home = Files.createDirectories(root.resolve("user home"));
		out = root.resolve("out.txt");
		// Sets user.home for this JVM; runLauncher passes the same value to child JVMs.
		System.setProperty("user.home", home.toString());
		// Port 0 lets the system pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// Drops the leading slash, so "/app__V1.jar" maps to site/app__V1.jar.
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file, body);
				}
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public URI uri(String file) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + file);
	}

	/** A URL on a port that nothing listens on. */
	public static URI deadUri() throws IOException {
		// The socket is closed on return, so the port it held has no listener when the URI is
		// used.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/onlp.xml");
		}
	}

	public static byte[] jarBytes(String... classes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			for (String name : classes) {
				// A name such as "testapp/App" becomes the entry testapp/App.class, read from this
				// test's class path.
				jar.putNextEntry(new ZipEntry(name + ".class"));
				try (InputStream in = TestSupport.class.getResourceAsStream("/" + name + ".class")) {
					in.transferTo(jar);
				}
			}
		}
		return bytes.toByteArray();
	}

	public void jar(String fileName, String... classes) throws IOException {
		Files.write(site.resolve(fileName), jarBytes(classes));
	}

	/** Serves the jar only as fileName.pack.gz. */
	public void pack(String fileName, String... classes) throws IOException {
		// The plain jar goes to root, outside site, so the server can deliver it only as
		// fileName.pack.gz.
		Path jar = root.resolve(fileName);
		Files.write(jar, jarBytes(classes));
		try (JarFile in = new JarFile(jar.toFile());
				OutputStream gz = new GZIPOutputStream(Files.newOutputStream(site.resolve(fileName + ".pack.gz")))) {
			Pack200.newPacker().pack(in, gz);
		}
	}

	public static String resource(String path, String version, boolean main) {
		// resource("lib.jar", "1", false) gives
		// "<resource><path>lib.jar</path><version>1</version></resource>".
		return "<resource><path>" + path + "</path><version>" + version + "</version>" + (main ? "<main>true</main>" : "") + "</resource>";
	}

	/** The application description that makes testapp.App write to out. */
	public String applicationDesc() {
		return "<application-desc><main-class>testapp.App</main-class><env-argument>-Dapp.prop=fromEnv</env-argument>"
				+ "<argument>" + out + "</argument><argument>second</argument></application-desc>";
	}

	public void onlp(String version, String body) throws IOException {
		Files.writeString(site.resolve("onlp.xml"), "<onlp xmlns=\"http://www.dranotor.com/onlp\"><version>" + version + "</version>" + body + "</onlp>");
	}

	/** Version 1 of app "demo": a library jar without main and the main jar, each of version 1. */
	public void version1() throws IOException {
		// The site holds app__V1.jar and lib__V1.jar, while the descriptor lists them as app.jar
		// and lib.jar at version 1.
		jar("app__V1.jar", "testapp/App");
		jar("lib__V1.jar", "testapp/Lib");
		onlp("1", "<memory><xmx>64m</xmx><xms>16m</xms></memory>" + resource("lib.jar", "1", false) + resource("app.jar", "1", true)
				+ applicationDesc());
	}

	public Path oad(String url) throws IOException {
		Path oad = root.resolve("demo.oad");
		// Writes the two lines name=demo and url=<url>; callers pass several URLs separated by
		// ';'.
		Files.writeString(oad, "name=demo\nurl=" + url + "\n");
		return oad;
	}

	/** Runs a launcher's main in a separate JVM with this test's class path and user.home; one stuck, e.g. at an error dialog, is killed. */
	public int runLauncher(Class<?> launcher, Path oad) throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + home, launcher.getName(), oad.toString())
				.redirectErrorStream(true).redirectOutput(root.resolve("launcher.log").toFile()).start();
		// After a forced kill, the second waitFor returns the killed process's exit code instead
		// of 0.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return process.waitFor();
	}

	public Path installPath() {
		// Sits under home as .demo, following the name=demo written by oad.
		return home.resolve(".demo").resolve("onlp");
	}

	/** What the started application wrote, once it has. */
	public String awaitOutput() throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds; App moves its file into place
		// atomically, so existence means complete content.
		for (int i = 0; i < 300 && !Files.exists(out); i++) {
			Thread.sleep(100);
		}
		// If the file never appeared, readString throws and the test fails.
		return Files.readString(out);
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}

package testapp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** The application the tests install and start: writes what it received to the file named first. */
public class App {
	public static void main(String[] args) throws Exception {
		Path out = Paths.get(args[0]);
		Path tmp = Paths.get(args[0] + ".tmp");
		Files.writeString(tmp, String.join(" ", args) + "|" + System.getProperty("app.prop") + "|" + Lib.name());
		Files.move(tmp, out, StandardCopyOption.ATOMIC_MOVE);
	}
}

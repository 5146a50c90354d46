/*
 * Command-line entry point that reads an application name and remote descriptor URIs, either from
 * an .oad properties file or from two arguments. It lets UpdateChecker bring the local copy up to
 * date, then starts the application in a new JVM. checkUpdate must run before composeCommand,
 * because the command and classpath are built from the checker's current descriptor and its
 * version folders. Any failure sets the error flag, which main turns into the exit status.
 */
package com.dranotor.utilwebstart.cli;

import com.dranotor.utilwebstart.UpdateChecker;
import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

	private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

	/**
	 * Set by launch on a wrong argument count or any exception; main reads it to exit with -2
	 * instead of 0.
	 */
	protected boolean error = false;

	private static final boolean osIsMacOsX;
	private static final boolean osIsWindows;
	private static final boolean osIsWindowsXP;
	private static final boolean osIsWindows2003;
	private static final boolean osIsWindowsVista;
	private static final boolean osIsLinux;

	static {
		// os.name is lowercased once. Mac OS X must match exactly, while Windows and Linux match
		// any name containing those words, so "windows 10" sets only osIsWindows.
		String os = System.getProperty("os.name");
		if (os != null) {
			os = os.toLowerCase();
		}

		osIsMacOsX = "mac os x".equals(os);
		osIsWindows = os != null && os.indexOf("windows") != -1;
		osIsWindowsXP = "windows xp".equals(os);
		osIsWindows2003 = "windows 2003".equals(os);
		osIsWindowsVista = "windows vista".equals(os);
		osIsLinux = os != null && os.indexOf("linux") != -1;
	}

	public static void main(String[] args) {
		Launcher launcher = new Launcher();
		launcher.launch(args);
		// force termination once the application has been started; -2 when it was not
		System.exit(launcher.error ? -2 : 0);
	}

	/**
	 * The argument count selects the source: none reads startup.oad, one names an .oad file, two
	 * give the name and URI list directly with commandPrompt left false, and any other count logs
	 * usage and sets error. The process started by exec is not waited on.
	 */
	protected void launch(String[] args) {
		try {

			for (String arg : args) {
				logger.info("Argument: {}", arg);
			}

			String appName = null;
			URI[] remoteOnlpArrayUri = null;
			boolean commandPrompt = false;

			// launch with startup.oad file in the folder as app.oad file
			if (args.length == 0) {
				Properties prop = loadOadFile("startup.oad");
				appName = prop.getProperty("name");
				// A missing commandPrompt key means false, which selects javaw on Windows.
				commandPrompt = Boolean.parseBoolean(prop.getProperty("commandPrompt", "false"));
				remoteOnlpArrayUri = getURIs(prop.getProperty("url"));
			} else if (args.length == 1) {
				// launch with the given .oad file
				Properties prop = loadOadFile(args[0]);
				appName = prop.getProperty("name");
				commandPrompt = Boolean.parseBoolean(prop.getProperty("commandPrompt", "false"));
				remoteOnlpArrayUri = getURIs(prop.getProperty("url"));
			} else if (args.length == 2) {
				appName = args[0];
				remoteOnlpArrayUri = getURIs(args[1]);
			} else {
				showUsage();
				error = true;
			}

			if (!error) {
				UpdateChecker updateChecker = new UpdateChecker(new CLIProgressListener(), appName,
						remoteOnlpArrayUri);
				updateChecker.checkUpdate();
				String[] cmdArray = composeCommand(updateChecker, commandPrompt);
				Runtime.getRuntime().exec(cmdArray);
			}
		} catch (Exception ex) {
			// Any failure is logged, and main then exits with status -2.
			logger.error("E_LAUNCHING_APP", ex);
			error = true;
		}

	}

	// splits a ';' separated list of URIs
	private URI[] getURIs(String urlString) throws URISyntaxException {
		// Tokens are split on ';' and empty tokens are skipped, so "a;;b" yields two URIs; a token
		// that does not parse throws URISyntaxException, which reaches launch.
		StringTokenizer st = new StringTokenizer(urlString, ";");
		URI[] uris = new URI[st.countTokens()];
		int i = 0;
		while (st.hasMoreElements()) {
			uris[i++] = new URI((String) st.nextElement());
		}
		return uris;
	}

	public static void showUsage() {
		logger.warn("W_THAT_IS_NOT_THE_WAY_TO_USE_IT");
	}

	/**
	 * Looks for the file in the parent of the location Launcher's code was loaded from. Failing
	 * that, when the working directory is a macOS .app bundle, it reads the file from
	 * Contents/Java/lib inside the bundle; otherwise it throws IOException.
	 */
	public static Properties loadOadFile(String fileName) throws IOException, URISyntaxException {
		Path path = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path properties = path.getParent().resolve(fileName);
		Properties prop = new Properties();

		if (properties.toFile().exists()) {
			try (InputStream in = Files.newInputStream(properties)) {
				prop.load(in);
			}
		} else {
			Path canonicalPath = Paths.get(new File(".").getCanonicalPath());
			if (!canonicalPath.toString().endsWith(".app")) {
				logger.error("E_DIDN'T_FOUND {}", fileName);
				throw new IOException("didn't find local .oad file : " + fileName);
			}
			Path macProperties = Paths.get(canonicalPath.toString() + "/Contents/Java/lib/" + fileName);
			try (InputStream in = Files.newInputStream(macProperties)) {
				prop.load(in);
			}
		}
		return prop;
	}

	/**
	 * The command is assembled as executable, optional -Xms/-Xmx, env arguments, -cp classpath,
	 * main class, then application arguments. Env arguments sit before the main class so the JVM,
	 * not the application, receives them.
	 */
	public static String[] composeCommand(UpdateChecker updateChecker, boolean commandPrompt) throws JAXBException, URISyntaxException {
		List<String> fullCommand = new ArrayList<String>();

		OnlpType currentOnlpFile = updateChecker.getCurrentOnlpFile();
		// Prefers the bin folder of the JVM for the current descriptor version, then a jvm/bin
		// beside the launcher, then whatever java is on the PATH.
		Path jvmPath = updateChecker.getVersionJvmPath(currentOnlpFile);
		Path execPath = jvmPath.resolve("bin");

		if (!Files.exists(execPath)) {
			// fall back to the jvm folder next to the launcher
			Path path = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			execPath = path.getParent().resolve("jvm/bin");
		}

		if (Files.exists(execPath)) {
			// javaw, which only Windows has, is used there unless a console was requested.
			execPath = execPath.resolve(commandPrompt || !osIsWindows ? "java" : "javaw");
			fullCommand.add(execPath.toString());
		} else {
			// rely on the java executable found in the PATH
			fullCommand.add(commandPrompt || !osIsWindows ? "java" : "javaw");
		}

		// Memory settings are optional, and each value is appended verbatim, so an xmx of 512m
		// becomes -Xmx512m.
		if (currentOnlpFile.getMemory() != null) {
			if (currentOnlpFile.getMemory().getXms() != null) {
				fullCommand.add("-Xms" + currentOnlpFile.getMemory().getXms());
			}
			if (currentOnlpFile.getMemory().getXmx() != null) {
				fullCommand.add("-Xmx" + currentOnlpFile.getMemory().getXmx());
			}
		}

		if (currentOnlpFile.getApplicationDesc().getEnvArgument() != null) {
			for (String envArg : currentOnlpFile.getApplicationDesc().getEnvArgument()) {
				fullCommand.add(envArg);
			}
		}

		fullCommand.add("-cp");
		fullCommand.add(composeClasspath(updateChecker));

		fullCommand.add(currentOnlpFile.getApplicationDesc().getMainClass());

		for (String arg : currentOnlpFile.getApplicationDesc().getArgument()) {
			fullCommand.add(arg);
		}

		return fullCommand.toArray(new String[0]);
	}

	/**
	 * Builds the classpath from the current descriptor's resources inside its version jar folder.
	 * A path ending in .tar.gz maps to the name without that suffix, so app-lib.tar.gz resolves to
	 * app-lib. Several main resources end up at the front in reverse order.
	 */
	protected static String composeClasspath(UpdateChecker updateChecker) throws JAXBException {
		List<String> cps = new ArrayList<String>();
		Path versionJarPath = updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile());
		List<ResourceType> resources = updateChecker.getCurrentOnlpFile().getResource();
		for (ResourceType resource : resources) {
			String fileName = updateChecker.extractFileName(resource.getPath());
			if (fileName.endsWith(".tar.gz")) {
				fileName = fileName.substring(0, fileName.lastIndexOf(".tar.gz"));
			}
			Path resourcePath = versionJarPath.resolve(fileName);
			// the main resource goes first in the classpath
			if (Boolean.TRUE.equals(resource.isMain()))
				cps.add(0, resourcePath.toString());
			else
				cps.add(resourcePath.toString());
		}
		StringBuilder sb = new StringBuilder();
		// Colon on Linux and macOS, semicolon elsewhere, matching each platform's classpath
		// separator.
		String classpathSeparator = (osIsLinux || osIsMacOsX ? ":" : ";");

		for (String line : cps) {
			sb.append(line);
			sb.append(classpathSeparator);
		}
		// Drops the trailing separator; with no resources the builder is empty and
		// deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
}

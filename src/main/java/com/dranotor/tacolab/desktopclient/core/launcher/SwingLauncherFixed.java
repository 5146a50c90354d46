/*
 * Starts a desktop application from a launcher. It reads the application name, splash image,
 * update URLs and console flag from an .oad properties file, or takes the name and URLs straight
 * from two arguments. It runs an UpdateChecker against those URLs and builds a java command line
 * from the checker's current ONLP descriptor. The classpath goes into the manifest of a temporary
 * jar. The child process is started with Runtime.exec, and the launcher then exits. Errors are
 * shown in a modal dialog before exiting with -2.
 */
package com.dranotor.tacolab.desktopclient.core.launcher;

import com.dranotor.utilwebstart.UpdateChecker;
import com.dranotor.utilwebstart.cli.Launcher;
import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;
import com.dranotor.utilwebstart.swing.SwingFrame;
import com.dranotor.utilwebstart.swing.SwingTools;

import com.seldavan.utilnative.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingLauncherFixed {

	private static final Logger logger = LoggerFactory.getLogger(SwingLauncherFixed.class);
	
    /**
     * OS flags are computed once from the lowercased os.name property; if the property is null,
     * every flag stays false.
     */
    private static final boolean osIsMacOsX;
    private static final boolean osIsWindows;
    private static final boolean osIsWindowsXP;
    private static final boolean osIsWindows2003;
    private static final boolean osIsWindowsVista;
    private static final boolean osIsLinux;

    static {
        String os = System.getProperty("os.name");
        if (os != null) {
            os = os.toLowerCase();
        }
        // The version-specific flags need an exact match, so "Windows 10" sets osIsWindows but not
        // XP, 2003 or Vista.
        osIsMacOsX = "mac os x".equals(os);
        osIsWindows = os != null && os.indexOf("windows") != -1;
        osIsWindowsXP = "windows xp".equals(os);
        osIsWindows2003 = "windows 2003".equals(os);
        osIsWindowsVista = "windows vista".equals(os);
        osIsLinux = os != null && os.indexOf("linux") != -1;
    }
    
    public static void main(String[] args) {

    	// Set on the static field before launch builds its UpdateChecker, so the checker sees four
    	// threads.
    	UpdateChecker.DEFAULT_NUM_THREADS = 4;
    	
        SwingLauncherFixed launcher = new SwingLauncherFixed();
        launcher.launch(args);
    }

    /**
     * The argument count picks the source of the settings. With none, startup.oad is read; with
     * one, the named .oad file is read; with two, the arguments give the name and the URL list,
     * and splash and commandPrompt keep their defaults. Any other count shows usage and launches
     * nothing.
     */
    protected void launch(String[] args) {
        try {
        	// The look and feel is set before the splash frame or any dialog is created; a failure
        	// here is only logged.
        	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception error) {
			logger.error(null, error);
        }

        String urlSplashImage = null;
        
        try {
			for (String arg : args) {
				logger.debug("Argument: {}", arg);
			}

            // --- Validate arguments
            boolean error = false;
            // Launcher and server properties
            String appName = null;
            URI[] remoteOnlpArrayUri = null;
            boolean commandPrompt = false;

            if (args.length == 0) {
				Properties prop = Launcher.loadOadFile("startup.oad");
            	appName = prop.getProperty("name");
            	urlSplashImage = prop.getProperty("splash");
            	String urlString = prop.getProperty("url");
            	commandPrompt = Boolean.parseBoolean(prop.getProperty("commandPrompt", "false"));
            	remoteOnlpArrayUri = getURIs(urlString);
            } else if (args.length == 1) {
				Properties prop = Launcher.loadOadFile(args[0]);
            	appName = prop.getProperty("name");
            	urlSplashImage = prop.getProperty("splash");
            	String urlString = prop.getProperty("url");
            	commandPrompt = Boolean.parseBoolean(prop.getProperty("commandPrompt", "false"));
            	remoteOnlpArrayUri = getURIs(urlString);
            } else if (args.length == 2) {
                appName = args[0];
                remoteOnlpArrayUri = getURIs(args[1]);
            } else {
            	Launcher.showUsage();
                error = true;
            }
            
            if (error == false) {
                // The splash falls back to "loading.gif" when the .oad file has no splash key, and
                // always in the two-argument form.
                UpdateChecker updateChecker = getUpdateChecker(appName, remoteOnlpArrayUri, urlSplashImage != null ? urlSplashImage : "loading.gif");

                // This must run before composeCommandFixed, which reads the current ONLP file and
                // the version paths from this same checker.
                updateChecker.checkUpdate();

                // --- Generate command
                String[] cmdArray = composeCommandFixed(updateChecker, commandPrompt);

				logger.info("isMacOS: " + osIsMacOsX);
				logger.info(
						"Executing app... Command={}",
						Arrays.asList(cmdArray)
								.stream()
								.collect(Collectors.joining(" "))
				);
                // Because the command is passed as an array, each element reaches the child as one
                // argument, with no shell splitting.
                Process process = Runtime.getRuntime().exec(cmdArray);

                // The check happens only at this moment: a child that has already exited counts as
                // a failed start, and invokeErrorFrame then ends the launcher with -2.
                if (!isAlive(process)) {
                    invokeErrorFrame("Couldn't create process");
                } else {
					logger.info("Process launched (*Theorical)");
                }
            }
			logger.info("Finished");
            // Reached both after a launch and after the usage message, so both exit with status 0.
            SwingTools.systemExit(0);
        } catch (Exception ex) {
        	logger.error("E_LAUNCHING_APP", ex);
            // Missing-file exceptions get their own message; both branches exit through
            // invokeErrorFrame.
            if (ex instanceof FileNotFoundException || ex instanceof NoSuchFileException) {
                invokeErrorFrame("File not found: " + ex.getMessage());
            } else {
                invokeErrorFrame("Error launching app: " + ex.getMessage());
            }
        }

    }


    private URI[] getURIs(String urlString) throws URISyntaxException {
        StringTokenizer st = new StringTokenizer(urlString, ";");
        URI[] uris = new URI[st.countTokens()];
        for (int i = 0; st.hasMoreElements(); i++) {
            uris[i] = new URI((String) st.nextElement());
        }
        return uris;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so that
     * exception is read as "alive".
     */
    public boolean isAlive(Process process) {
        try {
            process.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
        	logger.trace("E_CHEKING_ALIVE", e);
        	return true;
        }
    }


    /**
     * The dialog is modal, so the exit happens only after the user dismisses it.
     */
    void invokeErrorFrame(String message) {
        JOptionPane.showMessageDialog(null, message, "Error found", JOptionPane.ERROR_MESSAGE);
        SwingTools.systemExit(-2);
    }

    /**
     * The SwingFrame created from the name and splash is handed to the checker, which uses it as
     * its window while checking.
     */
    protected UpdateChecker getUpdateChecker(String appName, URI[] remoteOnlpUri, String urlSplashImage ) throws IOException {
        SwingFrame swingFrame = new SwingFrame(appName, urlSplashImage);
        return new UpdateChecker(swingFrame, appName, remoteOnlpUri);
    }

    /**
     * Builds the command in a fixed order: executable, memory flags, extra JVM arguments,
     * -classpath, the macOS dock icon, main class, then application arguments. Every JVM option
     * must come before the main class, because java treats everything after it as application
     * arguments.
     */
    private String[] composeCommandFixed(UpdateChecker updateChecker, boolean commandPrompt)
			throws URISyntaxException, JAXBException {

        List<String> fullCommand = new ArrayList<>();
        OnlpType currentOnlpFile = updateChecker.getCurrentOnlpFile();

        // Add JVM executable
        Path jvmPath = updateChecker.getVersionJvmPath(currentOnlpFile);

		// If the version JVM has no bin folder, a jvm/bin next to the launcher jar is tried; if
		// neither exists, a bare "java" ("javaw" on Windows) is left to the system path.
		Path execPath = jvmPath.resolve("bin");
		if (Files.exists(execPath) == false) {
			Path path =
					Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			execPath = path.getParent().resolve("jvm/bin");
		}

		if (Files.exists(execPath)) {
			// On Windows, javaw is chosen to start without a console unless commandPrompt is set;
			// other systems always use java.
			execPath = execPath.resolve(commandPrompt || !osIsWindows ? "java" : "javaw");
			fullCommand.add(execPath.toString());
		} else {
			fullCommand.add(commandPrompt || !osIsWindows ? "java" : "javaw");
		}

        // --- Add JVM options
        // Add memory
        if (currentOnlpFile.getMemory() != null) {
            if (currentOnlpFile.getMemory().getXms() != null) {
                // For example, an Xms value of "256m" becomes "-Xms256m".
                fullCommand.add("-Xms" + currentOnlpFile.getMemory().getXms());
            }

            if (currentOnlpFile.getMemory().getXmx() != null) {
                fullCommand.add("-Xmx" + currentOnlpFile.getMemory().getXmx());
            }
        }

        // Add other flags
        if (currentOnlpFile.getApplicationDesc().getEnvArgument() != null) {
            for (String envArg : currentOnlpFile.getApplicationDesc().getEnvArgument()) {
                fullCommand.add(envArg);
            }
        }


        // --- Classpath
        // Create jar file to hold the classpath in its manifest.
        
		try {
			// The jar is created in the parent of the version directory. Manifest Class-Path
			// entries resolve relative to the jar's own location, so an entry like "v2/core.jar"
			// points into the version directory. This keeps the command line short however many
			// jars there are.
			File targetJarFile = File.createTempFile(
					"classpath",
					".jar",
					updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile()).getParent().toFile());

			JarTools.createJarWithClassPath(targetJarFile, composeClasspathForManifest(updateChecker));

			// The adjusted form, quoted on Windows, is used only when the temp jar path contains a
			// space; otherwise the raw path is passed.
			String jarFilePath = targetJarFile.getAbsolutePath();
			if (osIsMacOsX) {
				jarFilePath = jarFilePath.replaceAll(" ", "\\ ");
			} else if (osIsWindows) {
				jarFilePath = "\"" + jarFilePath + "\"";
			}

			fullCommand.add("-classpath");
			fullCommand.add(
					targetJarFile.toString().contains(" ") ? jarFilePath : targetJarFile.toString());

		} catch (Exception err) {
			// The RuntimeException is caught by launch's generic handler and shown as "Error
			// launching app".
			throw new RuntimeException("E_BUILDING_CLASSPATH_FILE", err);
		}
		
        // MacOS: set the dock icon
		if (osIsMacOsX) {
			// A missing icon is only logged, and the command is still built without the dock flag.
			try {
				String iconPath = getIconPath();
				fullCommand.add("-Xdock:icon=" + iconPath);
			} catch (Exception e) {
				logger.error("didn't find local .icns file", e);
			}
		}

        // Add main class
        fullCommand.add(currentOnlpFile.getApplicationDesc().getMainClass());

        // Add main class parameters
        for (String arg : currentOnlpFile.getApplicationDesc().getArgument()) {
            fullCommand.add(arg);
        }

        return fullCommand.toArray(new String[]{});
    }

	@SuppressWarnings("unused")
	private File createTempClassPathFile(String classpathContent, UpdateChecker updateChecker) {
		try {
			File f = null;
			if (Platform.getPlatform().isMacOS()) {
				f = File.createTempFile("classpath", ".txt", updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile()).getParent().toFile());
			} else {
				f = File.createTempFile("classpath", ".txt");
			}

			try (FileWriter fw = new FileWriter(f)) {
				fw.write("-classpath ");
				fw.write(classpathContent);
				fw.flush();
				return f;
			}
		} catch (IOException err) {
			throw new RuntimeException("E_COMPOSING_CLASSPATH", err);
		}
	}

	/**
	 * Builds relative entries of the form "<version dir name><separator><resource file>". For
	 * example, a version path ending in "v2" and a main resource "core.tar.gz" give "v2/core" (or
	 * "v2\core" on Windows) at index 0. The ".tar.gz" suffix is stripped so the entry names the
	 * unpacked resource. Main resources are inserted at the front, so if there are several, the
	 * last one processed comes first.
	 */
	private List<String> getClassPathEntries(UpdateChecker updateChecker) {
        List<String> cps = new ArrayList<>();

        Path versionJarPath = updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile());
        String parentDirJars = versionJarPath.getFileName().toString();

        List<ResourceType> resources = updateChecker.getCurrentOnlpFile().getResource();
        for (ResourceType resource : resources) {
            String fileName = updateChecker.extractFileName(resource.getPath());
            if (fileName.endsWith(".tar.gz")) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".tar.gz"));
            }
            if (Boolean.TRUE.equals(resource.isMain())) {
                cps.add(0, parentDirJars + File.separator + fileName);
            } else {
                cps.add(parentDirJars + File.separator + fileName);
            }
        }

        return cps;
	}

	/**
	 * Generate classpath
	 */
	protected String composeClasspathFixed(UpdateChecker updateChecker) throws JAXBException {
		List<String> cps = getClassPathEntries(updateChecker);

		StringBuilder sb = new StringBuilder();

		// Entries containing a space are wrapped in quotes.
		String classpathSeparator = (osIsLinux || osIsMacOsX) ? ":" : ";";
		for (String line : cps) {
			sb.append(line.contains(" ") ? "\"" + line + "\"" : line);
			sb.append(classpathSeparator);
		}
		// Removes the trailing separator; an empty resource list makes this deleteCharAt(-1),
		// which throws StringIndexOutOfBoundsException.
		sb.deleteCharAt(sb.length() -1);

		return sb.toString();
	}

	/**
	 * Generate classpath for the jar manifest
	 */
	protected String composeClasspathForManifest(UpdateChecker updateChecker) throws JAXBException {
		List<String> cps = getClassPathEntries(updateChecker);

		StringBuilder sb = new StringBuilder();

		// The manifest Class-Path attribute is space-separated, so spaces inside entries are
		// encoded instead, e.g. "my libs/a.jar" becomes "my%20libs/a.jar".
		String classpathSeparator = " ";
		for (String line : cps) {
			sb.append(line.replace(" ", "%20"));
			sb.append(classpathSeparator);
		}
		sb.deleteCharAt(sb.length() -1);

		return sb.toString();
	}
	
	/**
	 * Looks first in the directory two levels above the launcher jar's location. If the icon is
	 * not there, it looks inside the first entry in the working directory whose name starts with
	 * the given prefix, under Contents/Resources. If neither exists, it throws IOException, which
	 * composeCommandFixed catches and logs.
	 */
	private String getIconPath() throws URISyntaxException, IOException {
		// check if the jar is in the Resources of the .app application 

		Path path = Paths
				.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());

		Path resourcesPath = path.getParent().getParent();
		Path iconPath = resourcesPath.resolve("tacholab.icns");
		
		if (Files.exists(iconPath)) {
			return formatPathString(iconPath);
		}

		// check if there is an .app file in the application root dir
		Path canonicalPath = Paths.get(new File(".").getCanonicalPath());
		File[] matches = findMatchesInDir(canonicalPath.toFile(), "FichaByTacholab");

		if (matches != null && matches.length > 0) {
			// listFiles gives no guaranteed order, so with several matches, which one "first"
			// means depends on the file system.
			String appName = matches[0].getName();

			iconPath = canonicalPath.resolve(Paths.get(appName, "Contents/Resources/tacholab.icns"));
			if (Files.exists(iconPath)) {
				return formatPathString(iconPath);
			}
		}

		logger.error("E_DIDN'T_FOUND_ICON");
		throw new IOException();
	}

	private File[] findMatchesInDir(File dir, String fileName) {
		// listFiles returns null when dir is not a readable directory; the caller checks for null
		// before using the result.
		return dir.listFiles((dir1, name) -> name.startsWith(fileName));
	}

	private String formatPathString(Path path) {
		String pathString = path.toString();
		return pathString.replaceAll(" ", "\\ ");
	}
}

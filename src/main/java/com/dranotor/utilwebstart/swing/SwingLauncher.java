/*
 * Starts a desktop application after an update check: it reads the app name, one or more
 * ';'-separated URIs and an optional splash image from arguments or a properties file, shows a
 * SwingFrame as progress listener while UpdateChecker works, then runs the command built by
 * Launcher.composeCommand as a child process. The child's stdout and stderr are copied into the
 * log on two threads, the splash is disposed, and the launcher waits for both streams to close
 * before exiting with 0. Any exception after the look-and-feel step ends in an error dialog and
 * exit status -2.
 */
package com.dranotor.utilwebstart.swing;

import com.dranotor.utilwebstart.UpdateChecker;
import com.dranotor.utilwebstart.cli.Launcher;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.NoSuchFileException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application launcher with GUI.
 * Check for new versions and download them using WebStart (JNLP) spec
 *
 * If I/O errors occur it shows an error msg.
 *
 */
public class SwingLauncher {
	private static final Logger logger = LoggerFactory.getLogger(SwingLauncher.class);
	
	public static void main(String[] args) {
		SwingLauncher launcher = new SwingLauncher();
		launcher.launch(args);
	}

	/**
	 * Start application
	 * @param args oad file path, or name and url
	 */
	protected void launch(String[] args) {
		
		try {
			// Failure to apply the native look and feel is only logged; the launcher continues
			// with the default one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception error) {
			logger.error(null, error);
		}
		String urlSplashImage = null;
		try {
			for (String arg : args) {
				logger.debug("Argument: {}", arg);
			}
			boolean error = false;
			String appName = null;
			URI[] remoteOnlpArrayUri = null;
			boolean commandPrompt = false;
			
			// Checking arguments
			if (args.length == 0) {
				// No arguments: settings come from startup.oad, using keys name, splash and url,
				// plus commandPrompt, which defaults to false.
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
				// Name and URL list given directly: no splash is set, so the default image is
				// used, and commandPrompt stays false.
				remoteOnlpArrayUri = getURIs(args[1]);
			} else {
				Launcher.showUsage();
				// Too many arguments: usage is shown, and the launcher still exits with status 0
				// below.
				error = true;
			}			
			// Only for valid arguments: the splash URL defaults to loading.gif, and
			// getUpdateChecker shows the frame before checkUpdate reports progress to it.
			if (!error) {
				//Checking updates and execute app
				UpdateChecker updateChecker = getUpdateChecker(appName, remoteOnlpArrayUri, urlSplashImage != null ? urlSplashImage : "loading.gif");
				updateChecker.checkUpdate();

				//Launch desktop application and exit
				final String[] cmdArray = Launcher.composeCommand(updateChecker, commandPrompt);
				logger.info("Executing app... Command={} {} {} {} {} {} {} {} {} {} {}", cmdArray);
				final Process process = Runtime.getRuntime().exec(cmdArray);
				// Checked right after exec: a child that has already exited is reported as a
				// failure, and invokeErrorFrame ends the JVM with -2.
				if (! isAlive(process)) {
					invokeErrorFrame("Couldn't create process");
				}
				
	            // Each stream is drained on its own thread so the child does not stall on a full
	            // output pipe. Each chunk of up to 1024 bytes is decoded with the platform charset
	            // and logged, and read returning -1 at end of stream ends the loop.
	            Thread readOutput = new Thread("read output") {
	            	public void run() {
	                    try {
	                        byte buffer[] = new byte[1024];
	                        int read = 0;
	                        while ( (read=process.getInputStream().read(buffer)) >= 0) {
	                        	logger.info(new String(buffer, 0, read));
	                        }
	                    } catch (Exception e) {
	                    	logger.error(null, e);
	                    }
	                }
	            };
	            readOutput.start();
	            
	            // Same loop for stderr, also logged at info level.
	            Thread readErr = new Thread("read err") {
	            	public void run() {
	                    try {
	                        byte buffer[] = new byte[1024];
	                        int read = 0;
	                        while ((read=process.getErrorStream().read(buffer)) >= 0) {
	                        	logger.info(new String(buffer, 0, read));
	                        }
	                    } catch (Exception e) {
	                    	logger.error(null, e);
	                    }
	                }
	            };
	            readErr.start();

	            // The splash goes, and the launcher stays to log the output until the application ends.
	            for (Window window : Window.getWindows()) window.dispose();
	            // Joining keeps the launcher JVM alive until the child closes both streams,
	            // normally when it ends.
	            readOutput.join();
	            readErr.join();
			} 
			logger.info("Finished");
			SwingTools.systemExit(0);
		} catch (Exception ex) {
	 		logger.error("E_LAUNCHING_APP", ex);
	 		// Missing files surface as FileNotFoundException or NoSuchFileException and get their
	 		// own message; everything else gets the generic one.
	 		if ((ex instanceof FileNotFoundException) || (ex instanceof NoSuchFileException)) {
	 			invokeErrorFrame("File not found: " + ex.getMessage());
	 		} else {
	 			invokeErrorFrame("Error launching app: " + ex.getMessage());
	 		}
	 	}
	}

	/**
	 * Splits on ';' and parses each piece as a URI. StringTokenizer skips empty pieces, so "a;;b"
	 * gives two URIs and an empty string gives an empty array. A malformed piece throws
	 * URISyntaxException to launch.
	 */
	private URI[] getURIs(String urlString) throws URISyntaxException {
		StringTokenizer st = new StringTokenizer(urlString, ";");
		final URI[] uris = new URI[st.countTokens()];
		int i = 0;
		while (st.hasMoreElements()) {
			uris[i++] = new URI((String) st.nextElement());
		}
		return uris;
	}
	
	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, which is
	 * read as alive; a returned exit code means it has ended.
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
	 * The dialog is modal and blocks until dismissed, then the JVM exits with -2, so callers never
	 * continue past this call.
	 */
	void invokeErrorFrame(String message) {
		JOptionPane.showMessageDialog(null, message, 
		    "Error found", JOptionPane.ERROR_MESSAGE );
		SwingTools.systemExit(-2);
	}
	
	/**
	 * Creating the SwingFrame here displays the splash. The frame is passed as the progress
	 * listener, and subclasses can override this method to supply another checker.
	 */
	protected UpdateChecker getUpdateChecker(String appName, URI[] remoteOnlpUri, String urlSplashImage) throws IOException {
		SwingFrame swingFrame = new SwingFrame(appName, urlSplashImage);
		return new UpdateChecker(swingFrame, appName, remoteOnlpUri);
	}
}

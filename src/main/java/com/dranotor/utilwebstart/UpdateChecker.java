/*
 * Coordinates an application update against a remote descriptor. The constructor probes the
 * candidate descriptor URIs in parallel and keeps one that answered HTTP 200. checkUpdate compares
 * the saved local descriptor's version with the remote one. When they differ, doUpdate runs a
 * runtime task and one task per resource on a thread pool. Only after every task succeeds does it
 * save the remote descriptor locally and delete the previous version folder. Version folders live
 * under the platform application data path as ".<app>/onlp/ver<version>".
 */
package com.dranotor.utilwebstart;

import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;
import com.dranotor.utilwebstart.tools.DeleteFileVisitor;
import com.seldavan.utilnative.Platform;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker  {

	/**
	 * Thread pool size used by doUpdate.
	 */
	public static int DEFAULT_NUM_THREADS = 15;
	/**
	 * Parse retries for the remote descriptor after the first failure.
	 */
	public static int NUMBER_TRIES_ONLP = 5;

	private static final Logger logger = LoggerFactory.getLogger(UpdateChecker.class);

	protected final String appName;
	protected final URI remoteOnlpUri;
	protected final URI[] remoteOnlpArrayUri;
	protected int nThreads = DEFAULT_NUM_THREADS;
	/**
	 * Decremented across calls to getRemoteOnlpFile and never reset, so the retry budget is shared
	 * for the instance's lifetime.
	 */
	protected int numberTries = NUMBER_TRIES_ONLP;

	protected IProgressListener progressListener;

	private static Path getBasePath(String appName) {
		return Platform.getPlatform().getApplicationDataPath().resolve("." + appName).resolve("onlp");
	}

	/**
	 * A null descriptor gives null, which deleteFolder treats as nothing to delete.
	 */
	public static Path getVersionBasePath(String appName, OnlpType onlp) {
		if (onlp == null) {
			return null;
		}
		return getBasePath(appName).resolve("ver" + onlp.getVersion());
	}

	/**
	 * Blocks in getURIConnected until a host answers or the wait ends, throwing IOException if
	 * none is found.
	 */
	public UpdateChecker(final IProgressListener progressListener, String appName, URI[] remoteOnlpArrayUri) throws IOException {
		this.appName = appName;
		this.remoteOnlpArrayUri = remoteOnlpArrayUri;
		this.remoteOnlpUri = getURIConnected();
		this.progressListener = progressListener;
	}

	/**
	 * Starts one thread per URI; a thread that gets HTTP 200 fills its slot and notifies. The
	 * caller holds the monitor while starting them, so no notify can run before wait releases it.
	 * After the wake-up, the array is scanned in input order, so among hosts that have answered,
	 * the earliest listed wins, not the fastest.
	 */
	private URI getURIConnected () throws IOException {

		logger.debug("Remote ONLP array length: "+ remoteOnlpArrayUri.length);

		final Object semaphore = new Object();
		// Each row holds a success flag and the URI for that index.
		final Object[][] responses = new Object[remoteOnlpArrayUri.length][2];

		synchronized (semaphore) {
			int i = 0;
			for (final URI uri:remoteOnlpArrayUri) {
				final int j = i++;

				new Thread("Check thread " + uri.toString()) {
					@Override
					public void run() {
						try {
							logger.debug("Remote ONLP URI: " + uri);
							URL url = uri.toURL();
							logger.trace("Remote ONLP URL: " + url);
							HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
							logger.trace("Remote ONLP URL conn: " + urlConn);
							urlConn.connect();
							logger.trace("Remote ONLP after connect");
							int responseCode = urlConn.getResponseCode();
							logger.debug("Remote ONLP response: " + responseCode );
							if(HttpURLConnection.HTTP_OK == responseCode) {
								logger.debug("Remote HTTP OK");
								responses[j][0] = Boolean.TRUE;
								responses[j][1] = uri;
								synchronized (semaphore) {
									semaphore.notify();
								}
							}
						} catch (IOException error) {
							logger.warn("Error HTTP connection to: " + uri.toString(), error);
						}
					}
				}.start();
			}

			try {
				// Returns on the first notify or after 2000 ms, whichever comes first.
				semaphore.wait(2000L);
			} catch (InterruptedException error) {
				throw new IOException("No host found", error); 
			}

			for (Object[] response:responses) {
				if (Boolean.TRUE.equals(response[0])) {
					return (URI)response[1];
				}
			}

		}

		throw new IOException("No host found");
	}

	public Path getVersionJarPath(OnlpType onlp) {
		return getVersionBasePath(appName, onlp).resolve("jars");
	}

	public boolean checkUpdate() throws JAXBException, IOException, ZipException {
		logger.info("Checking for new version.");

		OnlpType currentOnlpFile = getCurrentOnlpFile();
		OnlpType remoteOnlpFile = getRemoteOnlpFile();

		// A missing local descriptor or local version always counts as a new version.
		if(currentOnlpFile != null && currentOnlpFile.getVersion() != null && currentOnlpFile.getVersion().equals(remoteOnlpFile.getVersion())) {
			logger.info("There is not a new version available.");
			return false;
		} else {
			logger.info("There is a new version available -> {}", remoteOnlpFile.getVersion());
			doUpdate(currentOnlpFile, remoteOnlpFile);
			return true;
		}
	}

	/**
	 * Retries by recursion; with the default budget of 5, up to six attempts are made.
	 */
	protected OnlpType getRemoteOnlpFile() throws JAXBException, IOException {
		logger.info("Getting version specifications to {}", remoteOnlpUri);
		try {
			return JAXB.unmarshal(remoteOnlpUri, OnlpType.class);
		} catch (Exception e) {
			if (numberTries == 0) {
				throw e;
			} else {
				logger.info("Trying to get version specifications again");
				numberTries--;
				return getRemoteOnlpFile();
			}
		}
	}

	/**
	 * Returns null when no descriptor is saved or it cannot be read, which makes checkUpdate treat
	 * an update as needed.
	 */
	public OnlpType getCurrentOnlpFile() {
		try {
			Path currentOnlpFile = getBasePath(appName).resolve("onlp.xml");
			if (!Files.exists(currentOnlpFile)) {
				return null;
			}
			return JAXB.unmarshal(currentOnlpFile.toFile(), OnlpType.class);
		} catch (Exception ex) {
			logger.warn(null, ex);
		}
		return null;
	}

	protected void doUpdate(OnlpType localOnlpFile, OnlpType remoteOnlpFile) throws IOException, JAXBException, ZipException {
		logger.info("Downloading version files.");

		// Creates the version folder without clearing it.
		prepareVersionPath(remoteOnlpFile);
		Path versionJarPath = getVersionJarPath(remoteOnlpFile);
		Files.createDirectories(versionJarPath);

		ExecutorService executor = Executors.newFixedThreadPool(nThreads);

		List<Future<Void>> futures = new ArrayList<>();
		futures.add(executor.submit(new JvmUpdateTask(progressListener, appName, localOnlpFile, remoteOnlpFile, remoteOnlpUri)));
		for (ResourceType resource : remoteOnlpFile.getResource()) {
			// Pending work uses the same weights the tasks later report as completed.
			if (resource.getSize() != null) {
				progressListener.addPendingWork(resource.getSize().longValue());
			} else {
				progressListener.addPendingWork(1L);
			}
			futures.add(executor.submit(new ResourceUpdateTask(progressListener, versionJarPath, resource, localOnlpFile, this, remoteOnlpUri)));
		}
		// Queued tasks still run after shutdown; the loop below waits for each of them.
		executor.shutdown();

		boolean hasError = false;
		// Every future is awaited even after a failure, so no task is still writing when the error
		// is raised.
		for (Future<Void> f : futures) {
			try {
				f.get();
			} catch (Exception error) {
				logger.error(null, error);
				hasError = true;
			}
		}

		// On error the saved descriptor is left unchanged, so the next check repeats the whole
		// update.
		if (hasError) {
			throw new IOException("Error retrieving libraries, please try again later");
		}

		Path onlpPath = getBasePath(appName).resolve("onlp.xml");
		Files.deleteIfExists(onlpPath);
		// Saving the descriptor marks the new version as current. The previous version folder is
		// then deleted without failing on errors; a null local descriptor deletes nothing.
		JAXB.marshal(remoteOnlpFile, onlpPath.toFile());
		//Delete old local version files
		deleteFolder(getVersionBasePath(appName, localOnlpFile), false);
	}

	protected void prepareVersionPath(OnlpType onlp) throws IOException {
		Path versionPath = getVersionBasePath(appName, onlp);
		logger.info("Deleting recursivey {}", versionPath);
		Files.createDirectories(versionPath);
	}

	protected void deleteFolder(Path path, boolean failOnError) throws IOException {
		if (path != null && Files.exists(path)) {
			Files.walkFileTree(path, new DeleteFileVisitor(failOnError));
		}
	}

	/**
	 * Empty hooks with no effect in this class.
	 */
	public synchronized void OnMaximumProgress(int add) {}
	public synchronized void OnProgress(int add) {}

	/**
	 * Returns the text after the last "/", or the whole path when it has none; for example
	 * "lib/a.jar" gives "a.jar".
	 */
	public String extractFileName(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	public Path getVersionJvmPath(OnlpType onlp) {
		return JvmUpdateTask.getVersionJvmPath(appName, onlp);
	}
}

/*
 * Downloads remote resources to local paths, unpacks pack200 archives when asked, and checks the
 * result before reporting progress. downloadResource drives each attempt. It builds the URL with
 * composeDownloadUrl and streams the bytes into a ".tmp" sibling with downloadResourceInternal. It
 * then unpacks the temp file or moves it onto the target, and checks that the target opens as a
 * jar or zip. An attempt that fails is repeated up to three times, and the temp file is removed
 * after every attempt. checkHash is a separate MD5 comparison that downloadResource does not call.
 */
package com.dranotor.utilwebstart;

import com.dranotor.utilwebstart.exceptions.InvalidHashException;
import com.dranotor.utilwebstart.exceptions.InvalidResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractUpdateTask {

	private static final Logger logger = LoggerFactory.getLogger(AbstractUpdateTask.class);

	/**
	 * Total attempts per downloadResource call, counting the first one.
	 */
	private static final int DOWNLOAD_RETRIES = 3;

	/**
	 * Shared with subclasses, which report completed work through it; each validated download adds
	 * the resource size, or 1 when the size is unknown.
	 */
	protected final IProgressListener progressListener;
	/**
	 * Base URI that relative resource paths are resolved against.
	 */
	private final URI remoteOnlpUri;

	public AbstractUpdateTask(IProgressListener progressListener, URI remoteOnlpUri) {
		this.remoteOnlpUri = remoteOnlpUri;
		this.progressListener = progressListener;
	}

	/**
	 * Absolute http/https paths are used as given. Otherwise everything from the last ".jar" on is
	 * replaced by an optional "__V"+version, then ".jar", then ".pack.gz" when pack200 is set; for
	 * example "lib/a.jar" with version "2" and pack200 becomes "lib/a__V2.jar.pack.gz". Paths
	 * without ".jar" are resolved unchanged.
	 */
	protected URL composeDownloadUrl(String path, String version, boolean pack200) throws MalformedURLException {
		if (path.startsWith("http:") || path.startsWith("https:")) {
			return new URL(path);
		} else {
			int idx = path.lastIndexOf(".jar");
			StringBuilder sb = new StringBuilder();
			if (idx >= 0) {
				sb.append(path.substring(0, idx));
				if (version != null) {
					sb.append("__V");
					sb.append(version);
				}
				sb.append(".jar");
				if (pack200) sb.append(".pack.gz");
			} else {
				sb.append(path);
			}
			return remoteOnlpUri.resolve(sb.toString()).toURL();
		}
	}

	protected void downloadResource(String path, String version, boolean pack200, Path target, Long size) throws IOException {
		int retries = DOWNLOAD_RETRIES;
		while (retries > 0) {
			try {
				// The temp file sits beside the target, so the plain-download move stays inside
				// one directory.
				Path tmpPath = target.getParent().resolve(target.getFileName() + ".tmp");
				// Clears leftovers from an earlier failed attempt so a stale target cannot pass
				// checkResource.
				deletePaths(target, tmpPath);
				try {
					downloadResourceInternal(path, version, pack200, tmpPath);
					unpack(pack200, tmpPath, target);
					checkResource(target);
				} finally {
					// Runs whether or not unpacking succeeded; on the pack200 path unpack200 has
					// already removed the file.
					Files.deleteIfExists(tmpPath);
				}
				// Progress is reported only after validation, so a retried resource is never
				// counted twice.
				if (size != null) {
					progressListener.addCompletedWork(size.longValue());
				} else {
					progressListener.addCompletedWork(1L);
				}
				return;
			} catch (InvalidResourceException|IOException err) {
				retries--;
				// With three attempts, the logged remaining counts are 2, 1 and 0.
				logger.warn("Retrying {} download of {}", retries, target, err);
			}
		}
		logger.error("Max retries {} in file {}", DOWNLOAD_RETRIES, target);
		throw new IOException("Error downloading file " + target);
	}

	private void deletePaths(Path target, Path tmpPath) throws IOException {
		if (Files.exists(target)) {
			Files.delete(target);
		}
		if (Files.exists(tmpPath)) {
			Files.delete(tmpPath);
		}
	}

	/**
	 * Plain downloads replace the target by moving the temp file onto it.
	 */
	private void unpack(boolean pack200, Path tmpPath, Path target) throws IOException {
		if (pack200) {
			unpack200(tmpPath, target);
		} else {
			Files.move(tmpPath, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Streams the body in 1 MiB chunks. The response code is checked after the output file is
	 * opened, so a non-200 reply leaves an empty temp file, which the caller's finally removes.
	 */
	protected void downloadResourceInternal(String path, String version, boolean pack200, Path tmpPath) throws IOException {
		URL url = composeDownloadUrl(path, version, pack200);

		logger.info("downloading {} to {}", url, tmpPath);

		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try (InputStream in = connection.getInputStream()) {
			try (OutputStream out = Files.newOutputStream(tmpPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Server response with error code: " + connection.getResponseCode());
				}
				byte[] buffer = new byte[1024*1024];
				int bytesRead = -1;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
				out.flush();
			}
		}
	}

	/**
	 * Zero-length files are rejected. Names ending ".jar" or ".zip" must also open as archives.
	 * Every failure becomes InvalidResourceException, which downloadResource retries.
	 */
	protected void checkResource(Path target) throws InvalidResourceException {
		try {
			if (Files.size(target) == 0) {
				throw new InvalidResourceException("Resource size is 0 bytes");
			}
		} catch (IOException err) {
			throw new InvalidResourceException(err);
		}

		if (target.toString().endsWith(".jar")) {
			try (JarFile file = new JarFile(target.toFile())) {
				// make sure we can open jar file, invalid resource otherwise
			} catch (IOException err) {
				throw new InvalidResourceException(err);
			}
		} else if (target.toString().endsWith(".zip")) {
			try (ZipFile file = new ZipFile(target.toFile())) {
				// make sure we can open zip file, invalid resource otherwise
			} catch (IOException err) {
				throw new InvalidResourceException(err);
			}
		}
	}
	
	/**
	 * A null or empty expected hash skips the check. The file is digested in 1 KB reads.
	 */
	protected void checkHash(Path target, String hash) throws NoSuchAlgorithmException, IOException, InvalidHashException {
		if (hash == null || hash.isEmpty()) {
			return;
		}
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream fis = Files.newInputStream(target, StandardOpenOption.READ)) {
			byte[] byteArray = new byte[1024];
			int bytesCount = 0; 
			while ((bytesCount = fis.read(byteArray)) != -1) {
				digest.update(byteArray, 0, bytesCount);
			};
		}

		byte[] bytes = digest.digest();

		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits: adding 0x100 forces a leading digit that
		// substring(1) drops, e.g. 0x0a gives "10a" then "0a". The expected hash must be lowercase
		// hex to match.
		for(int i=0; i< bytes.length ;i++) {
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		String computedHash = sb.toString();
		if (!computedHash.equals(hash)) {
			throw new InvalidHashException(computedHash + " vs " + hash);
		}
	}

	/**
	 * For example "dir/a.jar" becomes "dir/a.jar.pack.gz". A path without a parent makes resolve
	 * throw NullPointerException.
	 */
	protected Path convertToPack200Path(Path path) {
		Path parent = path.getParent();
		return parent.resolve(path.getFileName() + ".pack.gz");
	}

	/*
	 * Unpacks a pack. 
	 * */
	protected void unpack200(Path pack200File, Path targetPath) throws IOException {
		// The unpacked jar is written straight to the target. isGZipped returns true for every
		// path, so the input is always read through GZIPInputStream.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(targetPath))) {
			try (InputStream in = Files.newInputStream(pack200File)) {
				//java unpack200 API
				Pack200.Unpacker unpacker =  Pack200.newUnpacker();
				InputStream is = in;
				if (isGZipped(pack200File)) {
					is = new GZIPInputStream(in);
				}
				unpacker.unpack(is, out);
			}
		}

		//delete the pack200 file, we no longer need this
		Files.deleteIfExists(pack200File);
	}
	
	private boolean isGZipped(Path pack200File) {
		return true;
	}
}

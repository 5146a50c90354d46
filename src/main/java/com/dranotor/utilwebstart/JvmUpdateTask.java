/*
 * Installs the Java runtime for a new application version as a task on the update executor. When
 * the remote descriptor names a runtime whose version differs from the local one, it downloads a
 * zip into the version's jvm folder, extracts it and deletes the zip. When the versions match, it
 * copies the existing runtime folder into the new version's location.
 */
package com.dranotor.utilwebstart;

import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.tools.CopyFileVisitor;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class JvmUpdateTask extends AbstractUpdateTask implements Callable<Void> {

	private final String appName;
	private final OnlpType localOnlpFile;
	private final OnlpType remoteOnlpFile;

	public JvmUpdateTask(IProgressListener progressListener, String appName, OnlpType localOnlpFile, OnlpType remoteOnlpFile, URI remoteOnlpUri) {
		super(progressListener, remoteOnlpUri);
		this.appName = appName;
		this.localOnlpFile = localOnlpFile;
		this.remoteOnlpFile = remoteOnlpFile;
	}

	@Override
	public Void call() throws IOException, ZipException {
		doUpdateJvm(localOnlpFile, remoteOnlpFile);
		return null;
	}

	protected void doUpdateJvm(OnlpType localOnlpFile, OnlpType remoteOnlpFile) throws IOException, ZipException {
		// No remote runtime entry means nothing is installed, even if one exists locally.
		if (remoteOnlpFile.getJava() == null) return;
		
		// A missing local descriptor, runtime or runtime version counts as a change and forces a
		// download.
		if(localOnlpFile == null || localOnlpFile.getJava() == null || localOnlpFile.getJava().getVersion() == null || !localOnlpFile.getJava().getVersion().equals(remoteOnlpFile.getJava().getVersion()))
		{
			Path jvmPath = getVersionJvmPath(appName, remoteOnlpFile);
			Path jvmZipFile = jvmPath.resolve("jvm.zip");
			Files.createDirectories(jvmPath);
			// No version and no pack200 are passed, so the path is fetched as given unless it
			// contains ".jar".
			downloadResource(remoteOnlpFile.getJava().getPath(), null, false, jvmZipFile, remoteOnlpFile.getJava().getSize());

			ZipFile zipFile = new ZipFile(jvmZipFile.toFile());
			// The archive is extracted in place, then deleted so only the runtime files remain.
			zipFile.extractAll(jvmPath.toString());
			Files.deleteIfExists(jvmZipFile); 
		} else {
			// A same-version runtime is copied from the previous version folder instead of being
			// downloaded.
			copyFolder(getVersionJvmPath(appName, localOnlpFile), getVersionJvmPath(appName, remoteOnlpFile));
		}
	}
	
	public static Path getVersionJvmPath(String appName, OnlpType onlp) {
		return UpdateChecker.getVersionBasePath(appName, onlp).resolve("jvm");
	}
	
	protected void copyFolder(Path sourcePath, Path targetPath) throws IOException {
				Files.walkFileTree(sourcePath, new CopyFileVisitor(targetPath));
	}
}

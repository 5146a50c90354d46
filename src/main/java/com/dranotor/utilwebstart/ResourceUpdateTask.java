/*
 * Fetches one resource listed in the remote descriptor into the new version's jars folder, as a
 * task on the update executor. It first looks up the same path in the local descriptor. If the
 * versions match and the old file exists, it copies that file and reports progress; otherwise it
 * downloads. A download tries the pack200 form first and falls back to the plain file, repeating
 * the pair after short pauses. Any failure is wrapped in UWebstartException, so the caller's
 * future fails.
 */
package com.dranotor.utilwebstart;

import com.dranotor.utilwebstart.exceptions.UWebstartException;
import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUpdateTask extends AbstractUpdateTask implements Callable<Void> {

	/**
	 * Rounds allowed after the first in downloadResource, so up to six pack200/plain pairs are
	 * tried.
	 */
	public static final int NUMBER_TRIES = 5 ; 
	/**
	 * Pause in milliseconds between rounds.
	 */
	public static final long TIME_BETWEEN_TRIES = 100 ;

	protected Path nextVersionPath;
	protected ResourceType resource;
	protected OnlpType localOnlpFile;
	protected UpdateChecker updateChecker;

	private static final Logger logger = LoggerFactory.getLogger(ResourceUpdateTask.class);

	public ResourceUpdateTask(IProgressListener progressListener, Path nextVersionPath, ResourceType resource, OnlpType localOnlpFile, UpdateChecker updateChecker, URI remoteOnlpUri) {
		super(progressListener, remoteOnlpUri);
		this.nextVersionPath = nextVersionPath;
		this.resource = resource;
		this.localOnlpFile = localOnlpFile;
		this.updateChecker = updateChecker;
	}

	@Override
	public Void call() throws UWebstartException {
		updateResource(nextVersionPath,resource,localOnlpFile);
		return null;
	}

	protected void updateResource(Path nextVersionPath, ResourceType resource, OnlpType localOnlpFile) throws UWebstartException {
		try {
			ResourceType localResource = findLocalResource(resource, localOnlpFile);
			final String fileName = updateChecker.extractFileName(resource.getPath());
			final Path target = nextVersionPath.resolve(fileName);

			// Reuse skips the network entirely.
			if(checkReuse(resource, localOnlpFile, localResource, fileName, target)) return;
			downloadResource(resource, target);
		} catch (Exception e) {
			logger.error("E_DOWNLOAD_ERROR",e);
			throw new UWebstartException(null, e);
		}
	}
	
	// Returns true when the resource was copied from the local version instead of downloaded
	private boolean checkReuse(ResourceType resource, OnlpType localOnlpFile, ResourceType localResource, final String fileName, final Path target) throws IOException {
		// Reuse requires equal, non-null versions, an existing source file, and a source path that
		// differs from the target.
		if (localResource == null || resource.getVersion() == null || !resource.getVersion().equals(localResource.getVersion()))
			return false;

		final Path source = updateChecker.getVersionJarPath(localOnlpFile).resolve(fileName);
		if (!Files.exists(source) || source.toString().equals(target.toString())) 
			return false;

		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		// Uses the same weighting as downloads, so pending and completed totals stay comparable.
		progressListener.addCompletedWork(resource.getSize() != null ? resource.getSize().longValue() : 1L);
		return true;
	}

	/**
	 * Returns true when the pack200 form succeeded and false when the plain file did. Each inner
	 * call already makes three attempts, so one round can make six. The last exception is thrown
	 * after the sixth failed round.
	 */
	protected boolean downloadResource(ResourceType resource, final Path target) throws UWebstartException, InterruptedException {

		int number_tries = NUMBER_TRIES ;
		// if pack200 fails / the unpack method fails , download without pack200
		while(true){
			try {
				downloadResource(resource.getPath(), resource.getVersion(), true, target, resource.getSize());
				return true;
			} catch (Exception ex) {
				logger.error("no se encuentra el pack200, probando sin el",ex);
				try {
					downloadResource(resource.getPath(), resource.getVersion(), false, target, resource.getSize());
					return false ;
				} catch (Exception e) {
					if(number_tries == 0 ) {
						throw new UWebstartException(null, e); 
					} else {
						number_tries -- ;
						Thread.sleep(TIME_BETWEEN_TRIES);
						continue;
					}
				}
			}
		}
	}

	/**
	 * Linear scan by exact path. Returns null when there is no local descriptor or no match.
	 */
	protected ResourceType findLocalResource(ResourceType toFind, OnlpType localOnlpFile) {
		if(localOnlpFile == null) return null;
		
		for(ResourceType localResource: localOnlpFile.getResource()) { //Could use a HashMap
			if (localResource.getPath().equals(toFind.getPath()))
				return localResource;
		}
		return null;
	}
}

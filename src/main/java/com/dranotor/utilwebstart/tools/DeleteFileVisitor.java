/*
 * Deletes a directory tree when given to Files.walkFileTree: each file is removed as it is visited
 * and each directory after its entries, so it is already empty when deleted. The failOnError flag
 * picks between rethrowing a deletion IOException, which stops the walk, and logging a warning and
 * carrying on. Entries that cannot be visited are logged and skipped in either mode.
 */
package com.dranotor.utilwebstart.tools;

import static java.nio.file.FileVisitResult.CONTINUE;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFileVisitor extends SimpleFileVisitor<Path> {
	private static final Logger logger = LoggerFactory.getLogger(DeleteFileVisitor.class);
	private final boolean failOnError;
	
    public DeleteFileVisitor(boolean failOnError) {
    	this.failOnError = failOnError;
	}

	/**
	 * The exc argument, set when a directory's listing failed, is ignored; deletion is attempted
	 * anyway.
	 */
	@Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        logger.info("deleting directory {}", dir);
        try {
            Files.delete(dir);
        } catch (IOException error) {
        	if (failOnError) {
        		throw error;
        	} else {
        		logger.warn("Error deleting folder {}", dir, error);
        	}
        }
        return CONTINUE;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        logger.info("Deleting file: {}", file);
            try {
                Files.delete(file);
            } catch (IOException error) {
	        	if (failOnError) {
	        		throw error;
	        	} else {
	        		logger.warn("Error deleting file {}", file, error);
	        	}
            }
        return CONTINUE;
    }
    
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        logger.error(null, exc);
        return CONTINUE;
    }
}

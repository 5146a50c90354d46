/*
 * Copies a directory tree into targetPath for use with Files.walkFileTree. The first directory
 * visited is remembered as the source root, and every later directory and file is placed at the
 * same relative position under targetPath. For example, walking /a into /b copies /a/x/f.txt to
 * /b/x/f.txt. Because sourcePath is kept, each instance serves one walk.
 */
package com.dranotor.utilwebstart.tools;

import static java.nio.file.FileVisitResult.CONTINUE;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used with Files.walkFileTree to copy the walked tree into the target path; the root of the walk
 * becomes the target path itself.
 */
public class CopyFileVisitor extends SimpleFileVisitor<Path> {
	private static final Logger logger = LoggerFactory.getLogger(CopyFileVisitor.class);
	private final Path targetPath;
	/**
	 * Set by the first preVisitDirectory call; visitFile relativizes against it, so the walk must
	 * start at a directory.
	 */
	private Path sourcePath;

    public CopyFileVisitor(Path targetPath) {
    	this.targetPath = targetPath;
	}

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // The walk's root is visited before any of its entries, so the first directory seen is the
        // root.
        if (sourcePath == null) {
            sourcePath = dir;
        }
        // For the root, the relative path is empty, so the target folder itself is created;
        // createDirectories does not fail when the folder already exists.
        Files.createDirectories(targetPath.resolve(sourcePath.relativize(dir)));
        return CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        logger.info("Copying file: {}", file);
        // REPLACE_EXISTING overwrites files already in the target, and COPY_ATTRIBUTES carries
        // over attributes such as modification times.
        Files.copy(file, targetPath.resolve(sourcePath.relativize(file)), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        return CONTINUE;
    }
}

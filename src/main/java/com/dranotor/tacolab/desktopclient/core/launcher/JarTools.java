package com.dranotor.tacolab.desktopclient.core.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarTools {

	private JarTools() {
	}

	/**
	 * Writes a jar that holds only a manifest whose Class-Path is the given space separated list.
	 */
	public static void createJarWithClassPath(File jarFile, String classPath) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		new JarOutputStream(new FileOutputStream(jarFile), manifest).close();
	}
}

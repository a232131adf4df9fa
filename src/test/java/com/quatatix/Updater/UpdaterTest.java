/*
 * Builds a temporary jar whose only entry is a plugin.yml with version 2.0. It then expects
 * checkForUpdate to report an update against 1.0 and store 2.0 in the one-element array, and to
 * report none against 2.0.
 */
package com.quatatix.Updater;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class UpdaterTest {
	@Test
	public void handsBackTheDownloadedVersion() throws Throwable {
		File jar = File.createTempFile("update", ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("plugin.yml"));
		out.write("name: MineIRC\nversion: 2.0\n".getBytes());
		out.close();
		Double[] newVersion = {0.0};
		assertTrue(Updater.checkForUpdate(jar.toURI().toString(), "1.0", newVersion));
		assertEquals(2.0, newVersion[0], 0);
		assertFalse(Updater.checkForUpdate(jar.toURI().toString(), "2.0", newVersion));
	}
}

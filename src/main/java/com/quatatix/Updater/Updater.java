/*
 * Downloads the jar at the given URL to plugin_test.jar in the working directory and reads the
 * version from its plugin.yml. It compares that version with the current one as doubles, then
 * deletes the temporary file.
 */
package com.quatatix.Updater;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.jar.JarFile;

import org.bukkit.plugin.PluginDescriptionFile;

public class Updater {

	public static boolean checkForUpdate(String downloadurl, String currentVersion, Double[] newVersion) throws Throwable{
		URL url = new URL(downloadurl);
		ReadableByteChannel rbc = Channels.newChannel(url.openStream());

		FileOutputStream fos = new FileOutputStream("plugin_test.jar");
		// At most 16 MiB is copied.
		fos.getChannel().transferFrom(rbc, 0L, 16 * 1024 * 1024L);
		fos.close();
		rbc.close();

		File file = new File("plugin_test.jar");

		JarFile jar= new JarFile("plugin_test.jar");
		PluginDescriptionFile description = new PluginDescriptionFile(jar.getInputStream(jar.getJarEntry("plugin.yml")));
		jar.close();

		newVersion[0]=Double.parseDouble(description.getVersion());
		// Any difference counts as an update, including an older remote version. Both versions
		// must parse as doubles: "1.2" works, but "1.2.3" throws.
		if(newVersion[0]!=Double.parseDouble(currentVersion)){
			file.delete();
			return true;
		}else{
			file.delete();
			return false;
		}
	}
}

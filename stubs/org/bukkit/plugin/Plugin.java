// Stand-in for the Bukkit API.
package org.bukkit.plugin;

public interface Plugin {
	PluginDescriptionFile getDescription();
	void onDisable();
}

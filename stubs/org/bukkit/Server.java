// Stand-in for the Bukkit API.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginManager getPluginManager();
	void broadcastMessage(String message);
	void dispatchCommand(CommandSender sender, String commandLine);
	CommandSender getConsoleSender();
}

// Stand-in for a Bukkit server, not a real one: loads the plug-in named by plugin.yml,
// enables it, disables it at end of input and fires the player events typed at its console (join NAME, quit NAME, chat NAME TEXT).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, CommandSender {
	private final Map<Event.Type, List<Listener>> listeners = new EnumMap<Event.Type, List<Listener>>(Event.Type.class);
	private final File plugins;

	public StandInServer(File plugins) {
		this.plugins = plugins;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("plugins"));
		JavaPlugin plugin = server.load();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			server.console(line);
		}
		server.disablePlugin(plugin);
		System.exit(0);
	}

	public JavaPlugin load() throws Exception {
		PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).newInstance();
		plugins.mkdir();
		plugin.initialize(this, description, new File(plugins, description.getName()));
		plugin.onEnable();
		return plugin;
	}

	public void console(String line) {
		final String[] words = line.split(" ", 3);
		int type = words.length < 2 ? -1 : Arrays.asList("join", "quit", "chat").indexOf(words[0]);
		if (type < 0 || type == 2 && words.length < 3) {
			print("Usage: join NAME | quit NAME | chat NAME TEXT");
			return;
		}
		Player player = () -> words[1];
		List<Listener> chosen = listeners.get(Event.Type.values()[type]);
		for (Listener listener : chosen == null ? new ArrayList<Listener>() : chosen) {
			PlayerListener playerListener = (PlayerListener) listener;
			if (type == 0) playerListener.onPlayerJoin(new PlayerJoinEvent(player));
			if (type == 1) playerListener.onPlayerQuit(new PlayerQuitEvent(player));
			if (type == 2) playerListener.onPlayerChat(new PlayerChatEvent(player, words[2]));
		}
	}

	protected void print(String line) {
		System.out.println(line);
	}

	public PluginManager getPluginManager() {
		return this;
	}

	/**
	 * Only prints; a Bukkit server sends the message to every online player.
	 */
	public void broadcastMessage(String message) {
		print(message);
	}

	/**
	 * Only prints the command line and ignores the sender; a Bukkit server runs the command.
	 */
	public void dispatchCommand(CommandSender sender, String commandLine) {
		print(commandLine);
	}

	public CommandSender getConsoleSender() {
		return this;
	}

	/**
	 * Priority and plugin are ignored, so listeners run in registration order; Bukkit orders them
	 * by priority.
	 */
	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
		if (!listeners.containsKey(type)) listeners.put(type, new ArrayList<Listener>());
		listeners.get(type).add(listener);
	}

	public void disablePlugin(Plugin plugin) {
		plugin.onDisable();
		listeners.clear(); // the one plug-in loaded here
		print(plugin.getDescription().getName() + " disabled");
	}
}

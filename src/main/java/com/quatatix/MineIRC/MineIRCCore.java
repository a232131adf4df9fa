/*
 * Plugin entry point that wires everything up in onEnable. It reads config.properties from the
 * data folder, writing defaults on first run, then builds the MineBot and registers player
 * listeners on it. Next it checks for a newer plugin version and connects to IRC. The IRC ops list
 * that MineBot uses for !login is loaded only after a successful connection; on failure the plugin
 * disables itself. onDisable shuts the bot down if it is connected.
 */
package com.quatatix.MineIRC;

import com.quatatix.Updater.Updater;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MineIRCCore extends JavaPlugin
{
	private MineBot bot;
	/**
	 * Nick to password, filled from irc-ops.txt and read by MineBot when a !login arrives.
	 */
	public Map<String,String> ircops=new ConcurrentHashMap<String,String>();
	public static Logger log = Logger.getLogger("Minecraft");
	
	@Override
	public void onEnable()
	{
		log.log(Level.INFO, "[MineIRC] MineIRC v" + this.getDescription().getVersion() + " Starting Up!");
		Properties prop = new Properties();
		
		if(!getDataFolder().exists())
		{
			getDataFolder().mkdir();
		}
		
		File configFile = new File(getDataFolder(), "config.properties");
		
		// Only true when the file did not exist, which is when defaults get written below.
		boolean first_run = false;
		if(!configFile.exists())  {
			try {
				first_run = true;
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileInputStream configIn = new FileInputStream(configFile);
			prop.load(configIn);
			configIn.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The properties just loaded from the new empty file are empty, so defaults are set and
		// stored to give the user a file to edit.
		if(first_run)
		{
			prop.setProperty("bot-name", "Minecraft-Bot");
			prop.setProperty("irc-network", "irc.esper.net");
			prop.setProperty("irc-port", "6667");
			prop.setProperty("irc-channel", "#changethis");
			
			try {
				FileOutputStream configOut = new FileOutputStream(configFile);
				prop.store(configOut, "");
				configOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The defaults here also cover keys removed from an edited file.
		String network = prop.getProperty("irc-network", "irc.esper.net");
		String channel = prop.getProperty("irc-channel", "#changethis");
		String botname = prop.getProperty("bot-name", "Minecraft-Bot");
		// Stays 6667 if irc-port is not an integer, e.g. "66a7" makes parseInt throw.
		int port = 6667;
		
		try
		{
			port = Integer.parseInt(prop.getProperty("irc-port", "6667"));
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
		
		PluginManager pm = this.getServer().getPluginManager();
		
		bot = new MineBot(network, port, channel, botname, this);	
		
		log.log(Level.INFO, "[MineIRC] Registering Events");
		
		// Three listener instances, all sharing the same bot.
		pm.registerEvent(Event.Type.PLAYER_JOIN, new PListener(bot), Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, new PListener(bot), Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_CHAT, new PListener(bot), Event.Priority.Normal, this); 
		
		log.log(Level.INFO, "[MineIRC] Checking for Updates");
		
		boolean update=false;
		// One-element array used as an out parameter; Updater writes the remote version into index
		// 0, and it stays 0.0 if the check throws.
		Double[] newVersion={0.0};
		
		try
		{
			// Any download or parse failure is caught and reported as no update.
			update = Updater.checkForUpdate("http://updates.example/MineIRC.jar", this.getDescription().getVersion(), newVersion);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		if(update)
		{
			log.log(Level.INFO, "[MineIRC] New MineIRC Update Ready! ("+newVersion[0]+") Download at: ");
		}
		else
		{
			log.log(Level.INFO, "[MineIRC] No new updates ready.");
		}
		
		log.log(Level.INFO, "[MineIRC] Connecting to IRC");
		
		boolean connected=true;
		
		try {
			bot.connectToIRC();
		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable from connecting or joining counts as a failed connection.
			connected = false;
		}
		
		if(connected)
		{
			log.log(Level.INFO, "[MineIRC] Connected to IRC!");
			
			
			try {
		        File ircOpsFile = new File(getDataFolder(), "irc-ops.txt");
		        // A missing file is created empty, which leaves no ops, so every !login fails.
		        if(!ircOpsFile.exists())  {
					ircOpsFile.createNewFile();
				}
		        FileInputStream fstream = new FileInputStream(ircOpsFile.getPath());
		        // Convert our input stream to a
		        // BufferedReader
		        DataInputStream in = new DataInputStream(fstream);
		        BufferedReader br   = new BufferedReader(new InputStreamReader(in));
		        String strLine;
		        //Read File Line By Line
		        while ((strLine = br.readLine()) != null)   {
		          // Each line is "name,password"
		          String[] parts=strLine.split(","); 
		          // "bob,secret" maps bob to secret. Lines without a comma are skipped, fields
		          // after the second are ignored, and a repeated name keeps its last password.
		          if(parts.length>1) ircops.put(parts[0], parts[1]);
		        }
		        // Close the input stream
		        in.close();
		    } catch (Exception e) {
		        // Catch any exceptions and print them
		        e.printStackTrace();
		    }

		}
		else
		{
			log.log(Level.SEVERE, "[MineIRC] Failed to connect to IRC! Disabling!");
			// Disabling calls onDisable, which finds the bot unconnected and does nothing.
			getServer().getPluginManager().disablePlugin(this);
		}
		
	}
	
	@Override
	public void onDisable()
	{
		// dispose follows disconnect to stop the PircBot threads.
		if(bot.isConnected())
		{
			bot.disconnect();
			bot.dispose();
		}
	}
}

/*
 * Relays IRC channel chat into the game server as gold broadcasts, and lets listed IRC users log
 * in by private message and then run server console commands by sending '!' messages in the
 * channel. Logins are kept per nick in two maps: one flag map, and one holding the login@hostname
 * seen at login. A session holds only while that identity matches: checkSession drops it on a
 * mismatch, a nick change carries it over only from the same identity, and a quit or disconnect
 * drops it. connectToIRC must be called after construction before any callback fires.
 */
package com.quatatix.MineIRC;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.jibble.pircbot.PircBot;

public class MineBot extends PircBot {
	private String network;
	private int port;
	private String channel;
	private String bot_name;
	private MineIRCCore plugin;
	public static Logger log = Logger.getLogger("Minecraft");
	/**
	 * Nick to logged-in flag; only a TRUE entry lets onIRCCommand dispatch.
	 */
	private Map<String, Boolean> logged=new HashMap<String, Boolean>();
	/**
	 * Nick to the "login@hostname" recorded at login, which later messages are compared against.
	 */
	private Map<String, String> loggedFrom=new HashMap<String, String>();
	
	public MineBot(String net, int portNum, String chanName, String botName, MineIRCCore core)
	{
		this.network = net;
		this.port = portNum;
		this.channel = chanName;
		this.bot_name = botName;
		this.plugin = core;
	}
	
	public void connectToIRC() throws Throwable
	{	
		log.log(Level.INFO, "[MineIRC] Connecting to " + network + ", " + port);
		
		this.setVerbose(false);
		this.setName(bot_name);
		
		connect(network, port);
		
		log.log(Level.INFO, "[MineIRC] Joining Channel " + channel);
		joinChannel(channel);
	}
	
	public String getChannel()
	{
		return channel;
	}
	
	@Override
	public void onMessage(String channel, String sender, String login, String hostname, String message)
	{
		// checkSession runs before the permission check, so "alice" logged in from a@h1 but now
		// sending "!stop" from b@h2 loses the session and is refused.
		if(message.charAt(0)=='!'){
			checkSession(sender, login, hostname);
			// Drops the '!', so "!say hi" dispatches "say hi".
			onIRCCommand(sender, message.substring(1));
		}else{
			plugin.getServer().broadcastMessage(ChatColor.GOLD+"[IRC] " + sender + ": " + message);
		}
	}
	
	@Override
	public void onPrivateMessage(String sender, String login, String hostname, String message)
	{
		log.log(Level.INFO, "[MineIRC] [IRC] " + sender + " just private messaged the bot!");
		
		if(message.charAt(0)=='!'){
			// "!login secret" splits into ["!login", "secret"].
			String[] args=message.split(" ");
			
			if(args[0].equalsIgnoreCase("!login")){
				// The password is looked up by the sender's current nick in the plugin's ops map
				// and compared case-sensitively with the second word.
				String password=plugin.ircops.get(sender);
				if(password!=null && args.length>1 && password.equals(args[1])){
					logged.put(sender, true);
					// Binds the session to the identity that sent this private message.
					loggedFrom.put(sender, login + "@" + hostname);
					sendMessage(sender, "You are now logged in!");
					log.log(Level.INFO, "[MineChat] [IRC] "+sender+" has logged in from IRC from "+hostname);
				}else{
					log.info("DEBUG4: "+args[0]);
					sendMessage(sender, "Failed to log you in. Unknown Username/Password");
				}
			}
		}
		
		// Only the command word is logged so that passwords never reach the log
		log.info("DEBUG: "+(message.startsWith("!") ? message.split(" ")[0] : message));
	}
	
	@Override
	protected void onNickChange(String oldNick, String login, String hostname, String newNick)
	{
		// Any entries under newNick are cleared first, so the new nick cannot inherit a session it
		// never had.
		Boolean state = logged.remove(oldNick);
		String from = loggedFrom.remove(oldNick);
		logged.remove(newNick);
		loggedFrom.remove(newNick);
		if(state != null && from != null && from.equals(login + "@" + hostname))
		{
			logged.put(newNick, state);
			loggedFrom.put(newNick, from);
		}
	}
	
	@Override
	protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason)
	{
		logged.remove(sourceNick);
		loggedFrom.remove(sourceNick);
	}
	
	@Override
	protected void onDisconnect()
	{
		// Every session is lost, so users log in again after reconnecting.
		logged.clear();
		loggedFrom.clear();
	}
	
	private void checkSession(String sender, String login, String hostname)
	{
		String from = loggedFrom.get(sender);
		if(from == null || !from.equals(login + "@" + hostname))
		{
			logged.remove(sender);
			loggedFrom.remove(sender);
		}
	}
	
	private void onIRCCommand(String sender, String cmd)
	{
		log.log(Level.INFO, "[MineIRC] [IRC] " + sender + " is attempting to issue command: " + cmd);
		
		// A nick with no entry gives null, which counts as not logged in.
		if(Boolean.TRUE.equals(logged.get(sender)))
		{
			// Runs as the console sender, so the command carries console permissions.
			plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
			sendMessage(sender, "Command " + cmd + " has beem dispatched!");
			log.log(Level.INFO, "[MineChat] [IRC] "+sender+" has dispatched the following command from IRC " + cmd);
		}
		else
		{
			sendMessage(sender, "You don't have premission to issue commands.");
			log.log(Level.INFO, "[MineChat] [IRC] "+sender+" has attempted to dispatch the following command from IRC " + cmd);
		}
	}
}

/*
 * Forwards player join, quit and chat events from the game server to the bot's IRC channel as
 * plain text lines.
 */
package com.quatatix.MineIRC;

import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PListener extends PlayerListener {

	private MineBot bot;
	
	public PListener(MineBot bot)
	{
		this.bot=bot;
	}
	
	@Override
	public void onPlayerJoin(PlayerJoinEvent pje)
	{
		bot.sendMessage(bot.getChannel(), pje.getPlayer().getName() + " has joined the server!");
	} 
	
	@Override
	public void onPlayerQuit(PlayerQuitEvent pqe)
	{
		bot.sendMessage(bot.getChannel(), pqe.getPlayer().getName() + " has quit the server!");
	}
	
	@Override
	public void onPlayerChat(PlayerChatEvent pce)
	{
		// Sent as "name: message", the same shape as the "[IRC] sender: message" lines going the
		// other way.
		bot.sendMessage(bot.getChannel(), pce.getPlayer().getName() + ": " + pce.getMessage());
	}
}

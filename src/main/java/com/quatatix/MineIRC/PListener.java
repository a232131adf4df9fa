package com.quatatix.MineIRC;

import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PListener extends PlayerListener {

	private MineBot b;
	
	public PListener(MineBot bot)
	{
		b=bot;
	}
	
	@Override
	public void onPlayerJoin(PlayerJoinEvent pje)
	{
		b.sendMessage(b.getChannel(), pje.getPlayer().getName() + " has joined the server!");
	} 
	
	@Override
	public void onPlayerQuit(PlayerQuitEvent pqe)
	{
		b.sendMessage(b.getChannel(), pqe.getPlayer().getName() + " has quit the server!");
	}
	
	@Override
	public void onPlayerChat(PlayerChatEvent pce)
	{
		b.sendMessage(b.getChannel(), pce.getPlayer().getName() + ": " + pce.getMessage());
	}
}

package com.quatatix.MineIRC;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jibble.pircbot.PircBot;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/** Runs the plug-in in the stand-in server against a test ngircd on 127.0.0.1:6667. */
public class MineIRCTest {
	static Process ngircd;
	static StandInServer server;
	static BlockingQueue<String> console = new LinkedBlockingQueue<String>();
	static Client alice, bob;

	static class Client extends PircBot {
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

		Client(String nick) throws Exception {
			setName(nick);
			connect("127.0.0.1", 6667);
			joinChannel("#mineirc");
		}

		protected void onMessage(String channel, String sender, String login, String hostname, String message) {
			heard.add(message);
		}

		protected void onPrivateMessage(String sender, String login, String hostname, String message) {
			heard.add(message);
		}
	}

	static void expect(BlockingQueue<String> queue, String line) throws Exception {
		for (String got; !line.equals(got = queue.poll(20, TimeUnit.SECONDS));) {
			assertNotNull("never got: " + line, got);
		}
	}

	/** Enables the plug-in through the stand-in server, its data folder holding the given config and ops lines. */
	static MineIRCCore enable(String config, String ops) throws Exception {
		File plugins = Files.createTempDirectory("plugins").toFile(), data = new File(plugins, "MineIRC");
		if (config != null) {
			data.mkdir();
			Files.write(new File(data, "config.properties").toPath(), config.getBytes());
			Files.write(new File(data, "irc-ops.txt").toPath(), ops.getBytes());
		}
		server = new StandInServer(plugins) {
			protected void print(String line) {
				console.add(line);
			}
		};
		return (MineIRCCore) server.load();
	}

	@BeforeClass
	public static void start() throws Exception {
		ngircd = new ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", "src/test/resources/ngircd.conf").redirectErrorStream(true).redirectOutput(new File("target/ngircd.log")).start();
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", 6667).close();
				break;
			} catch (Exception e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		alice = new Client("Alice");
		bob = new Client("Bob");
		enable("irc-channel=#mineirc\nbot-name=RelayBot\n", "Alice,secret\n");
	}

	@AfterClass
	public static void stop() {
		ngircd.destroy();
	}

	@Test
	public void relaysPlayersToChannelAndChannelToPlayers() throws Exception {
		server.console("join Steve");
		server.console("chat Steve hello");
		server.console("quit Steve");
		expect(alice.heard, "Steve has joined the server!");
		expect(alice.heard, "Steve: hello");
		expect(alice.heard, "Steve has quit the server!");
		alice.sendMessage("#mineirc", "hi all");
		expect(console, "\u00a76[IRC] Alice: hi all");
	}
}

/*
 * Drives the plug-in end to end against a real ngircd: start() waits for its port, joins clients
 * Alice and Bob to #mineirc, and enables the plug-in with a relay bot there and an ops line for
 * Alice. The clients, and every server that enable creates, push what they hear into blocking
 * queues, and expect() waits on those queues because the lines arrive on other threads. The IRC
 * process, the clients, the server and the console queue are static and shared by every test.
 */
package com.quatatix.MineIRC;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;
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
	/**
	 * Shared by every server enable creates, since each overrides print; broadcasts and dispatched
	 * command lines reach the tests here.
	 */
	static BlockingQueue<String> console = new LinkedBlockingQueue<String>();
	static Client alice, bob;

	static class Client extends PircBot {
		/**
		 * Written from PircBot's own thread as events arrive and read by the test thread, so it
		 * has to be a thread-safe queue.
		 */
		BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

		/**
		 * Connects and joins during construction, so a client can only be built once ngircd
		 * accepts connections.
		 */
		Client(String nick) throws Exception {
			setName(nick);
			connect("127.0.0.1", 6667);
			joinChannel("#mineirc");
		}

		protected void onMessage(String channel, String sender, String login, String hostname, String message) {
			heard.add(message);
		}

		protected void onJoin(String channel, String sender, String login, String hostname) {
			heard.add(sender + " joined");
		}

		protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason) {
			heard.add(sourceNick + " quit");
		}

		protected void onPrivateMessage(String sender, String login, String hostname, String message) {
			heard.add(message);
		}
	}

	/**
	 * Takes lines off the queue until one equals line, waiting at most 20 seconds for each. Every
	 * line before the match is consumed and lost. For example, with "Steve: hello" and then the
	 * quit line queued, expecting the quit line drops the chat line first.
	 */
	static void expect(BlockingQueue<String> queue, String line) throws Exception {
		// A timed-out poll gives null, which never equals line, so the body runs and the null
		// check fails with the wanted text.
		for (String got; !line.equals(got = queue.poll(20, TimeUnit.SECONDS));) {
			assertNotNull("never got: " + line, got);
		}
	}

	/** Enables the plug-in through the stand-in server, its data folder holding the given config and ops lines. */
	static MineIRCCore enable(String config, String ops) throws Exception {
		// Each call makes a new temporary plugins folder, which keeps each plug-in's files apart.
		// The data folder must carry the name from plugin.yml, because load() builds the folder
		// from that name.
		File plugins = Files.createTempDirectory("plugins").toFile(), data = new File(plugins, "MineIRC");
		data.mkdir();
		// A null argument leaves the file absent, so the enabling test can check the defaults the
		// plug-in writes.
		if (config != null) Files.write(new File(data, "config.properties").toPath(), config.getBytes());
		if (ops != null) Files.write(new File(data, "irc-ops.txt").toPath(), ops.getBytes());
		return (MineIRCCore) new StandInServer(plugins) {
			protected void print(String line) {
				console.add(line);
			}
		}.load();
	}

	@BeforeClass
	public static void start() throws Exception {
		ngircd = new ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", "src/test/resources/ngircd.conf").redirectErrorStream(true).redirectOutput(new File("target/ngircd.log")).start();
		// Retries every 100 ms and rethrows on the 52nd failure (i runs from 0 to 51), after about
		// five seconds.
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
		server = (StandInServer) enable("irc-channel=#mineirc\nbot-name=RelayBot\n", "Alice,secret\n").getServer();
		// Waiting for RelayBot's join keeps the tests from starting before the bot is in the
		// channel.
		expect(bob.heard, "RelayBot joined");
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

	@Test
	public void operatorLogin() throws Exception {
		bob.sendMessage("RelayBot", "!login secret");
		expect(bob.heard, "Failed to log you in. Unknown Username/Password");
		// The upper-case try must fail, so the password is expected to compare case-sensitively.
		alice.sendMessage("RelayBot", "!login SECRET");
		expect(alice.heard, "Failed to log you in. Unknown Username/Password");
		alice.sendMessage("RelayBot", "!login wrong");
		expect(alice.heard, "Failed to log you in. Unknown Username/Password");
		alice.sendMessage("RelayBot", "!login secret");
		expect(alice.heard, "You are now logged in!");
	}

	@Test
	public void onlyLoggedInOperatorsRunCommands() throws Exception {
		bob.sendMessage("#mineirc", "!say hi");
		expect(bob.heard, "You don't have premission to issue commands.");
		alice.sendMessage("RelayBot", "!login secret");
		expect(alice.heard, "You are now logged in!");
		alice.sendMessage("#mineirc", "!say hi");
		expect(alice.heard, "Command say hi has beem dispatched!");
		// A second "say hi" still in the queue would mean the command ran twice.
		expect(console, "say hi");
		assertFalse(console.contains("say hi"));
		alice.sendMessage("#mineirc", "!say hi!");
		expect(console, "say hi!");
	}

	@Test
	public void sessionRules() {
		// Calls the bot's handlers directly, with no network. The session follows Al's nick
		// change, so !one runs. A change that also alters the login, a quit, a disconnect, or a
		// message from another login must each block the command that follows.
		MineIRCCore core = new MineIRCCore();
		core.initialize(server, null, null);
		core.ircops.put("Al", "pw");
		MineBot bot = new MineBot("", 0, "#c", "B", core);
		bot.onPrivateMessage("Al", "al", "h", "!login pw");
		bot.onNickChange("Al", "al", "h", "Al2");
		bot.onMessage("#c", "Al2", "al", "h", "!one");
		bot.onNickChange("Al2", "x", "h", "Al3");
		bot.onMessage("#c", "Al3", "x", "h", "!two");
		bot.onPrivateMessage("Al", "al", "h", "!login pw");
		bot.onQuit("Al", "al", "h", "bye");
		bot.onMessage("#c", "Al", "al", "h", "!three");
		bot.onPrivateMessage("Al", "al", "h", "!login pw");
		bot.onDisconnect();
		bot.onMessage("#c", "Al", "al", "h", "!four");
		bot.onPrivateMessage("Al", "al", "h", "!login pw");
		bot.onMessage("#c", "Al", "evil", "h", "!five");
		// contains leaves the lines in the queue; of the five commands, only the first may reach
		// the console.
		assertTrue(console.contains("one"));
		for (String command : new String[] {"two", "three", "four", "five"}) assertFalse(command, console.contains(command));
	}

	@Test
	public void enabling() throws Exception {
		File data = enable(null, null).getDataFolder();
		Properties config = new Properties();
		config.load(new FileInputStream(new File(data, "config.properties")));
		// TreeMap sorts the keys, so the expected string has a fixed order.
		assertEquals("{bot-name=Minecraft-Bot, irc-channel=#changethis, irc-network=irc.esper.net, irc-port=6667}", new TreeMap<Object, Object>(config).toString());
		assertTrue(new File(data, "irc-ops.txt").exists());
		assertTrue(new File(enable("irc-port=none\nbot-name=PortBot\n", null).getDataFolder(), "irc-ops.txt").exists());
		// No IRC server listens on port 1, so the plug-in is expected to disable itself without
		// loading Alice's ops line.
		MineIRCCore failed = enable("irc-port=1\nbot-name=FailBot\n", "Alice,secret\n");
		expect(console, "MineIRC disabled");
		assertTrue(failed.ircops.isEmpty());
		MineIRCCore stopped = enable("irc-channel=#mineirc\nbot-name=StopBot\n", null);
		expect(bob.heard, "StopBot joined");
		// Disabling calls onDisable, which is expected to make StopBot quit the channel.
		stopped.getServer().getPluginManager().disablePlugin(stopped);
		expect(bob.heard, "StopBot quit");
	}
}

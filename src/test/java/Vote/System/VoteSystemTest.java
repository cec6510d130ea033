/*
 * Runs the plug-in end to end on the stub Bukkit server, with a local VoteSite answering votes and
 * taking counts. Each test has server() write plugins/MineTop/config.yml and optionally edit it,
 * and loads the plug-in afresh in its own class loader. It then drives the plug-in by commands,
 * joins, quits and scheduler ticks. Results are read from the messages each player or the console
 * got, from the Minecraft logger, from the config and vote log files, and from the lines the site
 * prints. A new site binds its ports before each test and is closed after it, so the tests must
 * not run in parallel.
 */
package Vote.System;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import votesite.VoteSite;

public class VoteSystemTest {
	/**
	 * Relative to the working directory; server() deletes it so the plug-in writes its defaults
	 * again.
	 */
	static final File CONFIG = new File("plugins/MineTop/config.yml");
	/**
	 * Default announce text without its colour code; tests prefix the ChatColor code, §f for WHITE
	 * (ordinal 15) and §6 for GOLD (ordinal 6).
	 */
	static final String ANNOUNCE = "Vote for us on MineTop ! (/minevote)";
	/**
	 * Edit pairs for server(): each even entry is replaced by the one after it, setting the key
	 * that the test site accepts and turning on the vote log, rewards and item message with
	 * nonzero amounts.
	 */
	static final String[] REWARDED = {"WARNING. Replace with your Key.", "abcdefghij", "votelog: false", "votelog: true",
			"Activate_Reward: false", "Activate_Reward: true", "Max_Quantity: 0", "Max_Quantity: 1", "Quantity: 0", "Quantity: 3",
			"Items_ID: 0", "Items_ID: 264", "Amount_Money: 0.0", "Amount_Money: 2.5", "Item_List: 0", "Item_List: 265",
			"Activate_MsgItem: false", "Activate_MsgItem: true"};
	/**
	 * Static because the handler is added once for the class; cleared before each test.
	 */
	static final List<String> logged = new ArrayList<>();
	/**
	 * Set by vote() and checked to show that the vote command returns without waiting for a silent
	 * site.
	 */
	static long dispatchTook;
	VoteSite site;

	@BeforeClass
	public static void readTheLog() {
		// Added once only; a second handler on the shared logger would record each message twice.
		Logger.getLogger("Minecraft").addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@Before
	public void startTheSite() throws Exception {
		// Clearing here keeps each test to its own log lines.
		logged.clear();
		// Knows only the key abcdefghij, which REWARDED writes into the config; binding fails if
		// the previous site were still open.
		site = new VoteSite(false, "abcdefghij");
	}

	@After
	public void stopTheSite() throws Exception {
		// Frees ports 7788 and 7789 for the next test's site.
		site.close();
	}

	/** A server that loads the plug-in from its plugin.yml, in a class loader of its own so that its static settings start anew. */
	static Server enable() throws Exception {
		// Where VoteSystem was loaded from, so the new loader finds the same classes and
		// plugin.yml.
		URL classes = VoteSystem.class.getProtectionDomain().getCodeSource().getLocation();
		Server server = new Server();
		// Child-first for classes under Vote.: this loader defines them again, so each enable gets
		// fresh static fields, while Bukkit and test classes still come from the parent so their
		// types match.
		server.load(new URLClassLoader(new URL[] {classes}, Server.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("Vote."))
					return super.loadClass(name, resolve);
				// The same lock the parent loaders use, so two threads cannot define one class
				// twice.
				synchronized (getClassLoadingLock(name)) {
					// A class this loader already defined must be reused; defining it again throws
					// LinkageError.
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		});
		server.enable();
		return server;
	}

	/** Enables the plug-in with the config.yml that it writes, where each pair of edits replaces a text by another. */
	static Server server(String... edits) throws Exception {
		// With the file gone, the next enable writes the default config.
		CONFIG.delete();
		Server server = enable();
		// Without edits the first server is used as it is.
		if (edits.length == 0)
			return server;
		// Edits apply to the text the plug-in just wrote; a second server then loads the plug-in
		// anew so it reads them, and Bukkit.getServer points at that one.
		String config = Files.readString(CONFIG.toPath());
		// Edits must come in pairs; an odd count makes edits[i + 1] throw.
		for (int i = 0; i < edits.length; i += 2)
			config = config.replace(edits[i], edits[i + 1]);
		Files.writeString(CONFIG.toPath(), config);
		return enable();
	}

	static String last(Player player) {
		// Throws when the player has had no message.
		return player.messages.get(player.messages.size() - 1);
	}

	/** Asks a code with /minevote and votes with it; ticks until the first answer comes and gives it. */
	static String vote(Server server, Player player) throws InterruptedException {
		server.dispatch(player, "minevote");
		// The code is the last five characters of the reply, which ends in five lower-case
		// letters.
		String code = last(player).substring(last(player).length() - 5);
		// The answer will be at this index; the loop waits until the list reaches it.
		int answer = player.messages.size();
		// Only the vote dispatch is timed, not the waiting below.
		long start = System.nanoTime();
		server.dispatch(player, "minevote " + code);
		dispatchTook = System.nanoTime() - start;
		// The answer may come from another thread and a call scheduled for a later tick, so this
		// ticks one at a time for up to 10 seconds; if none comes, get(answer) throws.
		for (long end = System.currentTimeMillis() + 10000; player.messages.size() == answer && System.currentTimeMillis() < end;) {
			// Gives the reply thread time before the next tick runs what it scheduled.
			Thread.sleep(5);
			server.getScheduler().tick(1);
		}
		return player.messages.get(answer);
	}

	@Test
	public void enableWritesTheDefaultConfigAndLoadsIt() throws Exception {
		// The key is left as written, so loading warns.
		server();
		String config = Files.readString(CONFIG.toPath());
		assertTrue(config.contains("key: 'WARNING. Replace with your Key.'") && config.contains("delay: 50"));
		assertTrue(logged.contains("[MineTop] WARNING: Loading finished but the line 'key' in MineTop/config.yml is empty !"));
		// With the key set, the second enable logs the plain finish.
		server("WARNING. Replace with your Key.", "abcdefghij");
		assertTrue(logged.contains("[MineTop] Loading finished."));
	}

	@Test
	public void theAnnounceReachesEachPlayerAfterTheDelay() throws Exception {
		// The delay is in minutes: 1 minute at 20 ticks a second is 1200 ticks, so 1199 ticks show
		// nothing and the next one announces.
		Server server = server("delay: 50", "delay: 1", "Color: 'WHITE'", "Color: 'GOLD'");
		Player alice = server.join("alice", false), bob = server.join("bob", true);
		server.getScheduler().tick(1199);
		assertTrue(alice.messages.isEmpty());
		server.getScheduler().tick(1);
		assertEquals(List.of("§6" + ANNOUNCE), alice.messages);
		assertEquals(alice.messages, bob.messages);
	}

	@Test
	public void minetopListsTheCommandsForOpsOnly() throws Exception {
		Server server = server();
		Player op = server.join("op", true), player = server.join("player", false);
		server.dispatch(op, "minetop");
		assertEquals(List.of("[MineTop]§a Plugin Commands", "§6/minetop config§c - §fShow the settings."), op.messages.subList(0, 2));
		server.dispatch(op, "minetop announce maybe");
		server.dispatch(op, "minetop help");
		// Counts the lines of all three commands together.
		assertEquals(15, op.messages.size());
		server.dispatch(player, "minetop config");
		assertEquals(List.of("[MineTop] §cYou dont have the permissions for this."), player.messages);
		// The console gets nothing; the refusal goes to the logger once per command.
		server.dispatch(server.console, "minetop");
		server.dispatch(server.console, "minevote");
		assertEquals(2, logged.stream().filter("[MineTop] Hey ! Only players can use this command :)"::equals).count());
		assertTrue(server.console.messages.isEmpty());
	}

	@Test
	public void minetopConfigShowsTheSettings() throws Exception {
		Server server = server();
		Player op = server.join("op", true);
		server.dispatch(op, "minetop config");
		assertEquals(List.of("[MineTop]§9 Plugin settings", "Path : plugins/MineTop/config.yml", "Port : 7788", "Announce : §aOn",
				"Delay : §c50§f minutes", "Message : §6" + ANNOUNCE), op.messages);
	}

	@Test
	public void minetopReloadTakesTheEditedConfig() throws Exception {
		Server server = server();
		Player op = server.join("op", true);
		// Edited on disk; only the reload makes the plug-in read the new text and delay, so 1200
		// ticks give the new announce.
		Files.writeString(CONFIG.toPath(), Files.readString(CONFIG.toPath()).replace("Vote for us", "Vote now").replace("delay: 50", "delay: 1"));
		server.dispatch(op, "minetop reload");
		server.getScheduler().tick(1200);
		assertEquals(List.of("[MineTop] Loading the plugin settings.", "§fVote now on MineTop ! (/minevote)"), op.messages);
	}

	@Test
	public void minetopAnnounceTurnsTheAnnounceOffAndOn() throws Exception {
		Server server = server();
		Player op = server.join("op", true);
		server.dispatch(op, "minetop announce on");
		assertEquals("[MineTop] §cThe announce is already enabled.", last(op));
		server.dispatch(op, "minetop announce off");
		assertEquals("[MineTop] Announce §coff", last(op));
		assertTrue(Files.readString(CONFIG.toPath()).contains("activate: false"));
		server.dispatch(op, "minetop announce off");
		assertEquals("[MineTop] §cThe announce is already disabled.", last(op));
		// 60000 ticks is 50 minutes, the default delay, so an announce would appear if it were
		// still on.
		server.getScheduler().tick(60000);
		assertEquals(3, op.messages.size());
		server.dispatch(op, "minetop announce on");
		assertEquals("[MineTop] Announce §aon", last(op));
		assertTrue(Files.readString(CONFIG.toPath()).contains("activate: true"));
		// A full default period after turning it on gives the announce.
		server.getScheduler().tick(60000);
		assertEquals("§f" + ANNOUNCE, last(op));
	}

	@Test
	public void minetopDelayChangesThePeriod() throws Exception {
		Server server = server();
		Player op = server.join("op", true);
		// 0 minutes is below the 1-minute floor.
		server.dispatch(op, "minetop delay 0");
		assertEquals("[MineTop] §cThe delay cannot be less than 1 minute.", last(op));
		server.dispatch(op, "minetop delay 2");
		assertEquals("[MineTop] The delay has just been changed : §c2§f minutes", last(op));
		assertTrue(Files.readString(CONFIG.toPath()).contains("delay: 2"));
		// 2400 ticks is the new 2-minute period.
		server.getScheduler().tick(2400);
		assertEquals("§f" + ANNOUNCE, last(op));
		server.dispatch(op, "minetop announce off");
		// With the announce off, the delay cannot be changed.
		server.dispatch(op, "minetop delay 3");
		assertEquals("[MineTop] §cYou cannot change the delay because the announce is disabled.", last(op));
	}

	@Test
	public void minetopTestGivesTheReward() throws Exception {
		Server server = server(REWARDED);
		Player op = server.join("op", true), bob = server.join("bob", false);
		server.dispatch(op, "minetop test");
		// op gets 3 of item 264, some of item 265 and 2.5 money; bob, the other player online, is
		// told of the item.
		assertEquals(3, (int) op.getInventory().items.get(264));
		assertTrue(op.getInventory().items.containsKey(265));
		assertEquals(2.5, server.economy.getBalance("op"), 0);
		assertEquals(List.of("§fop§f have recieved §firon ingot§f"), bob.messages);
	}

	@Test
	public void aVoteThatTheSiteTakesIsThankedAndRewardedOnce() throws Exception {
		// Deleted so the log check sees only this test's vote.
		new File("plugins/MineTop/vote.log").delete();
		Server server = server(REWARDED);
		Player alice = server.join("alice", false);
		server.dispatch(alice, "minevote");
		assertTrue(last(alice).matches("\\[MineTop\\]Your code is: /minevote §a[a-z]{5}"));
		// 00000 cannot be an issued code, which is five lower-case letters.
		server.dispatch(alice, "minevote 00000");
		assertEquals("[MineTop] Wrong security code, please retry", last(alice));
		// vote() asks a new code first.
		assertEquals("[MineTop] Thanks for your vote", vote(server, alice));
		assertEquals(3, (int) alice.getInventory().items.get(264));
		assertEquals(2.5, server.economy.getBalance("alice"), 0);
		assertTrue(Files.readString(new File("plugins/MineTop/vote.log").toPath()).contains("]: alice"));
		// A second vote at once falls within the site's two-hour window, so the site answers
		// REFUSE.
		assertEquals("[MineTop]Your vote has been refused. You can vote only every 2 hours.", vote(server, alice));
	}

	@Test
	public void anUnknownKeyOrASilentSiteIsTold() throws Exception {
		Server server = server();
		Player alice = server.join("alice", false);
		// The default key is not among the site's keys, so the site answers INVALID.
		assertEquals("[MineTop] Error line 'key' in MineTop/config.yml.", vote(server, alice));
		site.close();
		// With the site closed nothing answers; the plug-in reports offline, and the timing shows
		// the dispatch did not wait for the reply.
		assertEquals("[MineTop] The server is currently offline.", vote(server, alice));
		assertTrue("the server waits for the silent site", dispatchTook < TimeUnit.SECONDS.toNanos(1));
	}

	@Test
	public void joinsAndQuitsAreCountedToTheSite() throws Exception {
		Server server = server();
		server.join("alice", false);
		// Counts arrive over TCP on another thread, so each poll waits up to 5 seconds; the count
		// is 1 after the join and 0 after the quit.
		assertEquals("count name=alice&st=on&pon=1", site.printed.poll(5, TimeUnit.SECONDS));
		server.quit("alice");
		assertEquals("count name=alice&st=off&pon=0", site.printed.poll(5, TimeUnit.SECONDS));
	}
}

// Stand-in for the Minecraft server and its Bukkit API: it loads plug-ins from their plugin.yml, dispatches commands,
// keeps the online players, fires join and quit events, runs scheduled tasks by ticks and serves an economy.
// Its main is the server console, started in a server folder with the plug-in jars in plugins/; it ticks between the lines typed.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	public final Economy economy = new Economy();
	public final CommandSender console = new CommandSender("CONSOLE");

	public Server() {
		// Each new Server replaces the one Bukkit.getServer returns, where Bukkit's setServer
		// refuses a second server.
		Bukkit.server = this;
		new File("plugins").mkdir();
		servicesManager.register(Economy.class, economy);
	}

	/** Creates the main class that the loader's plugin.yml names and takes the commands that it declares. */
	public void load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		for (Object command : ((Map<?, ?>) description.get("commands")).keySet())
			commands.put((String) command, plugin);
		plugins.add(plugin);
	}

	public void enable() {
		for (JavaPlugin plugin : plugins)
			plugin.onEnable();
	}

	public void disable() {
		for (JavaPlugin plugin : plugins)
			plugin.onDisable();
	}

	public Player join(String name, boolean op) throws Exception {
		Player player = new Player(name, op);
		players.put(name, player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
		return player;
	}

	public void quit(String name) throws Exception {
		pluginManager.callEvent(new PlayerQuitEvent(Objects.requireNonNull(players.get(name))));
		players.remove(name);
	}

	/** A command typed without its slash: the label, then the arguments split on spaces. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		// The onCommand result is ignored here, and plugin.yml aliases and permissions are not
		// read, unlike Bukkit, which sends the usage when onCommand gives false.
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null)
			sender.sendMessage("Unknown command.");
		else
			plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	/**
	 * Returns nothing, where Bukkit's broadcastMessage returns the number of recipients.
	 */
	public void broadcastMessage(String message) {
		for (Player player : players.values())
			player.sendMessage(message);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
		Server server = new Server();
		for (File jar : new File("plugins").listFiles((folder, name) -> name.endsWith(".jar")))
			server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
		server.enable();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line.trim());
			} catch (IOException e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		// The main thread: each line typed, else a tick, about 20 a second.
		for (String line; !"stop".equals(line = lines.poll(50, TimeUnit.MILLISECONDS));) {
			if (line == null)
				server.scheduler.tick(1);
			else
				try {
					server.type(line);
				} catch (Exception e) {
					System.out.println("Unknown line. Lines: join NAME [op], quit NAME, NAME /COMMAND, /COMMAND, tick N, inv NAME, stop");
				}
		}
		server.disable();
	}

	private void type(String line) throws Exception {
		String[] words = line.split(" +");
		if (line.startsWith("/") || words.length > 1 && words[1].startsWith("/"))
			dispatch(line.startsWith("/") ? console : Objects.requireNonNull(players.get(words[0])), line.substring(line.indexOf('/') + 1));
		else if (words[0].equals("join") && (words.length == 2 || words.length == 3 && words[2].equals("op")))
			join(words[1], words.length == 3);
		else if (words[0].equals("quit"))
			quit(words[1]);
		else if (words[0].equals("tick"))
			scheduler.tick(Long.parseLong(words[1]));
		else if (words[0].equals("inv"))
			System.out.println(words[1] + ": items " + players.get(words[1]).getInventory().items + ", balance " + economy.getBalance(words[1]));
		else
			throw new IllegalArgumentException(line);
	}
}

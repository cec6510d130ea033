// Stand-in for the Bukkit API: who types a command, the console or a player; it keeps and prints each message it gets.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandSender {
	private final String name;
	public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	public CommandSender(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		messages.add(message);
		System.out.println("[to " + name + "] " + message);
	}
}

// Stand-in for the Bukkit API: the command that the stand-in server hands to a plug-in's onCommand.
package org.bukkit.command;

public class Command {
}

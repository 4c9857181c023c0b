// Stand-in for the Bukkit API's command: the plug-in reads nothing from it.
package org.bukkit.command;

public class Command {
}

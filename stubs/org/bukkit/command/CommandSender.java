// Stand-in for the Bukkit API's command sender: messages are printed to the server's console,
// each line after the sender's prefix.
package org.bukkit.command;

import java.io.PrintStream;

public class CommandSender {
	private final String prefix;
	private final PrintStream out;

	public CommandSender(String prefix, PrintStream out){
		this.prefix = prefix;
		this.out = out;
	}

	public void sendMessage(String message){
		out.println(prefix + message.replace("\n", "\n" + prefix));
	}
}

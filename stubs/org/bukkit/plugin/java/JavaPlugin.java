// Stand-in for the Bukkit API's plug-in base class; the stand-in server creates the plug-in and
// hands it the server and its description.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin {
	private Server server;
	private PluginDescriptionFile description;

	public final void init(Server server, PluginDescriptionFile description){
		this.server = server;
		this.description = description;
	}

	public Server getServer(){
		return server;
	}

	public PluginDescriptionFile getDescription(){
		return description;
	}

	public void onEnable(){
	}

	public void onDisable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}
}

// Stand-in for a Bukkit server, run from the console: it loads the plug-in that plugin.yml names,
// lets players join and hands typed commands to the plug-in. Each input line is one of
//   join NAME IP [PERMISSION...]   NAME /LABEL [ARG...]   /LABEL [ARG...]   stop
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final PluginManager pluginManager = new PluginManager();

	public PluginManager getPluginManager(){
		return pluginManager;
	}

	public static void main(String[] args) throws Exception {
		run(System.in, System.out);
	}

	/** Runs the server in the current directory until "stop" or the end of input. */
	public static void run(InputStream in, PrintStream out) throws Exception {
		PluginDescriptionFile description;
		try(InputStream yml = Server.class.getClassLoader().getResourceAsStream("plugin.yml")){
			description = new PluginDescriptionFile(yml);
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		Server server = new Server();
		plugin.init(server, description);
		plugin.onEnable();
		CommandSender console = new CommandSender("", out);
		Map<String, Player> players = new HashMap<String, Player>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while((line = reader.readLine()) != null && !line.trim().equals("stop")){
			String[] words = line.trim().split("\\s+");
			try{
				if(words[0].equals("join") && words.length >= 3){
					Player player = new Player(words[1], words[2], Arrays.asList(words).subList(3, words.length), out);
					players.put(words[1], player);
					server.getPluginManager().callEvent(new PlayerJoinEvent(player));
				}
				else if(words[0].startsWith("/")){
					dispatch(plugin, description, console, words, 0);
				}
				else if(words.length >= 2 && words[1].startsWith("/") && players.containsKey(words[0])){
					dispatch(plugin, description, players.get(words[0]), words, 1);
				}
				else if(!line.isBlank()){
					out.println("Unknown line (no such player?): " + line);
				}
			}
			catch(Exception e){
				out.println("Error: " + e);
			}
		}
		plugin.onDisable();
	}

	/** words[first] is "/LABEL"; the words after it are the arguments. */
	private static void dispatch(JavaPlugin plugin, PluginDescriptionFile description, CommandSender sender, String[] words, int first){
		String label = words[first].substring(1);
		Map<String, Object> command = description.getCommands().get(label.toLowerCase());
		if(command == null){
			sender.sendMessage("Unknown command");
		}
		else if(!plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, first + 1, words.length))){
			sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
		}
	}
}

/*
 * Records the IP of each joining player under their display name in an in-memory list of
 * playerEntry records, answers moderator queries through /pt and admin edits through /ptadmin, and
 * persists the list with Java serialization. onEnable registers the join listener and loads the
 * list from the .dat file; save is called only from onDisable, so changes reach disk only then,
 * except that deletedatabase removes the file at once. Every lookup uses Collections.binarySearch,
 * so playerDb must stay sorted by playerEntry's case-insensitive name order.
 */
package com.dralevik.playertrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class playerTrace extends JavaPlugin {

	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Resolved against the server's working directory when the class loads; the same folder holds
	 * the CSV export.
	 */
	private static File dbLocation = new File(System.getProperty("user.dir") + File.separator + "plugins" + File.separator + "PlayerTrace" + File.separator + "PlayerIPDatabase.dat");
	private static File printFileLocation = new File (System.getProperty("user.dir") + File.separator + "plugins" + File.separator + "PlayerTrace" + File.separator + "IPList.csv");
	/**
	 * Must stay sorted by playerEntry.compareTo for the binary searches; insertPlayer re-sorts and
	 * deletePlayer removes by index, which keeps the order.
	 */
	private ArrayList<playerEntry> playerDb;
	
	public void onEnable(){
		getServer().getPluginManager().registerEvents(
				new Listener(){
					@EventHandler
					public void playerJoin(PlayerJoinEvent event){
						// The player's socket address carries a port; taking its InetAddress and
						// host address leaves only the textual IP.
						String playerIP = event.getPlayer().getAddress().getAddress().getHostAddress();
						insertIP(event.getPlayer().getDisplayName(), playerIP);
					}
				},this);
		// loadList falls back to a new empty list when the file is missing or cannot be read, as
		// on a first run.
		playerDb=loadList();
		try {
		    MetricsLite metrics = new MetricsLite(this);
		    metrics.start();
		} catch (IOException e) {
		    logger.severe("Metrics failed to start in the Playertrace plugin");
		}
		
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " Has Been Enabled.");
	}
	public void onDisable(){
		save(playerDb);
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + " Has Been Disabled.");
	}
	/**
	 * Returns true when a command was handled; a false return lets Bukkit show the command's usage
	 * text as well as the red message.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		// Console senders are turned away before any subcommand because all replies and permission
		// checks go through a Player.
		if(!(sender instanceof Player)){
			sender.sendMessage("PlayerTrace is only able to be used in-game.");
			return true;
		}
		Player player = (Player) sender;

		
		//////PLAYERTRACE////////
		if(commandLabel.equalsIgnoreCase("pt")){
			if(!player.hasPermission("playertrace.mod")){
				player.sendMessage(ChatColor.RED + "Bukkit sad. bukkit want you to access command, but bukkit cannot let you. bukkit will leak tears :'/( Consult your admin if you think you should have access.");
				return false;
			}
			
			/////////////////commands
			if(args.length>=1&&args.length<=2){
				if(args[0].equals("print")){
					if(args.length!=2){
						player.sendMessage(ChatColor.RED + "Invaild number of arguments");
						return false;
					}
					playerEntry playerToFind = new playerEntry(args[1]);
					// The probe entry only needs a name because compareTo compares names, so "/pt
					// print steve" finds a stored "Steve".
					int pos = Collections.binarySearch(playerDb, playerToFind);
					if(pos<0){
						sender.sendMessage(ChatColor.RED + "Username not valid");
						return false;
					}
					player.sendMessage(playerDb.get(pos).toString());
					return true;
				}
				else if(args[0].equals("findipmatch")){
					if(args.length!=2){
						player.sendMessage(ChatColor.RED + "Invaild number of arguments");
						return false;
					}
					String ip = args[1];
					// Only digits and dots pass, so hostnames and IPv6 text are rejected before
					// searching.
					for(int i=0;i<ip.length();i++){
						char current = ip.charAt(i);
						if(!Character.isDigit(current)&&current!='.'){
							player.sendMessage(ChatColor.RED + "Invaild IP Address");
							return false;
						}
					}
					String ret =findIPMatch(ip);
					// findIPMatch adds nothing to "Matches:" when no stored IP equals the
					// argument.
					if(ret.equals("Matches:")){
						player.sendMessage(ChatColor.RED + "No matches found.");
					}
					else{
						// Drops the trailing ';' that findIPMatch leaves after the last name,
						// turning "Matches: Amy; Bob;" into "Matches: Amy; Bob".
						ret = ret.substring(0, ret.length()-1);
						player.sendMessage(ChatColor.GOLD + ret);
					}
					return true;
				}
				else if(args[0].equals("findaltmatch")){
					if(args.length!=2){
						player.sendMessage(ChatColor.RED + "Invaild number of arguments");
						return false;
					}
					findAltMatch(args[1], player);
					return true;
				}
				else if(args[0].equals("help")||args[0].equals("?")){
					giveHelp(player);
					return true;
				}
				else{
					player.sendMessage(ChatColor.RED+"The command you entered is not a vaild PlayerTrace command");
					return false;
				}
				}
			else{
				player.sendMessage(ChatColor.RED+"Invaild number of arguments for playertrace");
				return false;
			}
			}
		
		//////////PLAYERTRACE ADMIN/////////
		if(commandLabel.equalsIgnoreCase("ptadmin")){
			if(!player.hasPermission("playertrace.admin")){
				player.sendMessage(ChatColor.RED + "Bukkit sad. bukkit want you to access command, but bukkit cannot let you. bukkit will leak tears :'/( Consult your admin if you think you should have access.");
				return false;
			}
			
			//////////////////ADMIN COMMAND
			if(args.length>=1&&args.length<=3){
				if(args[0].equals("insert")){
					if(args.length!=3){
						player.sendMessage(ChatColor.RED + "Invaild number of arguments");
						return false;
					}
					manualInsertion(args[1], args[2], player);
					return true;
				}
				else if(args[0].equals("deleteplayer")){
					if(args.length!=2){
						player.sendMessage(ChatColor.RED + "Invaild number of arguments");
						return false;
					}
					deletePlayer(args[1],player);
					return true;
				}
				else if(args[0].equals("printtofile")){
					printToFile(player);
					return true;
				}
				else if(args[0].equals("deletedatabase")){
					// Clears memory as well as the file; onDisable then writes this empty list
					// back out.
					playerDb.clear();
					if(dbLocation.exists()){
						dbLocation.delete();
					}
					player.sendMessage(ChatColor.GREEN + "The complete player IP database has been " + ChatColor.RED + "deleted");
					return true;
				}
				else if(args[0].equals("help")||args[0].equals("?")){
					giveAdminHelp(player);
					return true;
				}
				else{
					player.sendMessage(ChatColor.RED+"The command you entered is not a vaild PlayerTrace admin tools command");
					return false;
				}	
				}
			else{
				player.sendMessage(ChatColor.RED+"Invaild number of arguments for playertrace admin tools");
				return false;
			}
		}
		return false;


		
	}
	private void giveAdminHelp(Player player){
		player.sendMessage(ChatColor.GOLD + "PlayerTrave Admin Tools:");
		player.sendMessage(ChatColor.BLUE + "/ptadmin insert [user] [ip]" + ChatColor.WHITE +" - Inserts given IP address for specified user");
		player.sendMessage(ChatColor.BLUE + "/ptadmin deleteplayer [user]" + ChatColor.WHITE +" - Deletes the information about specified user");
		player.sendMessage(ChatColor.BLUE + "/ptadmin printtofile" + ChatColor.WHITE +" - Prints the database to a .csv file in the plugin's directory");
		player.sendMessage(ChatColor.BLUE + "/ptadmin deletedatabase" + ChatColor.WHITE +" - Deletes the complete player database");
		return;
	}
	private void giveHelp(Player player){
		player.sendMessage(ChatColor.GOLD + "PlayerTrave Commands:");
		player.sendMessage(ChatColor.BLUE + "/pt print [user]" + ChatColor.WHITE +" - Prints the information about specified user");
		player.sendMessage(ChatColor.BLUE + "/pt findipmatch [ip]" + ChatColor.WHITE +" - Finds all users who have ever logged in with given IP");
		player.sendMessage(ChatColor.BLUE + "/pt findaltmatch [user]" + ChatColor.WHITE +" - Finds all users who have ever logged in with the same IP as specified user");
		return;
	}
	private void printToFile(Player sender) {
		FileWriter outFile = null;
		try {
			printFileLocation.getParentFile().mkdirs();
			outFile = new FileWriter(printFileLocation);
			PrintWriter out = new PrintWriter(outFile);
			for(int i=0;i<playerDb.size();i++){
				playerEntry current = playerDb.get(i);
				String currentPrint = current.name + ",";
				for(int m=0;m<current.ips.size();m++){
					currentPrint += current.ips.get(m);
					if(m<(current.ips.size()-1)){
						currentPrint+=",";
					}
				}
				out.println(currentPrint);
			}
			sender.sendMessage(ChatColor.GREEN + "List successfully printed to file");
			out.close();
			outFile.close();

		} catch (IOException e) {
			sender.sendMessage(ChatColor.RED + "List failed to print to file");
			logger.severe("An error occured while printing IP database to file.");
		}

		
	}
	/**
	 * Removal by index keeps the remaining entries in sorted order, so no re-sort is needed.
	 */
	private void deletePlayer(String usernameToDelete, Player sender){
		playerEntry playerToFind = new playerEntry(usernameToDelete);
		int pos = Collections.binarySearch(playerDb, playerToFind);
		if(pos<0){
			sender.sendMessage(ChatColor.RED + "Username not valid");
			return;
		}
		
		playerDb.remove(pos);
		sender.sendMessage(ChatColor.GREEN + "User record successfully deleted");
	}
	/**
	 * Collects the name of every entry holding any of the target's IPs, with one name added per
	 * shared IP, so a name can appear several times and the target always matches itself; both are
	 * filtered out below.
	 */
	private void findAltMatch(String usernameToFind,Player sender){//Detects alternative accounts
		playerEntry playerToFind = new playerEntry(usernameToFind);
		int pos = Collections.binarySearch(playerDb, playerToFind);
		if(pos<0){
			sender.sendMessage(ChatColor.RED + "Username not valid");
			return;
		}
		playerEntry playerFound = playerDb.get(pos);
		ArrayList<String> playersThatMatch = new ArrayList<String>();		
		for(int i=0;i<playerFound.ips.size();i++){
			String currentMainIP = playerFound.ips.get(i);
			for(int k=0;k<playerDb.size();k++){
				playerEntry currentSearch = playerDb.get(k);
				for(int w=0;w<currentSearch.ips.size();w++){
					String comparsionIP = currentSearch.ips.get(w);
					if(comparsionIP.equals(currentMainIP)){
						playersThatMatch.add(currentSearch.name);
					}
				}
			}
		}
		
		/////REMOVE THE SPECIFIED PLAYERS, AS WELL AS DUPLICATES
		
		for(int i=0;i<playersThatMatch.size();i++){
			String comparisonName = playersThatMatch.get(i);
			if(comparisonName.equalsIgnoreCase(usernameToFind)){
				playersThatMatch.remove(i);
				// Stepping back is needed because remove shifts the next name into slot i, which
				// would otherwise be skipped.
				i--;
			}
		}
		// Keeps the first spelling of each name and drops later case-insensitive repeats, so [Amy,
		// Bob, amy] becomes [Amy, Bob].
		for(int i=0;i<playersThatMatch.size();i++){
			String working = playersThatMatch.get(i);
			for(int m=i+1;m<playersThatMatch.size();m++){
				String compareToWorking = playersThatMatch.get(m);
				if(compareToWorking.equalsIgnoreCase(working)){
					playersThatMatch.remove(m);
					m--;
				}
			}
		}

		//////RETURN LIST
		if(playersThatMatch.size()!=0){
			// Names are joined with "; " and no trailing separator, for example "Matches: Amy;
			// Bob".
			String ret = "Matches:";
			for(int i=0;i<playersThatMatch.size();i++){
				ret+=" " + playersThatMatch.get(i);
				if(i!=playersThatMatch.size()-1){
				ret+=";";
				}
			}
			sender.sendMessage(ChatColor.GOLD + ret);
		}
		else{
			sender.sendMessage(ChatColor.RED + "No matches found.");
		}
		
	}
	
	/**
	 * Appends " name;" for each stored IP equal to the argument; since addIP keeps each entry's
	 * IPs unique, a name appears at most once, and the caller strips the final ';'.
	 */
	private String findIPMatch(String ip){
		String matches = "Matches:";
		for(int i=0;i<playerDb.size();i++){
			playerEntry current = playerDb.get(i);
			for(int j=0;j<current.ips.size();j++){
				String currentIP = current.ips.get(j);
				if(currentIP.equalsIgnoreCase(ip)){
					matches+= " " + current.name + ";";
				}
			}
		}
		return matches;
	}
	
	/**
	 * Applies the same digits-and-dots check as findipmatch, then goes through insertIP, which
	 * creates the player when absent.
	 */
	private void manualInsertion(String username, String ip, Player sender){
		for(int i=0;i<ip.length();i++){
			char current = ip.charAt(i);
			if(!Character.isDigit(current)&&current!='.'){
				sender.sendMessage(ChatColor.RED + "Invaild IP Address");
				return;
			}
		}
		insertIP(username, ip);
		sender.sendMessage(ChatColor.GREEN + "Insertion successful");
	}
	
	/**
	 * Appending and re-sorting the whole list restores the order the binary searches depend on.
	 */
	private void insertPlayer(String username){
		playerEntry newPlayer = new playerEntry(username);
		playerDb.add(newPlayer);
		Collections.sort(playerDb);
	}
	
	/**
	 * An unknown name is added first and the method recurses once; the second search finds the new
	 * entry, so recursion stops there.
	 */
	private void insertIP(String username, String ip){
		playerEntry playerToFind = new playerEntry(username);
		int pos = Collections.binarySearch(playerDb, playerToFind);
		
		if(pos<0){
			logger.info("New player (" + username+ ") has been detected");
			insertPlayer(username);
			insertIP(username,ip);
			return;
		}
		
		playerEntry playerFound = playerDb.get(pos);
		playerFound.addIP(ip);
		

	}
	
	
	/**
	 * The file stream is closed by try-with-resources and the object stream in finally; any
	 * IOException, including a missing file on first run, or an unknown class in the stream yields
	 * an empty list.
	 */
	private ArrayList<playerEntry> loadList(){
		try(FileInputStream fis = new FileInputStream(dbLocation)){
			ObjectInputStream ois = new ObjectInputStream(fis);
			try{
			return (ArrayList<playerEntry>)ois.readObject();
			}
			catch(ClassNotFoundException cnfe){
				logger.severe("Failed to load player IP database. If this is the first time running this plugin ignore this error.");
				return new ArrayList<playerEntry>();
			}
			finally{
				ois.close();
			}
		}
		catch(IOException ioe){
			logger.severe("Failed to load player IP database. If this is the first time running this plugin ignore this error.");
			return new ArrayList<playerEntry>();
		}
	}
	
	/**
	 * Creates the plugin folder if needed, then serializes the whole list, replacing any earlier
	 * file; failures are only logged, so the in-memory data is lost on shutdown if saving fails.
	 */
	private void save(ArrayList<playerEntry> entries){
		try{
			File parentDir = dbLocation.getParentFile();
			if(!parentDir.exists()){
				parentDir.mkdirs();
			}		
			try(FileOutputStream fos = new FileOutputStream(dbLocation)){
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(entries);
				fos.flush();
			}
		}
		catch(IOException ioe){
			logger.severe("Failed to save player IP database." + "Error:" + ioe.getMessage());
		}
	}

}

// Stand-in for the Bukkit API's chat colours: each gives the code that chat text carries.
package org.bukkit;

public enum ChatColor {
	BLUE('9'), GOLD('6'), GREEN('a'), RED('c'), WHITE('f');

	private final char code;

	ChatColor(char code){
		this.code = code;
	}

	public String toString(){
		return "\u00A7" + code;
	}
}

/*
 * Stores one player's name and the set of IPs seen for it, kept sorted and free of duplicates, and
 * orders entries by name ignoring case so lists of entries can be searched with
 * Collections.binarySearch.
 */
package com.dralevik.playertrace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.bukkit.ChatColor;

public class playerEntry implements Serializable, Comparable<playerEntry>{
	/**
	 * The fixed value must match between the class that wrote the database file and the class
	 * reading it, or deserialization fails.
	 */
	private static final long serialVersionUID = -667521873674806369L;
	
	String name;
	ArrayList<String> ips;
	
	public playerEntry(String username){
		ips = new ArrayList<String>();
		name = username;
	}
	
	public void addIP(String ip){
		int pos= Collections.binarySearch(ips, ip);
		if(pos<0){
			ips.add(ip);
			Collections.sort(ips);
		}
		return;
	}

	public String toString(){
		String ret = "" + ChatColor.GOLD + "User: " + name + ChatColor.BLUE + "\nIPs:";
		for(int i=0;i<ips.size();i++){
			// The first IP goes on the "IPs:" line itself; each later one starts a new line.
			if(i==0){
				ret+=" " + ips.get(i);
			}
			else{
				ret+= "\n" + ips.get(i);
			}
		}
		return ret;
	}
	   private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {  
	        //always perform the default de-serialization first  
	        aInputStream.defaultReadObject();  
	    }

	    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {  
	        //perform the default serialization for all non-transient, non-static fields  
	        aOutputStream.defaultWriteObject();  
	    }
	    
	    /**
	     * Case is ignored, so a probe named "steve" matches a stored "Steve" in binary searches.
	     */
	    public int compareTo(playerEntry other) {
	        return name.compareToIgnoreCase(other.name);
	    }
}

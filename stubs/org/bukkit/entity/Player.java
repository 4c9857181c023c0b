// Stand-in for the Bukkit API's player: made by the stand-in server when a player joins.
package org.bukkit.entity;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final String name;
	private final InetSocketAddress address;
	private final Set<String> permissions;

	/** ip must be an IPv4 literal; it is never looked up as a host name. */
	public Player(String name, String ip, Collection<String> permissions, PrintStream out) throws UnknownHostException {
		super(name + "> ", out);
		String[] parts = ip.split("\\.", -1);
		if(parts.length != 4){
			throw new UnknownHostException("Not an IPv4 address: " + ip);
		}
		byte[] bytes = new byte[4];
		for(int i=0;i<4;i++){
			int part = Integer.parseInt(parts[i]);
			if(part<0||part>255){
				throw new UnknownHostException("Not an IPv4 address: " + ip);
			}
			bytes[i] = (byte) part;
		}
		this.name = name;
		this.address = new InetSocketAddress(InetAddress.getByAddress(bytes), 50000);
		this.permissions = new HashSet<String>(permissions);
	}

	public InetSocketAddress getAddress(){
		return address;
	}

	public String getDisplayName(){
		return name;
	}

	public boolean hasPermission(String permission){
		return permissions.contains(permission);
	}
}

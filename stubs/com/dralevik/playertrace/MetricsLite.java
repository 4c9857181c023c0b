// Stand-in for the plug-in statistics client: no statistics server is reachable, so start()
// sends nothing and reports that it did not start.
package com.dralevik.playertrace;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class MetricsLite {
	public MetricsLite(JavaPlugin plugin) throws IOException {
	}

	public boolean start(){
		return false;
	}
}

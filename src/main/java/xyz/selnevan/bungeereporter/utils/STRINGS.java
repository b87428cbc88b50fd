/*
 * Turns & color codes into Minecraft chat color codes.
 */
package xyz.selnevan.bungeereporter.utils;

import net.md_5.bungee.api.ChatColor;

public class STRINGS {
	
	public static String parseColor(String message) {
		return ChatColor.translateAlternateColorCodes('&', message);
	}
	
}

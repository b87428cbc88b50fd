/*
 * Manages config.yml in the plugin's data folder: init writes a default file only when none
 * exists, and getConfig loads the file from disk on every call, so each read sees its current
 * contents. getConfig returns null when the folder or file is missing or loading fails.
 */
package xyz.selnevan.bungeereporter.configuration;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import xyz.selnevan.bungeereporter.BungeeReporter;

public class ConfigManager {
	
	/**
	 * Creates the data folder when it is missing, and writes config.yml with the defaults whenever it
	 * is missing.
	 */
	public void init() {
		File config_folder = BungeeReporter.getInstance().getDataFolder();
		if(!config_folder.exists()) {
			// Only the data folder itself is created, not any missing parent directories.
			config_folder.mkdir();
		}
		File config_file = new File(config_folder.getPath() + "/config.yml");
		if(!config_file.exists()) {
			try {
				if(config_file.createNewFile()) {
					// Loading the freshly created empty file gives an empty configuration, which
					// the defaults are set into before saving.
					Configuration configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(config_file);
					configuration.set("usemysql", "false");
					configuration.set("mysql.host", "localhost:3306");
					configuration.set("mysql.user", "username");
					configuration.set("mysql.password", "password");
					configuration.set("mysql.database", "database");
					// Cooldown is in seconds; the format strings use the placeholders %reporter%,
					// %reported% and %reason%, which MSGManager replaces.
					configuration.set("cooldown", 10);
					configuration.set("format.admin", "%reporter% reported %reported% for reason: %reason%");
					configuration.set("format.user", "You have reported %reported% for reason: %reason%");
					ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, config_file);
				} else {
					BungeeReporter.getInstance().getMsgManager().ConsoleMenssage("&4Could not load configuration file.");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Configuration getConfig() {
		if(BungeeReporter.getInstance().getDataFolder().exists()) {
			File config_file = new File(BungeeReporter.getInstance().getDataFolder().getPath() + "/config.yml");
			try {
				if(config_file.exists()) {
					return ConfigurationProvider.getProvider(YamlConfiguration.class).load(config_file);
				} else {
					BungeeReporter.getInstance().getMsgManager().ConsoleMenssage("&4Could not load configuration file.");
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

/*
 * Acts as the proxy plugin's entry point: on enable it publishes a static instance, makes sure
 * config.yml exists, optionally opens the MySQL connection, and registers /rtp and /report. Other
 * classes reach the config, messages and database through getInstance(), so that field must be set
 * before anything else runs.
 */
package xyz.selnevan.bungeereporter;

import net.md_5.bungee.api.plugin.Plugin;

import xyz.selnevan.bungeereporter.commands.Command_REPORT;
import xyz.selnevan.bungeereporter.commands.Command_RTP;
import xyz.selnevan.bungeereporter.configuration.ConfigManager;
import xyz.selnevan.bungeereporter.database.MySQL;
import xyz.selnevan.bungeereporter.utils.MSGManager;

public class BungeeReporter extends Plugin {

	MSGManager msgManager = new MSGManager();
	static BungeeReporter instance;
	ConfigManager configManager = new ConfigManager();
	/**
	 * Stays null unless the config turns MySQL on at startup.
	 */
	MySQL database = null;

	@Override
	public void onEnable() {
		// Set first, because ConfigManager.init and getConfig find the data folder through
		// getInstance().
		instance = this;
		getConfigManager().init();
		getMsgManager().ConsoleMenssage("Has been enabled!");
		// Only the text false, in any case, skips the database; every other value goes on to
		// connect.
		if(getConfigManager().getConfig().getString("usemysql").equalsIgnoreCase("false")) {
			getMsgManager().ConsoleMenssage("&cPlease setup database and reload bungeecord.");
		} else {
			// The host value is split at the colon: for localhost:3306, element 1 is 3306 and
			// element 0 is localhost, passed in that order.
			database = new MySQL(getInstance(), getConfigManager().getConfig().getString("mysql.host").split(":")[1], getConfigManager().getConfig().getString("mysql.host").split(":")[0],
					getConfigManager().getConfig().getString("mysql.database"), getConfigManager().getConfig().getString("mysql.user"),getConfigManager().getConfig().getString("mysql.password")) ;
			getMsgManager().ConsoleMenssage("&9Testing database connection.");
			database.openConnection();
			database.crearTabla(database, database.getConnection(), instance);
			if(database.checkConnection()) {
				getMsgManager().ConsoleMenssage("&aSUCCESS!");
			} else {
				getMsgManager().ConsoleMenssage("&cERROR!");
			}
		}
		getProxy().getPluginManager().registerCommand(this, new Command_RTP());
		getProxy().getPluginManager().registerCommand(this, new Command_REPORT());
	}
	
	@Override
	public void onDisable() {
		getMsgManager().ConsoleMenssage("Has been disabled!");
	}
	
	public MSGManager getMsgManager() {
		return msgManager;
	}
	
	public static BungeeReporter getInstance() {
		return instance;
	}
	
	public ConfigManager getConfigManager() {
		return configManager;
	}
	
	public MySQL getDatabase() {
		return database;
	}

}

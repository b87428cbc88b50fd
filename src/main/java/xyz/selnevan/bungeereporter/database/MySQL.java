package xyz.selnevan.bungeereporter.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import xyz.selnevan.bungeereporter.BungeeReporter;

/**
 * One connection to the MySQL database named in config.yml. The driver is on the proxy's class path.
 */
public class MySQL {

	String port;
	String host;
	String database;
	String user;
	String password;
	Connection connection = null;

	public MySQL(BungeeReporter plugin, String port, String host, String database, String user, String password) {
		this.port = port;
		this.host = host;
		this.database = database;
		this.user = user;
		this.password = password;
	}

	/**
	 * Opens the connection unless one is already open. A failure is printed, and the connection
	 * stays closed.
	 */
	public void openConnection() {
		if(!checkConnection()) {
			try {
				connection = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/"+database, user, password);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean checkConnection() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Creates the reportstats table when it is missing. Does nothing without an open connection.
	 */
	public void crearTabla(MySQL database, Connection connection, BungeeReporter plugin) {
		if(database.checkConnection()) {
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS `reportstats` (`id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY, `reporter` VARCHAR(255), "
						+ "`reason` TEXT, `reported` VARCHAR(255), `server` VARCHAR(255), `state` VARCHAR(16))");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}

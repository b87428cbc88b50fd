/*
 * Handles /rtp <server>: a player with the admin permission is sent to the named server unless
 * already on it or the name is unknown. This is the command that runs when staff click the server
 * name in a report notice.
 */
package xyz.selnevan.bungeereporter.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import xyz.selnevan.bungeereporter.utils.PERMISSIONS;
import xyz.selnevan.bungeereporter.utils.STRINGS;

public class Command_RTP extends Command {

	public Command_RTP() {
		super("rtp");
	}
	
	@SuppressWarnings("deprecation")

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(player.hasPermission(PERMISSIONS.ADMINPERM.getPermission())) {
				if(args.length < 1 ) {
					player.sendMessage(STRINGS.parseColor("&6Use: &7/rtp <server>"));
				} else if(!args[0].equalsIgnoreCase(null)) {
					// Server names are compared with the player's current server, ignoring case.
					if(!player.getServer().getInfo().getName().equalsIgnoreCase(args[0])) {
						// getServerInfo returns null for a name the proxy does not know, which the
						// next branch reports to the player.
						ServerInfo target = ProxyServer.getInstance().getServerInfo(args[0]);
						if(target != null) {
							player.connect(target);
						} else {
							player.sendMessage(STRINGS.parseColor("&cThis server does not exist."));
						}
					} else {
						player.sendMessage(STRINGS.parseColor("&cYou are already connected to the server."));
					}
				}
			} else {
				player.sendMessage(STRINGS.parseColor("&cYou dont have permission."));
			}
		} else {
			sender.sendMessage(STRINGS.parseColor("&cYou dont have a player."));
		}
	}

}

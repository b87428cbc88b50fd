/*
 * Builds and sends the plugin's chat output: console notices with a fixed prefix, a clickable
 * report notice for every online player holding the notify permission, and a confirmation to the
 * reporter. Both report texts come from the format entries in config, read fresh on each call,
 * with & color codes translated.
 */
package xyz.selnevan.bungeereporter.utils;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import xyz.selnevan.bungeereporter.BungeeReporter;

public class MSGManager {

	private String prefix() {
		return (ChatColor.DARK_GRAY+"["+ChatColor.GOLD+"BungeeReporter"+ChatColor.DARK_GRAY+"] "+ChatColor.WHITE);
	}
	
	private String prefixReport() {
		return (ChatColor.DARK_GRAY+"["+ChatColor.DARK_RED+"REPORT"+ChatColor.DARK_GRAY+"] "+ChatColor.WHITE);
	}
	
	public void ConsoleMenssage(String msg) {
		CommandSender sender = BungeeCord.getInstance().getConsole();
		sender.sendMessage(prefix()+STRINGS.parseColor(msg));
	}
	
	public void AdminMessage(ProxiedPlayer player, String reporter, String reported, String reason) {
		TextComponent message = new TextComponent(prefixReport());
		// Values are color-translated before they are inserted, so & codes the reporter typed in
		// the reason also become colors.
		TextComponent format = new TextComponent(STRINGS.parseColor(BungeeReporter.getInstance().getConfigManager().getConfig().getString("format.admin")
				.replace("%reporter%", STRINGS.parseColor(reporter))
				.replace("%reported%", STRINGS.parseColor(reported))
				.replace("%reason%", STRINGS.parseColor(reason))));
		// Shows the reporter's server name in blue; clicking it runs /rtp with that name, and
		// hovering shows Go to server.
		TextComponent server = new TextComponent(player.getServer().getInfo().getName()+": ");
		server.setColor(ChatColor.BLUE);
		server.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rtp "+player.getServer().getInfo().getName()));
		server.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,new ComponentBuilder("Go to server").create()));
		// Parts appear in this order: report prefix, clickable server name, then the formatted
		// text.
		message.addExtra(server);
		message.addExtra(format);
		for(ProxiedPlayer staff : BungeeReporter.getInstance().getProxy().getPlayers()) {
			if(staff.hasPermission(PERMISSIONS.NOTIFYPERM.getPermission())) {
				staff.sendMessage(message);
			}
		}
	}
	
	public void UserMessage(ProxiedPlayer player, String reported, String reason) {
		player.sendMessage(prefixReport()+STRINGS.parseColor(BungeeReporter.getInstance().getConfigManager().getConfig().getString("format.user")
						.replace("%reported%", STRINGS.parseColor(reported))
						.replace("%reason%", STRINGS.parseColor(reason))));
	}
	
	
}

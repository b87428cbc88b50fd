/*
 * Handles /report: it stores a report as an open row in reportstats, notifies staff and the
 * reporter, and starts a per-player cooldown. A player is cooling down while a task is registered
 * in playerScheduler; that task counts playerSeconds down once a second and removes both entries
 * when it reaches zero.
 */
package xyz.selnevan.bungeereporter.commands;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import xyz.selnevan.bungeereporter.BungeeReporter;
import xyz.selnevan.bungeereporter.utils.STRINGS;

public class Command_REPORT extends Command{
	
	// The scheduler's ticks run on other threads than the commands, so both maps are concurrent.
	ConcurrentHashMap<ProxiedPlayer, Integer> playerSeconds = new ConcurrentHashMap<>();
	/**
	 * A task here blocks a new report; playerSeconds holds the matching seconds left.
	 */
	ConcurrentHashMap<ProxiedPlayer, ScheduledTask> playerScheduler = new ConcurrentHashMap<>();
	
	public Command_REPORT() {
		super("report");
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(args.length < 2) {
				player.sendMessage(STRINGS.parseColor("&6Use: &7/report <player> <reason>"));
			}else if(!playerScheduler.containsKey(player)){
				// Joins every argument after the first with single spaces: for Steve fly hacking
				// the target is Steve and the reason is fly hacking.
				StringBuilder sb = new StringBuilder();
	            for (int i = 1; i < args.length; i++) {
	                sb.append(args[i]);
	                if (i < args.length - 1) {
	                    sb.append(" ");
	                }
	            }
	            // With usemysql set to anything other than true, the command stores and announces
	            // nothing and starts no cooldown.
	            if(BungeeReporter.getInstance().getConfigManager().getConfig().getString("usemysql").equalsIgnoreCase("true")) {
	            	BungeeReporter.getInstance().getDatabase().openConnection();
					try (PreparedStatement statement = BungeeReporter.getInstance().getDatabase().getConnection().prepareStatement(
							"INSERT INTO `reportstats`(`reporter`, `reason`, `reported`, `server`, `state`) VALUES (?,?,?,?,'open')")) {
						statement.setString(1, player.getName());
						statement.setString(2, sb.toString());
						statement.setString(3, args[0]);
						statement.setString(4, player.getServer().getInfo().getName());
						statement.executeUpdate();
					} catch (SQLException e) {
						e.printStackTrace();
						// A report that was not stored is neither confirmed nor sent to staff, and
						// starts no cooldown.
						player.sendMessage(STRINGS.parseColor("&cYour report could not be saved."));
						return;
					}
					BungeeReporter.getInstance().getMsgManager().AdminMessage(player, player.getName(), args[0], sb.toString());
					BungeeReporter.getInstance().getMsgManager().UserMessage(player, args[0], sb.toString());
					// The configured cooldown is taken as whole seconds, matching the one-second
					// period of the task below.
					playerSeconds.put(player, BungeeReporter.getInstance().getConfigManager().getConfig().getInt("cooldown"));
					// Counts the cooldown down once per second and frees the player when it runs out
					playerScheduler.put(player, BungeeReporter.getInstance().getProxy().getScheduler().schedule(BungeeReporter.getInstance(), new Runnable() {
						
						@Override
						public void run() {
							// With cooldown 10, the tenth tick, about ten seconds in, brings the
							// count to 0, so the task cancels itself and both entries go; a
							// cooldown of 0 or less ends at the first tick.
							playerSeconds.put(player, playerSeconds.get(player)-1);
							if(playerSeconds.get(player) <= 0) {
								playerScheduler.get(player).cancel();
								playerSeconds.remove(player);
								playerScheduler.remove(player);
							}
						}
					}, 1L, 1L, TimeUnit.SECONDS));
	            }
			} else {
				// Reached while a task is still registered; shows the seconds left from
				// playerSeconds.
				sender.sendMessage(STRINGS.parseColor("&cYou have &e"+playerSeconds.get(player)+" &cseconds left to reuse the command"));
			}
		}else {
			// Console and other non-player senders are refused here.
			sender.sendMessage(STRINGS.parseColor("&cYou dont have permission."));
		}
	}

}

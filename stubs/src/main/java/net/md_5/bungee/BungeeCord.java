/*
 * A stand-in for the BungeeCord proxy, a host program that no registry serves. It has no network:
 * its servers are the names given on the command line, its players and their commands are lines
 * typed on standard input, and what they are sent is printed. It loads the plug-ins in plugins/
 * with the API's own PluginManager. Only what the plug-in and that manager call does anything.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	final Logger logger = Logger.getLogger("BungeeCord");
	final PluginManager pluginManager = new PluginManager(this);
	final Map<String, ServerInfo> servers = new HashMap<>();
	final Map<String, ProxiedPlayer> players = new HashMap<>();
	final CommandSender console = new StandIn("CONSOLE", null, Collections.emptyList()).as(CommandSender.class);
	final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	// PluginManager asks it whether to log each command: never here.
	final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {ProxyConfig.class}, (self, method, args) -> false);

	// Runs schedule(plugin, task, delay, period, unit) for real; the task it returns can be cancelled.
	final TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {TaskScheduler.class}, (self, method, args) -> {
		// Only the five-argument schedule works. BungeeCord's scheduler also serves runAsync, the
		// delay-only schedule and the cancel methods, which throw here.
		if(!method.getName().equals("schedule") || args.length != 5) {
			throw unsupported();
		}
		ScheduledFuture<?> future = executor.scheduleAtFixedRate((Runnable) args[1], (long) args[2], (long) args[3], (TimeUnit) args[4]);
		return Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {ScheduledTask.class}, (task, taskMethod, taskArgs) -> {
			// The returned task supports only cancel, whereas BungeeCord's task also reports its
			// id, owner and runnable.
			if(!taskMethod.getName().equals("cancel")) {
				throw unsupported();
			}
			future.cancel(false);
			return null;
		});
	});

	/**
	 * java -jar bungeecord.jar <server>... in a folder whose plugins/ holds the plug-in jars.
	 */
	public static void main(String[] args) throws IOException {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		for(String name : args) {
			proxy.servers.put(name, proxy.new StandIn(name, null, Collections.emptyList()).as(ServerInfo.class));
		}
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for(String line = input.readLine(); line != null && !line.equals("end"); line = input.readLine()) {
			try {
				proxy.type(line);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		for(Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		proxy.executor.shutdownNow();
	}

	/**
	 * "join <player> <server> [permission...]", "<player> /<command> [args...]" or, for the console,
	 * "/<command> [args...]".
	 */
	void type(String line) {
		String[] words = line.split(" ");
		if(words[0].equals("join")) {
			ServerInfo server = Objects.requireNonNull(servers.get(words[2]), "No server " + words[2]);
			players.put(words[1], new StandIn(words[1], server, Arrays.asList(words).subList(3, words.length)).as(ProxiedPlayer.class));
		} else if(line.startsWith("/")) {
			pluginManager.dispatchCommand(console, line.substring(1));
		} else {
			ProxiedPlayer player = Objects.requireNonNull(players.get(words[0]), "No player " + words[0]);
			pluginManager.dispatchCommand(player, line.substring(words[0].length() + 2));
		}
	}

	/**
	 * A player on a server, the console (no server), or a server itself, as a dynamic proxy of the
	 * interface asked for. A player's connection to its server is the same stand-in.
	 */
	class StandIn implements InvocationHandler {

		final String name;
		ServerInfo server;
		final List<String> permissions;

		StandIn(String name, ServerInfo server, List<String> permissions) {
			this.name = name;
			this.server = server;
			this.permissions = permissions;
		}

		<T> T as(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {type}, this));
		}

		@Override
		public Object invoke(Object self, Method method, Object[] args) {
			switch(method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "hashCode":
				return name.hashCode();
			case "equals":
				return self == args[0];
			case "hasPermission":
				return permissions.contains(args[0]);
			case "getServer":
				return as(Server.class);
			case "getInfo":
				return server;
			case "sendMessage":
				String text = args[0] instanceof BaseComponent ? text((BaseComponent) args[0]) : (String) args[0];
				// Messages are printed to standard output rather than sent to a client. The
				// "[name] " prefix appears only when the recipient has a server.
				System.out.println((server == null ? "" : "[" + name + "] ") + ChatColor.stripColor(text));
				return null;
			case "connect":
				server = (ServerInfo) args[0];
				System.out.println(name + " connected to " + server.getName());
				return null;
			}
			throw unsupported();
		}
	}

	// A component's text and its extras' in order, each part that runs a command when clicked
	// followed by " <click: /command>".
	static String text(BaseComponent component) {
		String text = component instanceof TextComponent ? ((TextComponent) component).getText() : "";
		if(component.getClickEvent() != null) {
			text += " <click: " + component.getClickEvent().getValue() + ">";
		}
		for(BaseComponent extra : component.getExtra() == null ? Collections.<BaseComponent>emptyList() : component.getExtra()) {
			text += text(extra);
		}
		return text;
	}

	static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not in the stand-in proxy");
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty, whereas BungeeCord returns the disabled_commands list from its config.yml.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	// The host's other members, which nothing here calls.
	public String getName() { throw unsupported(); }
	public String getVersion() { throw unsupported(); }
	public String getTranslation(String name, Object... args) { throw unsupported(); }
	/**
	 * BungeeCord looks up an online player by name; this throws, leaving getPlayers as the only
	 * way to reach players.
	 */
	public ProxiedPlayer getPlayer(String name) { throw unsupported(); }
	public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
	public Map<String, ServerInfo> getServers() { throw unsupported(); }
	public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
	public ReconnectHandler getReconnectHandler() { throw unsupported(); }
	public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
	public void stop() { throw unsupported(); }
	public void stop(String reason) { throw unsupported(); }
	public void registerChannel(String channel) { throw unsupported(); }
	public void unregisterChannel(String channel) { throw unsupported(); }
	public Collection<String> getChannels() { throw unsupported(); }
	public String getGameVersion() { throw unsupported(); }
	public int getProtocolVersion() { throw unsupported(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	public int getOnlineCount() { throw unsupported(); }
	public void broadcast(String message) { throw unsupported(); }
	public void broadcast(BaseComponent... message) { throw unsupported(); }
	public void broadcast(BaseComponent message) { throw unsupported(); }
	public Collection<ProxiedPlayer> matchPlayer(String name) { throw unsupported(); }
	public Title createTitle() { throw unsupported(); }
	public Unsafe unsafe() { throw unsupported(); }
}

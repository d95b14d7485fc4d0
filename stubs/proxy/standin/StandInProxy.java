// Stand-in for the BungeeCord proxy, a host program that no registry serves (only its API). It is
// no proxy and opens no socket: it loads the jars of a plugins folder with the API's own
// PluginManager, as the proxy does, and plays players and backend servers from lines typed on
// standard input. Usage: java standin.StandInProxy <plugins folder> <server>...
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import com.google.common.collect.Lists;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, ServerInfo> locations = new ConcurrentHashMap<>();
    private final Collection<String> channels = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(16);

    private final TaskScheduler scheduler = new TaskScheduler() {
        // This cancel, and the two after it, do nothing (the plugin overload always answers 0),
        // unlike BungeeCord, which stops the matching tasks and, for a plugin, returns how many it
        // cancelled.
        public void cancel(int id) {
        }

        public void cancel(ScheduledTask task) {
        }

        public int cancel(Plugin plugin) {
            return 0;
        }

        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0L, TimeUnit.MILLISECONDS);
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            // The task is handed to the executor, but null is returned, unlike BungeeCord, which
            // returns a ScheduledTask that can be cancelled later.
            executor.schedule(logged(task), delay, unit);
            return null;
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            executor.scheduleAtFixedRate(logged(task), delay, period, unit);
            return null;
        }

        public Unsafe unsafe() {
            return null;
        }
    };

    // The console holds every permission.
    private final CommandSender console = stand(CommandSender.class, (self, method, args) -> switch (method.getName()) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> print("console", args[args.length - 1]);
        default -> null;
    });

    public StandInProxy(File pluginsFolder, List<String> serverNames) {
        this.pluginsFolder = pluginsFolder;

        for (String name : serverNames) {
            servers.put(name, server(name));
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");

        final StandInProxy proxy = new StandInProxy(new File(args[0]), List.of(args).subList(1, args.length));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) {
                    proxy.type(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        proxy.stop();
    }

    private void type(String line) {
        final String[] words = line.split(" +");

        switch (words[0]) {
            case "join" -> {
                final ProxiedPlayer player = player(words[1]);
                players.put(words[1], player);
                pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> {
                }));
                connect(player, servers.get(words[2]));
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerDisconnectEvent(players.remove(words[1])));
                locations.remove(words[1]);
            }
            case "ping" -> {
                final ServerPing ping = new ServerPing();
                // The maximum of 1000 is fixed, unlike BungeeCord, which takes the player limit
                // from its configuration.
                ping.setPlayers(new ServerPing.Players(1000, players.size(), null));
                pluginManager.callEvent(new ProxyPingEvent(null, ping, (event, error) ->
                        System.out.println("Ping: " + event.getResponse().getPlayers().getOnline() + " players online")));
            }
            case "message" -> {
                // A plug-in message from a backend server, with a player on it as the receiver.
                final ServerInfo info = servers.get(words[1]);
                final ProxiedPlayer receiver = info.getPlayers().stream().findFirst().orElse(null);
                final ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF(words[2]);
                // The channel tag is always Xenon and the payload is only the second word written
                // as UTF, unlike BungeeCord, which passes on whatever channel and bytes the
                // backend sent.
                pluginManager.callEvent(new PluginMessageEvent(connection(info), receiver, "Xenon", out.toByteArray()));
            }
            default -> {
                if (!pluginManager.dispatchCommand(console, line)) {
                    System.out.println("Unknown command: " + line);
                }
            }
        }
    }

    private Object connect(ProxiedPlayer player, ServerInfo target) {
        // Only ServerConnectedEvent fires here, and nothing can refuse the move, unlike
        // BungeeCord, which also fires ServerConnectEvent before it and ServerSwitchEvent after
        // it.
        locations.put(player.getName(), target);
        pluginManager.callEvent(new ServerConnectedEvent(player, connection(target)));
        System.out.println(player.getName() + " connected to " + target.getName());
        return null;
    }

    private ProxiedPlayer player(String name) {
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));

        return stand(ProxiedPlayer.class, (self, method, args) -> switch (method.getName()) {
            case "getName" -> name;
            case "getUniqueId" -> uuid;
            case "connect" -> connect((ProxiedPlayer) self, (ServerInfo) args[0]);
            case "sendMessage" -> print(name, args[args.length - 1]);
            default -> null;
        });
    }

    private ServerInfo server(String name) {
        return stand(ServerInfo.class, (self, method, args) -> switch (method.getName()) {
            case "getName" -> name;
            case "getPlayers" -> players.values().stream().filter(player -> locations.get(player.getName()) == self).toList();
            case "canAccess" -> true;
            case "sendData" -> received(name, (String) args[0], (byte[]) args[1]);
            case "ping" -> {
                // A backend server answers with the number of stand-in players on it.
                final ServerPing ping = new ServerPing();
                ping.setPlayers(new ServerPing.Players(1000, ((ServerInfo) self).getPlayers().size(), null));
                ((Callback<ServerPing>) args[0]).done(ping, null);
                yield null;
            }
            default -> null;
        });
    }

    private Server connection(ServerInfo info) {
        return stand(Server.class, (self, method, args) -> switch (method.getName()) {
            case "getInfo" -> info;
            case "sendData" -> received(info.getName(), (String) args[0], (byte[]) args[1]);
            default -> null;
        });
    }

    /**
     * Prints what a backend server receives: the channel, the UTF subchannel and an int after it.
     */
    private static Object received(String server, String channel, byte[] data) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        final String subchannel = in.readUTF();
        System.out.println("[" + server + "] " + channel + ": " + subchannel + (in.available() >= 4 ? " " + in.readInt() : ""));
        return null;
    }

    private static Object print(String recipient, Object message) {
        final String text = message instanceof BaseComponent[] components ? BaseComponent.toPlainText(components)
                : message instanceof BaseComponent component ? component.toPlainText()
                : ChatColor.stripColor(String.valueOf(message));
        System.out.println("[" + recipient + "] " + text);
        return null;
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }

    /**
     * An object of an API interface whose methods answer through the handler; where it answers
     * null for a primitive, the primitive's zero.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    final Object result = handler.invoke(self, method, args);
                    final Class<?> returned = method.getReturnType();
                    return result == null && returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : result;
            }
        });
    }

    public String getName() {
        return "StandInProxy";
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * The key itself is returned, unlike BungeeCord, which formats the arguments into a message
     * from its translation bundle.
     */
    public String getTranslation(String name, Object... args) {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }

    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    public ProxiedPlayer getPlayer(UUID uuid) {
        // This is always null, unlike BungeeCord, which looks the UUID up among online players, so
        // a plugin finds players here only by name.
        return null;
    }

    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    public void setReconnectHandler(ReconnectHandler handler) {
    }

    public void stop() {
        stop("Stopping");
    }

    public void stop(String reason) {
        for (Plugin plugin : Lists.reverse(List.copyOf(pluginManager.getPlugins()))) {
            try {
                plugin.onDisable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        logger.info(reason);
        System.exit(0);
    }

    public void registerChannel(String channel) {
        channels.add(channel);
    }

    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    public Collection<String> getChannels() {
        return channels;
    }

    public String getGameVersion() {
        return null;
    }

    public int getProtocolVersion() {
        return 0;
    }

    /**
     * Both overloads return null, unlike BungeeCord, which builds a new ServerInfo.
     */
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return null;
    }

    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return null;
    }

    public CommandSender getConsole() {
        return console;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public int getOnlineCount() {
        return players.size();
    }

    /**
     * All three broadcast overloads drop the message, unlike BungeeCord, which sends it to every
     * online player and the console.
     */
    public void broadcast(String message) {
    }

    public void broadcast(BaseComponent... message) {
    }

    public void broadcast(BaseComponent message) {
    }

    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    public ProxyConfig getConfig() {
        // Every call builds a new object whose methods answer null, false or zero, unlike
        // BungeeCord, which returns its loaded configuration.
        return stand(ProxyConfig.class, (self, method, args) -> null);
    }

    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        // This is always empty, unlike BungeeCord, which returns online players whose names match.
        return List.of();
    }

    /**
     * This is null, unlike BungeeCord, which returns a new Title.
     */
    public Title createTitle() {
        return null;
    }

    public Unsafe unsafe() {
        return null;
    }
}

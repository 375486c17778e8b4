/*
 * A stand-in for the BungeeCord proxy, which no registry here serves; it is not the proxy. It
 * loads the plugin's jar from a plugins folder through the real API's PluginManager, plays the
 * players from standard input (see README.md) and prints what each of them receives. The members
 * that the plugin and the PluginManager call do their work; the rest are plain defaults.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final ScheduledThreadPoolExecutor tasks = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "StandInProxy tasks");
        thread.setDaemon(true);
        return thread;
    });
    private final File pluginsFolder;
    private final PrintStream out;
    private final CommandSender console;
    private final PluginManager pluginManager;

    /**
     * Starts the proxy: loads and enables every plugin jar in the folder.
     */
    public StandInProxy(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.console = new Sender("console", null, null).proxy(CommandSender.class);
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Arguments: the plugin jar, then the proxy's folder (target/standin when left out).
     */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 1 ? args[1] : "target/standin", "plugins");
        folder.mkdirs();
        File jar = new File(args[0]);
        Files.copy(jar.toPath(), new File(folder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        StandInProxy proxy = new StandInProxy(folder, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.handle(line);
        }
        proxy.tasks.shutdown();
        proxy.tasks.awaitTermination(10, TimeUnit.MINUTES);
    }

    /**
     * One action: join, switch, quit, tab, or a player's or the console's /command.
     */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        if (words[0].equals("join") && words.length >= 3) {
            Sender player = new Sender(words[1], words[2], Arrays.asList(words).subList(3, words.length));
            players.put(words[1].toLowerCase(), player.proxy(ProxiedPlayer.class));
            return;
        }
        boolean action = words[0].matches("switch|quit|tab");
        String name = action && words.length > 1 ? words[1] : words[0];
        CommandSender sender = name.equals("console") ? console : players.get(name.toLowerCase());
        ProxiedPlayer player = sender instanceof ProxiedPlayer ? (ProxiedPlayer) sender : null;
        if (sender == null || words.length < 2 || (action && player == null)) {
            out.println("(no such player, or nothing to do: " + line + ")");
            return;
        }
        if (words[0].equals("switch") && words.length == 3) {
            ServerInfo from = player.getServer().getInfo();
            ((Sender) Proxy.getInvocationHandler(player)).server = words[2];
            pluginManager.callEvent(new ServerSwitchEvent(player, from));
        } else if (words[0].equals("quit")) {
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            players.remove(player.getName().toLowerCase());
            ((Sender) Proxy.getInvocationHandler(player)).connected = false;
        } else if (words[0].equals("tab") && words.length >= 3) {
            String typed = line.trim().split(" +", 3)[2] + (line.endsWith(" ") ? " " : "");
            TabCompleteEvent event = pluginManager.callEvent(new TabCompleteEvent(player, player.getServer(), typed, new ArrayList<>()));
            out.println("[" + player.getName() + "] suggestions: " + String.join(", ", event.getSuggestions()));
        } else if (words[1].startsWith("/")) {
            String command = line.trim().split(" +", 2)[1].substring(1);
            if (!pluginManager.dispatchCommand(sender, command)) {
                out.println("[" + sender.getName() + "] (not a proxy command: /" + command + ")");
            }
        } else {
            out.println("(not understood: " + line + ")");
        }
    }

    /**
     * A message as one line: its legacy text, then each hover and click it or its parts hold.
     */
    private static String show(Object message) {
        StringBuilder line = new StringBuilder();
        if (message instanceof BaseComponent || message instanceof BaseComponent[]) {
            BaseComponent[] components = message instanceof BaseComponent ? new BaseComponent[] {(BaseComponent) message} : (BaseComponent[]) message;
            line.append(BaseComponent.toLegacyText(components));
            for (BaseComponent component : components) {
                events(component, line);
            }
        } else {
            line.append(message);
        }
        return line.toString().replace("\n", "\\n");
    }

    private static void events(BaseComponent component, StringBuilder line) {
        if (component.getHoverEvent() != null) {
            component.getHoverEvent().getContents().forEach(content -> {
                Object value = ((net.md_5.bungee.api.chat.hover.content.Text) content).getValue();
                line.append(" {hover: ").append(value instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) value) : value).append('}');
            });
        }
        if (component.getClickEvent() != null) {
            line.append(" {click: ").append(component.getClickEvent().getAction().name().toLowerCase()).append(' ').append(component.getClickEvent().getValue()).append('}');
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(extra -> events(extra, line));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static UnsupportedOperationException unsupported(Object method) {
        return new UnsupportedOperationException("not in the stand-in proxy: " + method);
    }

    private static ServerInfo serverInfo(String name) {
        return stand(ServerInfo.class, (self, method, args) -> {
            if (method.getName().equals("getName") || method.getName().equals("toString")) {
                return name;
            }
            throw unsupported(method);
        });
    }

    /**
     * A player, or the console when it has no server: it holds the permissions named, or every
     * permission when given none.
     */
    private class Sender implements InvocationHandler {

        private final String name;
        private final Collection<String> permissions;
        private String server;
        private boolean connected = true;

        Sender(String name, String server, Collection<String> permissions) {
            this.name = name;
            this.server = server;
            this.permissions = permissions;
        }

        <T> T proxy(Class<T> type) {
            return stand(type, this);
        }

        @Override
        public Object invoke(Object self, java.lang.reflect.Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "isConnected":
                    return connected;
                case "sendMessage":
                    out.println("[" + name + "] " + show(args[args.length - 1]));
                    return null;
                case "sendTitle":
                    ((Title) args[0]).send((ProxiedPlayer) self);
                    return null;
                case "getServer":
                    ServerInfo info = serverInfo(server);
                    return stand(Server.class, (connection, called, calledArgs) -> {
                        if (called.getName().equals("getInfo")) {
                            return info;
                        }
                        throw unsupported(called);
                    });
                default:
                    throw unsupported(method);
            }
        }
    }

    @Override
    public Title createTitle() {
        String[] lines = {"", ""};
        return stand(Title.class, (self, method, args) -> {
            if (method.getName().equals("title") || method.getName().equals("subTitle")) {
                lines[method.getName().equals("title") ? 0 : 1] = show(args[0]);
            } else if (method.getName().equals("send")) {
                out.println("[" + ((ProxiedPlayer) args[0]).getName() + "] title: " + lines[0] + " | " + lines[1]);
            }
            return self;
        });
    }

    @Override
    public TaskScheduler getScheduler() {
        return stand(TaskScheduler.class, (self, method, args) -> {
            // Only the four-argument schedule with a delay works here; the repeating form,
            // runAsync and cancel throw, while BungeeCord's scheduler supports them all.
            if (method.getName().equals("schedule") && args.length == 4) {
                Runnable task = (Runnable) args[1];
                tasks.schedule(() -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }, (Long) args[2], (TimeUnit) args[3]);
                return null;
            }
            throw unsupported(method);
        });
    }

    @Override
    public ProxyConfig getConfig() {
        return stand(ProxyConfig.class, (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw unsupported(method);
        });
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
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
        return pluginsFolder;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives back the key unformatted and ignores args, where BungeeCord looks the key up in
        // its message bundle and formats it with args.
        return name;
    }

    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Always null in this stub, where BungeeCord returns the connected player with that UUID.
     */
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    /**
     * Always empty here, unlike BungeeCord, which returns the servers from its configuration.
     */
    @Override public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
    /**
     * Makes a ServerInfo for any name, while BungeeCord returns null for a server it does not
     * know; this one answers only getName and toString.
     */
    @Override public ServerInfo getServerInfo(String name) { return serverInfo(name); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    /**
     * Does nothing in this stub, where BungeeCord shuts the proxy down.
     */
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return Collections.emptyList(); }
    @Override public String getGameVersion() { return "stand-in"; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return serverInfo(name); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return serverInfo(name); }
    /**
     * The three broadcast methods drop the message here; BungeeCord sends it to every online
     * player.
     */
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    /**
     * Always empty in this stub, while BungeeCord returns the online players whose names match the
     * given text.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return Collections.emptyList(); }
    @Override public Unsafe unsafe() { return null; }
}

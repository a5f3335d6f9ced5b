/*
 * Stand-in for the Bukkit server: not a Minecraft server. It loads one plug-in jar by its plugin.yml,
 * runs commands, events and scheduled tasks on one main thread, and takes the players' and the
 * console's part from lines of text, printing what the plug-in sends back.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final String ACTIONS = "Actions: join <name> <uuid> <ip> | quit <name> | op <name>"
            + " | [name] /<command> [args] | tab [name] /<command> [args] | stop";

    private final File folder;
    private final PrintStream out;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final CommandSender console = message -> print("to console: " + message);
    private JavaPlugin plugin;

    /** A server whose plugins/ folder is under folder, printing to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0.jar <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]));
        server.print(ACTIONS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
            // each line is one action
        }
        server.stop();
    }

    /** Loads the plug-in of a jar (or class folder) by its plugin.yml and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            map.keySet().forEach(command -> commands.put(command.toString(), new Command(command.toString())));
        }
        plugin = Class.forName(description.get("main").toString(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, commands);
        Bukkit.getLogger().info("Enabling " + name + " v" + description.get("version"));
        onMain(() -> {
            plugin.onEnable();
            return null;
        });
    }

    /** Disables the plug-in and ends the main thread. */
    public void stop() {
        if (mainThread.isShutdown()) {
            return;
        }
        onMain(() -> {
            plugin.onDisable();
            return null;
        });
        mainThread.shutdownNow();
    }

    /** Does the action of one line of input; false for "stop". */
    public boolean handle(String line) {
        try {
            boolean tab = line.startsWith("tab ");
            String rest = tab ? line.substring(4) : line;
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                runCommand(rest.substring(0, slash).trim(), rest.substring(slash + 1), tab);
                return true;
            }
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "join" -> join(words[1], UUID.fromString(words[2]), InetAddress.getByName(words[3]));
                case "quit" -> print(players.remove(words[1]) != null ? words[1] + " left" : words[1] + " is not online");
                case "op" -> {
                    ops.add(words[1]);
                    print(words[1] + " is an operator");
                }
                case "stop" -> {
                    return false;
                }
                case "" -> {
                }
                default -> print(ACTIONS);
            }
        } catch (Exception e) {
            print("Could not do \"" + line + "\": " + e + "\n" + ACTIONS);
        }
        return true;
    }

    private void runCommand(String who, String commandLine, boolean tab) {
        CommandSender sender = who.isEmpty() ? console : players.get(who);
        if (sender == null) {
            print(who + " is not online");
            return;
        }
        // A trailing space asks the tab completer for the next word.
        String[] words = commandLine.split(" ", tab ? -1 : 0);
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            print("Unknown command: /" + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            List<String> suggestions = onMain(() -> command.tabComplete(sender, words[0], args));
            print("suggestions: " + (suggestions == null || suggestions.isEmpty() ? "(none)" : String.join(" ", suggestions)));
        } else {
            onMain(() -> command.execute(sender, words[0], args));
        }
    }

    /** The pre-login event off the main thread, then the login event on it. */
    private void join(String name, UUID uuid, InetAddress address) throws InterruptedException {
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, uuid);
        Thread async = new Thread(() -> callEvent(preLogin), "pre-login " + name);
        async.start();
        async.join();
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + preLogin.getLoginResult() + ": " + preLogin.getKickMessage());
            return;
        }
        Player player = new Player(this, name, uuid);
        // The host name is fixed at localhost:25565 here, while Bukkit gives the address the
        // client used to connect.
        PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost:25565", address, address);
        onMain(() -> {
            callEvent(login);
            return null;
        });
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + login.getResult() + ": " + login.getKickMessage());
            return;
        }
        players.put(name, player);
        print(name + " joined");
    }

    private <T> T onMain(Callable<T> task) {
        try {
            return mainThread.submit(task).get();
        } catch (ExecutionException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error on the main thread", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private void callEvent(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers) {
            // Handlers run in registration order with no priorities or ignoreCancelled option,
            // unlike Bukkit.
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    public void print(String line) {
        out.println(line);
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** The server is its own plug-in manager. */
    public Server getPluginManager() {
        return this;
    }

    /** Each @EventHandler method of the listener is called with the events of its parameter's type. */
    public void registerEvents(Listener listener, JavaPlugin owner) {
        // Only public methods are found here, while Bukkit also registers the listener's
        // non-public handler methods; the owner is ignored.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    /** The server is its own scheduler. */
    public Server getScheduler() {
        return this;
    }

    /** Runs the task on the main thread after delayTicks ticks of 50 ms. */
    public void runTaskLater(JavaPlugin owner, Runnable task, long delayTicks) {
        // Nothing is returned here, while Bukkit returns a BukkitTask that can be cancelled; the
        // owner is ignored.
        mainThread.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS);
    }
}

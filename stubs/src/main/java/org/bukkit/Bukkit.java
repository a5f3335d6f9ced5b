// Stand-in for the Bukkit server API: the static entry point, handing on to the running Server.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    static void setServer(Server running) {
        server = running;
    }

    /**
     * Case-sensitive here; Bukkit's getPlayerExact ignores case.
     */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Logger getLogger() {
        return Logger.getLogger("Server");
    }

    public static Server getScheduler() {
        return server.getScheduler();
    }
}

// Stand-in for the Bukkit server API: the login check on the main thread, once the player exists.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

/**
 * Only two results here; Bukkit's enum also holds KICK_FULL, KICK_BANNED and KICK_WHITELIST.
 */
public class PlayerLoginEvent {

    public enum Result {
        ALLOWED, KICK_OTHER
    }

    private final Player player;
    private final String hostname;
    private final InetAddress address;
    private final InetAddress realAddress;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player, String hostname, InetAddress address, InetAddress realAddress) {
        this.player = player;
        this.hostname = hostname;
        this.address = address;
        this.realAddress = realAddress;
    }

    public Player getPlayer() {
        return player;
    }

    /** The host name and port that the client connected to. */
    public String getHostname() {
        return hostname;
    }

    public InetAddress getAddress() {
        return address;
    }

    public InetAddress getRealAddress() {
        return realAddress;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}

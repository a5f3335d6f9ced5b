// Stand-in for the Bukkit server API: a player of the stand-in Server, whose messages and books are printed.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId;

    public Player(Server server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    /** An operator has every permission; other players have none. */
    public boolean hasPermission(String permission) {
        // Only operators pass here; in Bukkit, a permission whose default is true is granted to
        // every player.
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        server.print("to " + name + ": " + message);
    }

    public void openBook(ItemStack book) {
        BookMeta meta = book.getItemMeta();
        server.print(name + " reads \"" + meta.getTitle() + "\" by " + meta.getAuthor());
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++) {
            server.print("--- page " + (i + 1) + " ---\n" + pages.get(i));
        }
    }
}

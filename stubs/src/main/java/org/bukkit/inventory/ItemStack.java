// Stand-in for the Bukkit server API: an item that holds book meta (the plug-in makes written books only).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;

public class ItemStack {

    private final Material type;
    private BookMeta meta = new BookMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    /** A copy of the item's meta, or null when the item is not a written book. */
    public BookMeta getItemMeta() {
        // Bukkit returns null only for air.
        return type == Material.WRITTEN_BOOK ? meta.copy() : null;
    }

    public void setItemMeta(BookMeta meta) {
        this.meta = meta.copy();
    }
}

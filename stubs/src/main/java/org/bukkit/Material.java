// Stand-in for the Bukkit server API: the one material that the plug-in uses.
package org.bukkit;

public enum Material {
    WRITTEN_BOOK
}

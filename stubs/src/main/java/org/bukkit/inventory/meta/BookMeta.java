// Stand-in for the Bukkit server API: the title, author and pages of a written book.
package org.bukkit.inventory.meta;

import java.util.List;

/**
 * A plain class holding title, author and pages, unlike Bukkit, where BookMeta is an interface.
 */
public class BookMeta {

    private String title;
    private String author;
    private List<String> pages = List.of();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = List.copyOf(pages);
    }

    public BookMeta copy() {
        BookMeta copy = new BookMeta();
        copy.title = title;
        copy.author = author;
        copy.pages = pages;
        return copy;
    }
}

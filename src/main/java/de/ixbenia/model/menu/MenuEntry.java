package de.ixbenia.model.menu;

/**
 * One row of the side menu: an id the menu reacts to, a title, icons and the type that chooses
 * the row's layout.
 */
public class MenuEntry {

    public enum Type {
        BASE, SUB, HORSE, LAST_HORSE
    }

    private final int id;
    private final String title;
    private final int icon;
    private final int highlightedIcon;
    private final Type type;

    public MenuEntry(int id, String title, Type type) {
        // Icon 0 stands for no icon; 0 is never a valid Android resource id.
        this(id, title, 0, 0, type);
    }

    /**
     * Without a highlighted icon, the plain icon is also used for the selected row.
     */
    public MenuEntry(int id, String title, int icon, Type type) {
        this(id, title, icon, icon, type);
    }

    public MenuEntry(int id, String title, int icon, int highlightedIcon, Type type) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        // All fields are final, so an entry cannot change after it is built.
        this.highlightedIcon = highlightedIcon;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getHighlightedIcon() {
        return highlightedIcon;
    }

    public Type getType() {
        return type;
    }
}

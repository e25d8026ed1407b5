/*
 * Holds one guidebook category, all set once in the constructor. The name, description and icon
 * resource are read back through getters for display.
 */
package de.ixbenia.fragments.guidebook;

/**
 * One guidebook category: name, short description and icon.
 */
public class GuidebookEntry {

    private final String name;
    private final String descr;
    private final int id;
    private final int image;

    public GuidebookEntry(String name, String descr, int id, int image) {
        this.name = name;
        this.descr = descr;
        this.id = id;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public int getImage() {
        return image;
    }
}

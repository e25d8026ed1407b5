/*
 * Menu entry of type BASE that also carries a highlighted icon.
 */
package de.ixbenia.model.menu;

public class MainMenuEntry extends MenuEntry {
	public MainMenuEntry(int id, String title, int icon, int highlightedIcon) {
		super(id, title, icon, highlightedIcon, Type.BASE);
	}
}

/*
 * Menu entry of type SUB built from only an id and a title.
 */
package de.ixbenia.model.menu;

public class SubMenuEntry extends MenuEntry {
	public SubMenuEntry(int id, String title) {
		super(id, title, Type.SUB);
	}
}

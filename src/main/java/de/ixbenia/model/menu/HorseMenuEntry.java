/*
 * Menu entry that adds an image URL to the base entry fields; the four-argument constructor fixes
 * the type to HORSE, and the five-argument constructor lets the caller choose the type.
 */
package de.ixbenia.model.menu;

public class HorseMenuEntry extends MenuEntry {
    private static final String TAG = "HorseMenuEntry";
	private String imageUrl;
	public HorseMenuEntry(int id, String title, int icon, String imageUrl) {
		super(id, title, icon, Type.HORSE);
		this.imageUrl = imageUrl;
	}
	
	public HorseMenuEntry(int id, String title, int icon, String imageUrl, Type type) {
		super(id, title, icon, type);
		this.imageUrl = imageUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
}

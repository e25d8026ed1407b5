/*
 * Caches image records from the local SQLite image table in a UUID-keyed map and tracks separately
 * those whose server id is 0, which are the unsynced ones. loadImages rebuilds both maps from the
 * table, and findById falls back to a single-row query when a UUID is not cached. add and save
 * write a record and put it in the cache, with the local row id deciding between insert and
 * update.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ImageManager {

	private final static String TAG = "ImageManager";

	private static final int IO_BUFFER_SIZE = 1024;

	/**
	 * All cached images by UUID; unsynced holds the subset whose server id is 0.
	 */
	private static HashMap<UUID, Image> imageList = new HashMap<UUID, Image>();
	private static HashMap<UUID, Image> unsynced = new HashMap<UUID, Image>();

	private static Context context;

	/**
	 * Both maps are emptied first, so a reload reflects only what the table holds. Rows with a
	 * null or empty UUID are skipped. Any exception ends the load silently, keeping only the rows
	 * read before it.
	 */
	public static void loadImages() {

		try {
			imageList.clear();
			unsynced.clear();

			Database db = IxbeNia.getDatabase();

			Cursor cursor = db.query(String.format("SELECT * FROM %s", Image.TABLE));

			try {
				if (cursor != null) {
					while(cursor.moveToNext()) {
						Image image = inflateCursor(cursor);

						String localUUID = image.getUuid();

						if(localUUID != null && localUUID.length() > 0) {

							imageList.put(UUID.fromString(localUUID), image);

							if(image.getId() == 0) {
								unsynced.put(UUID.fromString(localUUID), image);
							}
						}
					}
				}
			} finally {
				// this gets called even if there is an exception somewhere above
				if (cursor != null) cursor.close();
			}

		} catch(Exception e) {
		}
	}

	/**
	 * Returns null for a null, empty or malformed UUID and when no row matches. A found image is
	 * cached in imageList but not added to unsynced.
	 */
	private static Image loadImageOnDemand(String localUUID) {
		if(localUUID == null || localUUID.length() == 0) {
			return null;
		}

		try {
			// Only well-formed UUIDs reach the query, so no quotes can be injected
			UUID.fromString(localUUID);

			Database db = IxbeNia.getDatabase();

			Cursor cursor = db.query("SELECT * FROM image WHERE " + Image.KEY_UUID + " = '" + localUUID + "'");

			try {
				if (cursor != null) {
					if(cursor.getCount() > 0) {
						cursor.moveToFirst();

						Image image = inflateCursor(cursor);

						imageList.put(UUID.fromString(localUUID), image);

						return image;
					}
				}
			} finally {
				// this gets called even if there is an exception somewhere above
				if (cursor != null) cursor.close();
			}

		} catch(Exception e) {
		}

		return null;
	}

	/**
	 * Removes only the table rows; the in-memory maps keep their entries until clear is called.
	 */
	public static void clearDatabase() {
		SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

		db.execSQL("DELETE FROM " + Image.TABLE);
	}


	public static void addToUnsyncedList(Image image) {
		// The first image stored for a UUID is kept, and later ones with the same UUID are
		// ignored.
		if(!unsynced.containsKey(UUID.fromString(image.getUuid()))) {
			unsynced.put(UUID.fromString(image.getUuid()), image);
		}
	}

	public static List<Image> getUnsynced() {
		// Returns a copy, so callers can change the list without touching the map.
		return new ArrayList<Image>(unsynced.values());
	}

	private static Image inflateCursor(Cursor cursor) {
		Image image = new Image();

		image.setDBId(cursor.getInt(cursor.getColumnIndex(Image.KEY_ID)));
		image.setId(cursor.getInt(cursor.getColumnIndex(Image.KEY_IMAGE_ID)));
		image.setImageRetina(cursor.getString(cursor.getColumnIndex(Image.KEY_IMAGE_RETINA)));
		image.setImageSmall(cursor.getString(cursor.getColumnIndex(Image.KEY_IMAGE_SMALL)));
		image.setAspectRatio(cursor.getFloat(cursor.getColumnIndex(Image.KEY_ASPECT)));
		image.setUuid(cursor.getString(cursor.getColumnIndex(Image.KEY_UUID)));
		image.setImageRetinaClientUUID(cursor.getString(cursor.getColumnIndex(Image.KEY_IMAGE_RETINA_UUID)));
		image.setImageSmallClientUUID(cursor.getString(cursor.getColumnIndex(Image.KEY_IMAGE_SMALL_UUID)));

		return image;
	}

	public static Image findById(String uuid) {

		if(uuid != null && imageList.containsKey(UUID.fromString(uuid))) {
			return imageList.get(UUID.fromString(uuid));
		}

		return loadImageOnDemand(uuid);
	}

	/**
	 * The image is not added to unsynced here, even when its server id is 0.
	 */
	public static void add(Image image) {
		save(image);
		imageList.put(UUID.fromString(image.getUuid()), image);
	}

	/**
	 * Works like the comment save: a nonzero DBId leads to an update, otherwise the row is
	 * inserted and the new row id is stored on the image.
	 */
	public static long save(Image image) {

		// Existing instances are updated
		if(image.getDBId() != 0) {
			update(image);
			return image.getDBId();
		}

		SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

		ContentValues values = new ContentValues();

		values.put(Image.KEY_IMAGE_ID, image.getId());
		values.put(Image.KEY_IMAGE_RETINA, image.getImageRetina());
		values.put(Image.KEY_IMAGE_SMALL, image.getImageSmall());
		values.put(Image.KEY_ASPECT, image.getAspectRatio());
		values.put(Image.KEY_UUID, image.getUuid());
		values.put(Image.KEY_IMAGE_RETINA_UUID, image.getImageRetinaClientUUID());
		values.put(Image.KEY_IMAGE_SMALL_UUID, image.getImageSmallClientUUID());

		long insert = db.insert(Image.TABLE, null, values);

		image.setDBId((int)insert);

		return insert;
	}

	public static void update(Image image) {
		SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();

		ContentValues values = new ContentValues();

		values.put(Image.KEY_IMAGE_ID, image.getId());
		values.put(Image.KEY_IMAGE_RETINA, image.getImageRetina());
		values.put(Image.KEY_IMAGE_SMALL, image.getImageSmall());
		values.put(Image.KEY_ASPECT, image.getAspectRatio());
		values.put(Image.KEY_UUID, image.getUuid());
		values.put(Image.KEY_IMAGE_RETINA_UUID, image.getImageRetinaClientUUID());
		values.put(Image.KEY_IMAGE_SMALL_UUID, image.getImageSmallClientUUID());

		// Which row to update, based on the ID
		String selection = "id=?";
		String[] selectionArg = { String.valueOf(image.getDBId()) };

		db.update(Image.TABLE, values, selection, selectionArg);
	}

	public static void setContext(Context localContext) {
		context = localContext;
	}

	// Houskeeping
	public static void clear() {
		imageList.clear();
		unsynced.clear();
	}

	public static void removeAllCachedImages() {
		// Clears the disk cache of Universal Image Loader; the image table and the maps are left
		// unchanged.
		ImageLoader.getInstance().clearDiscCache();
	}
}

/*
 * Caches timeline text rows from a SQLite table in two static maps keyed by the UUID parsed from
 * each object's uuid string. objectList holds every text that was loaded, added or fetched on
 * demand. unsynced holds the texts whose object id was 0 at load time, plus any texts passed to
 * addToUnsyncedList. loadTimelineTexts fills both maps from the whole table. findById(String)
 * reads the cache first and falls back to loading a single row from the database. save inserts a
 * row and update rewrites it by its database row id, and add combines insert and caching for texts
 * with an unknown UUID.
 */
package de.ixbenia.model.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.dravavio.databasehelper.Database;
import de.ixbenia.IxbeNia;
import de.ixbenia.model.timeline.TimelineTextObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TimelineTextManager {
    private static final String TAG = "TimelineTextManager";
    /**
     * Shared by all callers because it is static; the same map is filled by loadTimelineTexts,
     * loadTimelineTextOnDemand and add.
     */
    private static HashMap<UUID, TimelineTextObject> objectList = new HashMap<UUID, TimelineTextObject>();
    /**
     * clear() does not empty this map, so entries stay here after the main cache is reset.
     */
    private static HashMap<UUID, TimelineTextObject> unsynced = new HashMap<UUID, TimelineTextObject>();
	
	public static boolean hasUnsyncedEntries() {
        boolean result = false;
        Database db = IxbeNia.getDatabase();
        // Counts rows with object id 0 in the table itself, so the answer reflects the database
        // rather than the unsynced map.
        String query = "SELECT COUNT(*) FROM " + TimelineTextObject.TABLE + " WHERE " + TimelineTextObject.KEY_OBJECT_ID + " = 0";
        Cursor cursor = db.query(query);
        if ((cursor != null)) {
            try {
                // A null or empty cursor leaves result false.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = (cursor.getInt(0) > 0);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
    	
	public static void clearDatabase(boolean softDelete){
		SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
		
		if(softDelete){
			// With softDelete, rows whose object id column is 0 are kept; the in-memory caches are
			// not touched either way.
			db.execSQL("DELETE FROM " + TimelineTextObject.TABLE + " WHERE " + TimelineTextObject.KEY_OBJECT_ID + " != 0");
		} else {
			db.execSQL("DELETE FROM " + TimelineTextObject.TABLE);
		}
		
		db.close();
	}
	
	public static void loadTimelineTexts(){
		Database db = IxbeNia.getDatabase();
		String query = "SELECT * FROM timelinetextobject";
		
		Cursor cursor = db.query(query);
		if ((cursor != null)) {
			try{
				// Rows are read by index up to getCount, so an empty table skips the loop. Any
				// exception, such as a uuid that is not a valid UUID, ends the load, and the rows
				// already read stay in the maps.
				cursor.moveToFirst();
	
				for(int i = 0; i < cursor.getCount(); i++) { //cache all timeline texts from database 
					TimelineTextObject o = inflateCursor(cursor);
					// Loading again overwrites entries with the same UUID, so repeated loads do
					// not duplicate texts.
					objectList.put(UUID.fromString(o.getUuid()), o);

                    if(o.getId() == 0){
                        unsynced.put(UUID.fromString(o.getUuid()), o);
                    }

					//proceed to next row in resultset...
					cursor.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * 
	 * Loads a single timeline text from the database and caches it
	 * 
	 */
	private static TimelineTextObject loadTimelineTextOnDemand(String uuid){
		if(uuid == null || uuid.length() == 0){
			return null;
		}
	
		try {
			Database db = IxbeNia.getDatabase();
			// Single quotes in the uuid are doubled so the value stays inside the SQL string
			// literal.
			String query = "SELECT * FROM " + TimelineTextObject.TABLE + " WHERE uuid = '" + uuid.replace("'", "''") + "'";
			Cursor cursor = db.query(query);
			
			if ((cursor != null)) {
				try{
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						TimelineTextObject o = inflateCursor(cursor);
						// Only objectList is updated here; a loaded text with object id 0 is not
						// added to unsynced.
						objectList.put(UUID.fromString(o.getUuid()), o);
						
						return o;
					} else {
						return null;
					}
					
				} finally {
					cursor.close();
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

    //add object to unsynced list
    public static void addToUnsyncedList(TimelineTextObject o){
        //check if not already in list
        if(!unsynced.containsKey(UUID.fromString(o.getUuid()))){
            unsynced.put(UUID.fromString(o.getUuid()), o);
        }
    }

    public static List<TimelineTextObject> getUnsynced(){
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<TimelineTextObject>(unsynced.values());
    }

	
	/**
	 * 
	 * Inflate Cursor to TimelineTextObject
	 * @param cursor
	 * @return TimelineTextObject
	 */
	private static TimelineTextObject inflateCursor(Cursor cursor){
		TimelineTextObject timelinetext = new TimelineTextObject();
		
		// The object id and the database row id are read from separate columns, KEY_OBJECT_ID and
		// KEY_ID.
		timelinetext.setId(cursor.getInt(cursor.getColumnIndex(TimelineTextObject.KEY_OBJECT_ID)));
		timelinetext.setDBId(cursor.getInt(cursor.getColumnIndex(TimelineTextObject.KEY_ID)));
		timelinetext.setText(cursor.getString(cursor.getColumnIndex(TimelineTextObject.KEY_TEXT)));
		timelinetext.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
		
		return timelinetext;
	}
	
	public static  long save(TimelineTextObject timelinetext){
		SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
		
		ContentValues content = new ContentValues();
		content.put(TimelineTextObject.KEY_OBJECT_ID, timelinetext.getId());
		content.put(TimelineTextObject.KEY_TEXT, timelinetext.getText());
		content.put("uuid", timelinetext.getUuid());
		
		long resultId = db.insert(TimelineTextObject.TABLE, null, content);
		// Narrowed to int and stored as the DB id, which update later uses to find the row;
		// SQLiteDatabase.insert returns -1 on failure, and that value is stored the same way.
		timelinetext.setDBId((int) resultId);
		
		return resultId;
	}

	
	public static void update(TimelineTextObject timelinetext){
		SQLiteDatabase db = IxbeNia.getDatabase().getWriteabledatabase();
		
		ContentValues content = new ContentValues();
		content.put(TimelineTextObject.KEY_OBJECT_ID, timelinetext.getId());
		content.put(TimelineTextObject.KEY_TEXT, timelinetext.getText());
		content.put("uuid", timelinetext.getUuid());
		
		// Matches the row by its id column through getDBId, so the object needs a DB id set by
		// save or inflateCursor.
		db.update(TimelineTextObject.TABLE, content, "id=?", new String[] { "" + timelinetext.getDBId() });
	}
	
	public static void add(TimelineTextObject timelinetext){
		// Only the in-memory cache is checked, not the table.
		if(!objectList.containsKey(UUID.fromString(timelinetext.getUuid()))){
			save(timelinetext);
			objectList.put(UUID.fromString(timelinetext.getUuid()), timelinetext);
		}
	}
	
	public static TimelineTextObject findById(int id){
		// The map is keyed by UUID, so the cached texts are searched for a matching object id.
		for(TimelineTextObject o : objectList.values()){
			// If several cached texts share an id, for example several with id 0, the first one in
			// HashMap iteration order is returned.
			if(o.getId() == id){
				return o;
			}
		}
		return null;
	}
	
	public static TimelineTextObject findById(String uuid){
		// A null uuid skips the cache, and the on-demand loader then returns null for it; a
		// non-null string that is not a UUID makes UUID.fromString throw IllegalArgumentException
		// here.
		if(uuid != null && objectList.containsKey(UUID.fromString(uuid))) {
            return objectList.get(UUID.fromString(uuid));
        } else {
            return loadTimelineTextOnDemand(uuid);
        }
	}
	
	public static void clear(){
		// Only objectList is emptied; unsynced keeps its entries.
		objectList.clear();
	}
}

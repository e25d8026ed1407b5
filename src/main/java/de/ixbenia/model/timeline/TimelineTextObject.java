package de.ixbenia.model.timeline;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;

/**
 * The text of a text TimelineEntry.
 */
public class TimelineTextObject extends TimelineObject {

    /**
     * The table name to store all objects of this class.
     */
    public static String TABLE = "timelinetextobject";
    /**
     * The id column of the database table.
     */
    public static String KEY_ID = "id";
    /**
     * The server id column; 0 while the text is not synced.
     */
    public static String KEY_OBJECT_ID = "objectId";
    public static String KEY_TEXT = "text";
    public static String KEY_UUID = "uuid";

    /**
     * Row key from the database, kept apart from objectId so a text can be stored before the
     * server gives it an id.
     */
    @PrimaryKey(autoIncrement = true)
    private int id;

    /**
     * objectId holds the server id from the JSON "id" key; the database row key is kept separately
     * in id.
     */
    @Identifier
    @JSONElement(key = "id")
    private int objectId;

    @JSONElement(key = "text")
    private String text;

    @JSONElement(key = "uuid")
    private String uuid;

    public TimelineTextObject() {
    }

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    /**
     * Server id, not the row key; TimelineEntry.setTextObject copies this value.
     */
    public int getId() {
        return objectId;
    }

    public void setId(int id) {
        objectId = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

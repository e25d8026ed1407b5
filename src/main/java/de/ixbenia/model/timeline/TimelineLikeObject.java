package de.ixbenia.model.timeline;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;

/**
 * A like of a user on a TimelineEntry. The value picks the smiley; 0 is no like.
 */
public class TimelineLikeObject extends TimelineObject {

    /**
     * The table name to store all objects of this class.
     */
    public static String TABLE = "timelinelikeobject";
    /**
     * The id column of the database table.
     */
    public static String KEY_ID = "id";
    /**
     * The server id column; 0 while the like is not synced.
     */
    public static String KEY_LIKE_ID = "likeId";
    public static String KEY_LIKE_VALUE = "likeValue";
    public static String KEY_LIKE_UUID = "likeUuid";
    public static String KEY_USER_ID = "userId";
    public static String KEY_ENTRY_ID = "entryId";

    @PrimaryKey(autoIncrement = true)
    private int id;

    /**
     * likeId holds the server id from the JSON "id" key; the database row key is kept separately
     * in id.
     */
    @Identifier
    @JSONElement(key = "id")
    private int likeId;

    @JSONElement(key = "value")
    private int likeValue;

    @JSONElement(key = "uuid")
    private String likeUuid;

    /**
     * Server id of the user who gave the like.
     */
    @JSONElement(key = "user_id")
    private int userId;

    /**
     * Holds the entry's server id, not its row key. While that entry is unsynced this is 0, so
     * likes on different unsynced entries cannot be told apart.
     */
    @JSONElement(key = "timeline_entry_id")
    private int entryId;

    public TimelineLikeObject() {
    }

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    /**
     * Works on the server id, not the row key; getDBId gives the row key.
     */
    public int getId() {
        return likeId;
    }

    public void setId(int id) {
        likeId = id;
    }

    public int getLikeValue() {
        return likeValue;
    }

    public void setLikeValue(int likeValue) {
        this.likeValue = likeValue;
    }

    @Override
    public String getUuid() {
        return likeUuid;
    }

    @Override
    public void setUuid(String uuid) {
        likeUuid = uuid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * The server id of the TimelineEntry this like belongs to.
     */
    public int getEntryId() {
        return entryId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }
}

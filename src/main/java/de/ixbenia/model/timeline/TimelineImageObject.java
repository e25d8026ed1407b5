package de.ixbenia.model.timeline;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.Image;
import de.ixbenia.model.manager.ImageManager;

/**
 * The image and its caption of an image TimelineEntry. The Image itself is kept by ImageManager
 * and referenced by its uuid.
 */
public class TimelineImageObject extends TimelineObject {

    /**
     * The table name to store all objects of this class.
     */
    public static String TABLE = "timelineimageobject";
    /**
     * The id column of the database table.
     */
    public static String KEY_ID = "id";
    /**
     * The server id column; 0 while the image object is not synced.
     */
    public static String KEY_OBJECT_ID = "objectId";
    public static String KEY_TEXT = "text";
    public static String KEY_IMAGE_ID = "imageId";
    public static String KEY_IMAGE_UUID = "imageUuid";
    public static String KEY_UUID = "uuid";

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

    /**
     * Server id and client uuid of the Image; not in the JSON of this object, the manager sets them
     * from the nested Image.
     */
    private int imageId;

    private String imageUuid;

    /**
     * The uuid of this object itself, not imageUuid of the Image it shows.
     */
    @JSONElement(key = "uuid")
    private String uuid;

    public TimelineImageObject() {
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

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageUuid() {
        return imageUuid;
    }

    public void setImageUuid(String imageUuid) {
        this.imageUuid = imageUuid;
    }

    /**
     * Looks the image up by imageUuid on each call; null while there is none.
     */
    public Image getImage() {
        // Only imageUuid is used. An image known here only by imageId is not found.
        return ImageManager.findById(imageUuid);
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

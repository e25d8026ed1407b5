/*
 * Holds one image record: a local auto-increment key, the server id, the small and retina variants
 * with their client-side UUIDs, and an aspect ratio. Annotations drive the mapping. JSONElement
 * names the JSON keys, while PrimaryKey, Identifier and Ignore come from the database helper
 * library. The class has no logic beyond getters and setters.
 */
package de.ixbenia.model;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.Ignore;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;

public class Image {

    public static String TABLE = "image";

    public static String KEY_ID = "id";
    public static String KEY_IMAGE_ID = "imageId";
    public static String KEY_UUID = "uuid";
    public static String KEY_IMAGE_SMALL = "imageSmall";
    public static String KEY_IMAGE_RETINA = "imageRetina";
    public static String KEY_ASPECT = "aspectRatio";
    public static String KEY_IMAGE_SMALL_UUID = "imageSmallClientUUID";
    public static String KEY_IMAGE_RETINA_UUID = "imageRetinaClientUUID";

    /**
     * Marked Ignore for the database helper library, unlike every other field.
     */
    @Ignore
    private static final String TAG = "Image";

    /**
     * Local key marked for auto-increment, exposed through getDBId and kept apart from imageId,
     * which comes from the JSON key id.
     */
    @PrimaryKey(autoIncrement = true)
    private int id;

    @Identifier
    @JSONElement(key = "id")
    private int imageId;

    /**
     * Public, and the only data field with neither a JSONElement nor a database annotation.
     */
    public String uuid;

    @JSONElement(key = "image_small")
    private String imageSmall;

    @JSONElement(key = "image_retina")
    private String imageRetina;

    /**
     * Stays 0 until set, since that is a float field's default.
     */
    @JSONElement(key = "image_aspect_ratio")
    private float aspectRatio;

    @JSONElement(key = "image_small_client_uuid")
    private String imageSmallClientUUID;

    @JSONElement(key = "image_retina_client_uuid")
    private String imageRetinaClientUUID;

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    public int getId() {
        return imageId;
    }

    public void setId(int id) {
        imageId = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getImageRetina() {
        return imageRetina;
    }

    public void setImageRetina(String imageRetina) {
        this.imageRetina = imageRetina;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getImageSmallClientUUID() {
        return imageSmallClientUUID;
    }

    public void setImageSmallClientUUID(String imageSmallClientUUID) {
        this.imageSmallClientUUID = imageSmallClientUUID;
    }

    public String getImageRetinaClientUUID() {
        return imageRetinaClientUUID;
    }

    public void setImageRetinaClientUUID(String imageRetinaClientUUID) {
        this.imageRetinaClientUUID = imageRetinaClientUUID;
    }

}

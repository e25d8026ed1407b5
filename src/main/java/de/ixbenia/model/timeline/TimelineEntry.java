package de.ixbenia.model.timeline;

import android.content.res.Resources;
import android.util.Log;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.model.manager.TimelineImageManager;
import de.ixbenia.model.manager.TimelineTextManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.User;
import de.ixbenia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One moment of the timeline. It shows one object, by type: a text, an image or a route, each kept
 * by its own manager and referenced here by server id and client uuid.
 */
public class TimelineEntry {

    private static final String TAG = "TimelineEntry";

    /**
     * Type names as the server sends them in "type", and their ids as getTimelineTypeId gives them.
     */
    public static final String TYPE_TEXT = "Text";
    public static final String TYPE_IMAGE = "Image";
    public static final String TYPE_ROUTE = "Route";
    /**
     * Ids used by getTimelineTypeId; 0 is left for any type name not listed here, including null.
     */
    public static final int TYPE_ID_TEXT = 1;
    public static final int TYPE_ID_IMAGE = 2;
    public static final int TYPE_ID_ROUTE = 3;

    /**
     * shared_on 0: shared with nobody else; the timeline then hides likes and comments.
     */
    public static final int SHARED_ON_NONE = 0;

    /**
     * This must be set through setResources before getTimeBetween is called, because the time-ago
     * strings come from it.
     */
    private static Resources sResources;

    /**
     * The table name to store all objects of this class.
     */
    public static String TABLE = "timelineentry";

    /**
     * The auto-increment row key column, kept apart from KEY_ENTRY_ID, which holds the server id.
     */
    public static String KEY_ID = "id";
    /**
     * The server id column; 0 while the entry is not synced.
     */
    public static String KEY_ENTRY_ID = "entryId";
    public static String KEY_UUID = "uuid";
    public static String KEY_TYPE = "type";
    public static String KEY_CREATED = "created";
    public static String KEY_USER_ID = "userId";
    public static String KEY_TEXT_OBJECT_ID = "textObjectId";
    public static String KEY_IMAGE_OBJECT_ID = "imageObjectId";
    public static String KEY_ROUTE_OBJECT_ID = "routeObjectId";
    public static String KEY_TEXT_OBJECT_UUID = "textObjectUuid";
    public static String KEY_IMAGE_OBJECT_UUID = "imageObjectUuid";
    public static String KEY_ROUTE_OBJECT_UUID = "routeObjectUuid";
    public static String KEY_FACEBOOK_POST_ID = "facebookPostId";
    public static String KEY_SHARED_ON = "sharedOn";
    public static String KEY_ENTRY_IS_DELETED = "isDeleted";

    @PrimaryKey(autoIncrement = true)
    private int id;

    /**
     * entryId holds the server id from the JSON "id" key; the database row key is kept separately
     * in id.
     */
    @Identifier
    @JSONElement(key = "id")
    private int entryId;

    @JSONElement(key = "uuid")
    private String uuid;

    /**
     * Compared case-sensitively with the TYPE_ names, so "text" or null maps to type id 0.
     */
    @JSONElement(key = "type")
    private String type;

    /**
     * Text in the form "yyyy-MM-dd HH:mm:ss", holding GMT wall-clock time like Utils.now().
     */
    @JSONElement(key = "created")
    private String created;

    @JSONElement(key = "user_id")
    private int userId;

    @JSONElement(key = "shared_on")
    private int sharedOn;

    @JSONElement(key = "facebook_post_id")
    private String facebookPostId;

    /**
     * Only the uuid fields are used to find the shown objects, so an object whose server id is
     * still 0 is found all the same.
     */
    private int textObjectId;
    private int imageObjectId;
    private int routeObjectId;
    private String textObjectUuid;
    private String imageObjectUuid;
    private String routeObjectUuid;

    private boolean isDeleted = false;

    /**
     * Posted on this device and not yet confirmed by a reload; kept in memory only.
     */
    private boolean isTemp = false;

    /**
     * Cached author. setUserId clears it when the id changes, so getUser looks the author up
     * again.
     */
    private User user;

    public TimelineEntry() {
    }

    /**
     * Sets the resources the time-ago texts come from.
     */
    public static void setResources(Resources resources) {
        sResources = resources;
    }

    public int getDBId() {
        return id;
    }

    public void setDBId(int id) {
        this.id = id;
    }

    public int getId() {
        return entryId;
    }

    public void setId(int id) {
        entryId = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The type name: "Text", "Image" or "Route".
     */
    public String getTimelineType() {
        return type;
    }

    /**
     * Takes the type name, for example "Image", not a numeric id.
     */
    public void setTimelineTypeId(String type) {
        this.type = type;
    }

    /**
     * The type as number: 1 text, 2 image, 3 route, 0 for anything else.
     */
    public int getTimelineTypeId() {
        if (TYPE_TEXT.equals(type)) {
            return TYPE_ID_TEXT;
        } else if (TYPE_IMAGE.equals(type)) {
            return TYPE_ID_IMAGE;
        } else if (TYPE_ROUTE.equals(type)) {
            return TYPE_ID_ROUTE;
        }
        // No known type, so isText and isImage both return false.
        return 0;
    }

    public boolean isText() {
        return getTimelineTypeId() == TYPE_ID_TEXT;
    }

    public boolean isImage() {
        return getTimelineTypeId() == TYPE_ID_IMAGE;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * The created text parsed in the default zone, as TimelineCommentObject does; the current GMT
     * time when it cannot be parsed.
     */
    public Date getCreatedAsDate() {
        try {
            // A null created makes parse throw the NullPointerException caught below, so the row
            // falls back to the current time instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(created);
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "created: " + created);
            // The entry then reads as just created.
            return Utils.now();
        }
    }

    /**
     * The time since the entry was created, as "x ago" text.
     */
    public String getTimeBetween() {
        // Runs from the current time back to created. sResources must already be set.
        return Utils.timeBetween(sResources, new Date(), getCreatedAsDate());
    }

    /**
     * The time shown on the timeline row: the time since the entry was created.
     */
    public String getLastUpdateTime() {
        return getTimeBetween();
    }

    /**
     * The author; looked up by userId when no User object was set.
     */
    public User getUser() {
        // A failed lookup leaves user null, so the next call tries again.
        if (user == null) {
            user = UserManager.findById(userId);
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // A null user only clears the cache. The old userId stays and is looked up again on the
        // next getUser.
        if (user != null) {
            userId = user.getId();
        }
    }

    public void setUserId(int userId) {
        // Keeps the cached author when the id is unchanged.
        if (user != null && user.getId() != userId) {
            user = null;
        }
        this.userId = userId;
    }

    public int getSharedOn() {
        return sharedOn;
    }

    public void setSharedOn(int sharedOn) {
        this.sharedOn = sharedOn;
    }

    public boolean isSharedOnNone() {
        return sharedOn == SHARED_ON_NONE;
    }

    public String getFacebookPostId() {
        return facebookPostId;
    }

    public void setFacebookPostId(String facebookPostId) {
        this.facebookPostId = facebookPostId;
    }

    public int getTextObjectId() {
        return textObjectId;
    }

    public void setTextObjectId(int textObjectId) {
        this.textObjectId = textObjectId;
    }

    public String getTextObjectUuid() {
        return textObjectUuid;
    }

    public void setTextObjectUuid(String textObjectUuid) {
        this.textObjectUuid = textObjectUuid;
    }

    public TimelineTextObject getTextObject() {
        // Looked up by uuid on every call; textObjectId plays no part.
        return TimelineTextManager.findById(textObjectUuid);
    }

    public void setTextObject(TimelineTextObject textObject) {
        // textObject must not be null. Both ids are copied, so the entry can be stored without
        // keeping the object.
        textObjectId = textObject.getId();
        textObjectUuid = textObject.getUuid();
    }

    public int getImageObjectId() {
        return imageObjectId;
    }

    public void setImageObjectId(int imageObjectId) {
        this.imageObjectId = imageObjectId;
    }

    public String getImageObjectUuid() {
        return imageObjectUuid;
    }

    public void setImageObjectUuid(String imageObjectUuid) {
        this.imageObjectUuid = imageObjectUuid;
    }

    public TimelineImageObject getImageObject() {
        return TimelineImageManager.findById(imageObjectUuid);
    }

    public void setImageObject(TimelineImageObject imageObject) {
        imageObjectId = imageObject.getId();
        imageObjectUuid = imageObject.getUuid();
    }

    public int getRouteObjectId() {
        return routeObjectId;
    }

    public void setRouteObjectId(int routeObjectId) {
        this.routeObjectId = routeObjectId;
    }

    public String getRouteObjectUuid() {
        return routeObjectUuid;
    }

    public void setRouteObjectUuid(String routeObjectUuid) {
        this.routeObjectUuid = routeObjectUuid;
    }

    /**
     * Route objects are not stored on their own, so this is made from the id and uuid the entry
     * keeps; null when the entry has no route object.
     */
    public TimelineRouteObject getRouteObject() {
        // Without a uuid there is nothing to refer to, even when routeObjectId is set.
        if (routeObjectUuid == null) {
            return null;
        }
        TimelineRouteObject routeObject = new TimelineRouteObject();
        routeObject.setId(routeObjectId);
        routeObject.setUuid(routeObjectUuid);
        return routeObject;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setIsTemp(boolean isTemp) {
        this.isTemp = isTemp;
    }
}

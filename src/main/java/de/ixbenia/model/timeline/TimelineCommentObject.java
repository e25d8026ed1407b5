package de.ixbenia.model.timeline;

import android.content.res.Resources;
import android.util.Log;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.R;
import de.ixbenia.annotations.JSONElement;
import de.ixbenia.utils.Utils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class stores all informations about a TimelineObject a comment to a TimelineEntry.
 *
 */
public class TimelineCommentObject extends TimelineObject {

    private static final String TAG = "TimelineCommentObject";  
    /**
     * This must be set through setResources before getTimeBetween is called, because the time-ago
     * strings come from it.
     */
    private static Resources sResources;
    /**
     * The table name to store all objects of this class.
     */
    public static String TABLE = "timelinecommentobject";
    /**
     * The id column of the database table.
     */
    public static String KEY_ID = "id";
    /**
     * The commentId column of the database table.
     */
    public static String KEY_COMMENT_ID = "commentId";
    /**
     * The comment text column of the database table.
     */
    public static String KEY_COMMENT_TEXT = "text";
    /**
     * The commentUuid column of the database table.
     */
    public static String KEY_COMMENT_UUID = "commentUuid";
    /**
     * The userId column of the database table.
     */
    public static String KEY_USER_ID = "userId";
    /**
     * The entryId column of the database table.
     */
    public static String KEY_ENTRY_ID = "entryId";
    /**
     * The created column of the database table.
     */
    public static String KEY_CREATED = "created";
    @PrimaryKey(autoIncrement = true)
    private int id;
    /**
     * commentId holds the server id from the JSON "id" key. The database row key is kept
     * separately in the auto-increment id field.
     */
    @Identifier
    @JSONElement(key = "id")
    private int commentId;
    @JSONElement(key = "text")
    private String text;
    @JSONElement(key = "user_id")
    private int userId;
    @JSONElement(key = "timeline_entry_id")
    private int entryId;
    @JSONElement(key = "created")
    private String created;
    @JSONElement(key = "uuid")
    private String commentUuid;

    public TimelineCommentObject() {
    }

    /**
     * Sets the resources
     * @param resources
     */
    public static void setResources(Resources resources) {
        sResources = resources;
    }

    /**
     * Returns the id of the row in the database table.
     * @return id of the row in the database table.
     */
    public int getDBId() {
        return id;
    }

    /**
     * Sets the id of the row in the database table.
     * @param id of the row in the database table.
     */
    public void setDBId(int id) {
        this.id = id;
    }

    /**
     * Returns the uuid of this comment.
     * @return commentUuid
     */
    @Override
    public String getUuid() {
        return commentUuid;
    }

    @Override
    public void setUuid(String uuid) {
        commentUuid = uuid;
    }

    /**
     * Returns the id of this comment.
     * @return id
     */
    public int getId() {
        return commentId;
    }

    /**
     * Sets the id of this comment.
     * @param id 
     */
    public void setId(int id) {
        commentId = id;
    }

    /**
     * Returns the text of this comment.
     * @return the text of this comment.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of this comment.
     * @param text the text of this comment.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the userId.
     * @return userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Sets the userId of this comment.
     * @param userId
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Gets the entryId. The entry id defines the entryId of the entry for witch the comment is written.
     * @return entryId of this comment.
     */
    public int getEntryId() {
        return entryId;
    }

    /**
     * Sets the entryId for this comment object.
     * @param entryId of this comment.
     */
    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    /**
     * Gets the time when the comment has been added.
     * @return time when the comment has been added.
     */
    public String getCreated() {
        return created;
    }

    /**
     * Sets the time when the comment has been added.
     * @param created the time when the comment has been added.
     */
    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Gets the time between the given date and the date the comment has been added.
     * @param date
     * @return the time between the given date and the date the comment has been added.
     */
    public String getTimeBetween(Date date) {
        // The current time is formatted in GMT and then parsed back in the default zone. This
        // gives a Date whose wall-clock fields match GMT, so it can be compared with created,
        // which is parsed in the default zone. If parsing fails, now falls back to the actual
        // current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();

        try {
            now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(format.format(new Date()));

        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }

        // Units are checked from the largest down and the first non-zero one is returned. For
        // example, 3 days and 5 hours gives the days_ago text with 3. When everything is under an
        // hour, the result is the minute count, which can be 0.
        long years = Utils.yearsBetween(date, now);

        if (years != 0) {
            return MessageFormat.format(sResources.getString(R.string.years_ago), (int) years);
        }

        long months = Utils.monthsBetween(date, now);

        if (months != 0) {
            return MessageFormat.format(sResources.getString(R.string.months_ago), (int) months);
        }

        long days = Utils.daysBetween(date, now);

        if (days != 0) {
            return MessageFormat.format(sResources.getString(R.string.days_ago), (int) days);
        }

        long hours = Utils.hoursBetween(date, now);

        if (hours != 0) {
            return MessageFormat.format(sResources.getString(R.string.hours_ago), (int) hours);
        }

        long minutes = Utils.minutesBetween(date, now);
        return MessageFormat.format(sResources.getString(R.string.minutes_ago), (int) minutes);
    }

    /**
     * Gets the time between the current time and the date the comment has been added.
     * @return the time between the current time and the date the comment has been added.
     */
    public String getTimeBetween() {
        // If created cannot be parsed, the date passed on is null.
        return getTimeBetween(getCreatedAsDate());
    }

    /**
     * Get the created date as Date instance.
     * @return the created date as Date instance.
     */
    public Date getCreatedAsDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(created);
            // The time zone is set after parsing, so it has no effect on the returned date.
            // created is read in the device's default zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return date;
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
            return null;
        }

    }
}

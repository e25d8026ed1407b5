package de.dravavio.databasehelper;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.dravavio.databasehelper.annotations.Identifier;
import de.dravavio.databasehelper.annotations.Ignore;
import de.dravavio.databasehelper.annotations.PrimaryKey;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Image;
import de.ixbenia.model.Location;
import de.ixbenia.model.RoutePlan;
import de.ixbenia.model.Waypoint;
import de.ixbenia.model.poi.Poi;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.model.timeline.TimelineEntry;
import de.ixbenia.model.timeline.TimelineImageObject;
import de.ixbenia.model.timeline.TimelineLikeObject;
import de.ixbenia.model.timeline.TimelineTextObject;
import de.ixbenia.model.user.Preferences;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.Relation;
import de.ixbenia.model.user.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's local SQLite database "ixbenia.db". All tables are created on first open; every table
 * has the auto-increment row key "id", the other columns are named by the models' KEY_ constants.
 * save(object) stores any model that names its table in a static TABLE field.
 */
public class Database extends SQLiteOpenHelper {

    private static final String TAG = "Database";

    public static final String DATABASE_NAME = "ixbenia.db";

    private static final int DATABASE_VERSION = 1;

    private static final String INTEGER = " INTEGER";
    private static final String REAL = " REAL";
    private static final String TEXT = " TEXT";

    /**
     * The instance the static save works on; the last one constructed.
     */
    private static Database sInstance;

    /**
     * Column names per table, lower case to actual name, read once per table.
     */
    private final Map<String, Map<String, String>> mColumns = new HashMap<>();

    public Database(Application application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        sInstance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, User.TABLE,
                User.KEY_USER_ID + INTEGER,
                User.KEY_EMAIL + TEXT,
                User.KEY_PASSWORD + TEXT,
                User.KEY_FACEBOOK_ID + INTEGER,
                User.KEY_FACEBOOK_ACCESS_TOKEN + TEXT,
                User.KEY_IS_LOGIN_USER + INTEGER,
                User.KEY_PREFERENCES_ID + INTEGER,
                User.KEY_PROFILE_ID + INTEGER,
                User.KEY_WANDERREITKARTE_ID + TEXT,
                User.KEY_WANDERREITKARTE_ID_EXPIRATION_DATE + TEXT);
        createTable(db, Profile.TABLE,
                Profile.KEY_PROFILE_ID + INTEGER,
                Profile.KEY_FIRST_NAME + TEXT,
                Profile.KEY_LAST_NAME + TEXT,
                Profile.KEY_BIRTHDATE + TEXT,
                Profile.KEY_LANGUAGE + TEXT,
                Profile.KEY_PROFILE_IMAGE_ID + INTEGER,
                Profile.KEY_PROFILE_IMAGE_UUID + TEXT,
                Profile.KEY_TIMELINE_IMAGE_ID + INTEGER,
                Profile.KEY_TIMELINE_IMAGE_UUID + TEXT,
                Profile.KEY_PREMIUM_DATA_NEEDS_TO_BE_SYNCED + INTEGER,
                Profile.KEY_PREMIUM_STATUS + INTEGER,
                Profile.KEY_PREMIUM_EXPIRATION + TEXT);
        createTable(db, Preferences.TABLE,
                Preferences.KEY_PREFERENCES_ID + INTEGER,
                Preferences.KEY_GCM_REGISTRATION_ID + TEXT,
                Preferences.KEY_PUSH_NOTIFICATIONS + INTEGER,
                Preferences.KEY_HORSES_ARE_PUBLIC + INTEGER,
                Preferences.KEY_ROUTES_ARE_PUBLIC + INTEGER,
                Preferences.KEY_EMAIL_FRIEND + INTEGER,
                Preferences.KEY_EMAIL_ACTIVITY + INTEGER,
                Preferences.KEY_COULD_BE_FOUND + INTEGER,
                Preferences.KEY_COULD_BE_FOUND_NEARBY + INTEGER,
                Preferences.KEY_EMAIL_NEWSLETTER + INTEGER);
        createTable(db, Relation.TABLE,
                Relation.KEY_RELATION_ID + INTEGER,
                Relation.KEY_USER_ID + INTEGER,
                Relation.KEY_TYPE + TEXT,
                Relation.KEY_STATUS_TYPE + TEXT);
        createTable(db, Image.TABLE,
                Image.KEY_IMAGE_ID + INTEGER,
                Image.KEY_UUID + TEXT,
                Image.KEY_IMAGE_SMALL + TEXT,
                Image.KEY_IMAGE_RETINA + TEXT,
                Image.KEY_ASPECT + REAL,
                Image.KEY_IMAGE_SMALL_UUID + TEXT,
                Image.KEY_IMAGE_RETINA_UUID + TEXT);
        createTable(db, Horse.TABLE,
                Horse.KEY_HORSE_ID + INTEGER,
                Horse.KEY_HORSE_UUID + TEXT,
                Horse.KEY_USER_ID + INTEGER,
                Horse.KEY_IMAGE_ID + INTEGER,
                Horse.KEY_IMAGE_UUID + TEXT,
                Horse.KEY_NAME + TEXT,
                Horse.KEY_BIRTHDATE + TEXT,
                Horse.KEY_HORSE_TYPE + INTEGER,
                Horse.KEY_GENDER_TYPE + INTEGER,
                Horse.KEY_RACE + TEXT,
                Horse.KEY_HEIGHT + INTEGER,
                Horse.KEY_WEIGHT + INTEGER,
                Horse.KEY_INSURANCE + TEXT,
                Horse.KEY_INSURANCE_NUMBER + TEXT,
                Horse.KEY_LIFE_NUMBER + TEXT,
                Horse.KEY_SYNCED + INTEGER,
                Horse.KEY_IS_DELETED + INTEGER);
        createTable(db, Poi.TABLE,
                Poi.KEY_ID + INTEGER,
                Poi.KEY_UUID + TEXT,
                Poi.KEY_USER_ID + INTEGER,
                Poi.KEY_TYPE + INTEGER,
                Poi.KEY_TITLE + TEXT,
                Poi.KEY_SUBTITLE + TEXT,
                Poi.KEY_LATITUDE + REAL,
                Poi.KEY_LONGITUDE + REAL,
                Poi.KEY_ALTITUDE + REAL,
                Poi.KEY_IS_SYNCED + INTEGER,
                Poi.KEY_CREATED + TEXT);
        createTable(db, TimelineEntry.TABLE,
                TimelineEntry.KEY_ENTRY_ID + INTEGER,
                TimelineEntry.KEY_UUID + TEXT,
                TimelineEntry.KEY_TYPE + TEXT,
                TimelineEntry.KEY_CREATED + TEXT,
                TimelineEntry.KEY_USER_ID + INTEGER,
                TimelineEntry.KEY_TEXT_OBJECT_ID + INTEGER,
                TimelineEntry.KEY_IMAGE_OBJECT_ID + INTEGER,
                TimelineEntry.KEY_ROUTE_OBJECT_ID + INTEGER,
                TimelineEntry.KEY_TEXT_OBJECT_UUID + TEXT,
                TimelineEntry.KEY_IMAGE_OBJECT_UUID + TEXT,
                TimelineEntry.KEY_ROUTE_OBJECT_UUID + TEXT,
                TimelineEntry.KEY_FACEBOOK_POST_ID + TEXT,
                TimelineEntry.KEY_SHARED_ON + INTEGER,
                TimelineEntry.KEY_ENTRY_IS_DELETED + INTEGER);
        createTable(db, TimelineTextObject.TABLE,
                TimelineTextObject.KEY_OBJECT_ID + INTEGER,
                TimelineTextObject.KEY_TEXT + TEXT,
                TimelineTextObject.KEY_UUID + TEXT);
        createTable(db, TimelineImageObject.TABLE,
                TimelineImageObject.KEY_OBJECT_ID + INTEGER,
                TimelineImageObject.KEY_TEXT + TEXT,
                TimelineImageObject.KEY_IMAGE_ID + INTEGER,
                TimelineImageObject.KEY_IMAGE_UUID + TEXT,
                TimelineImageObject.KEY_UUID + TEXT);
        createTable(db, TimelineLikeObject.TABLE,
                TimelineLikeObject.KEY_LIKE_ID + INTEGER,
                TimelineLikeObject.KEY_LIKE_VALUE + INTEGER,
                TimelineLikeObject.KEY_LIKE_UUID + TEXT,
                TimelineLikeObject.KEY_USER_ID + INTEGER,
                TimelineLikeObject.KEY_ENTRY_ID + INTEGER);
        createTable(db, TimelineCommentObject.TABLE,
                TimelineCommentObject.KEY_COMMENT_ID + INTEGER,
                TimelineCommentObject.KEY_COMMENT_TEXT + TEXT,
                TimelineCommentObject.KEY_COMMENT_UUID + TEXT,
                TimelineCommentObject.KEY_USER_ID + INTEGER,
                TimelineCommentObject.KEY_ENTRY_ID + INTEGER,
                TimelineCommentObject.KEY_CREATED + TEXT);
        createTable(db, Route.TABLE,
                Route.KEY_ROUTE_ID + INTEGER,
                Route.KEY_ROUTE_UUID + TEXT,
                Route.KEY_USER_ID + INTEGER,
                Route.KEY_ROUTE_HORSE_ID + INTEGER,
                Route.KEY_ROUTE_TITLE + TEXT,
                Route.KEY_ROUTE_DESCRIPTION + TEXT,
                Route.KEY_ROUTE_DISTANCE + REAL,
                Route.KEY_ROUTE_DURATION + INTEGER,
                Route.KEY_ROUTE_GROUND_CONDITION + INTEGER,
                Route.KEY_ROUTE_CONDITION + INTEGER,
                Route.KEY_ROUTE_TYPE + INTEGER,
                Route.KEY_ROUTE_RATING + INTEGER,
                Route.KEY_ROUTE_IS_FINISHED + INTEGER,
                Route.KEY_ROUTE_IS_SYNCED + INTEGER,
                Route.KEY_ROUTE_IS_DELETED + INTEGER,
                Route.KEY_ROUTE_CREATED + TEXT,
                Route.KEY_ROUTE_PINKRIBBON + INTEGER,
                Route.KEY_ROUTE_PAUSES + INTEGER,
                Route.KEY_ROUTE_PAUSES_DISTANCE + REAL,
                Route.KEY_ROUTE_PAUSES_DURATION + INTEGER,
                Route.KEY_ROUTE_MAXSPEED + REAL,
                Route.KEY_ROUTE_MINSPEED + REAL);
        createTable(db, Location.TABLE,
                Location.KEY_LOCATION_ID + INTEGER,
                Location.KEY_ROUTE_ID + INTEGER,
                Location.KEY_LOCATION_LATITUDE + REAL,
                Location.KEY_LOCATION_LONGITUDE + REAL,
                Location.KEY_LOCATION_ALTITUDE + REAL,
                Location.KEY_LOCATION_ORDER + INTEGER,
                Location.KEY_LOCATION_TIMESTAMP + INTEGER);
        createTable(db, RoutePlan.TABLE,
                RoutePlan.KEY_TITLE + TEXT,
                RoutePlan.KEY_ROUNDTRACK + INTEGER);
        createTable(db, Waypoint.TABLE,
                Waypoint.KEY_ROUTEPLAN_ID + INTEGER,
                Waypoint.KEY_LATITUDE + REAL,
                Waypoint.KEY_LONGITUDE + REAL,
                Waypoint.KEY_TITLE + TEXT,
                Waypoint.KEY_ORDER + INTEGER);
    }

    /**
     * Creates a table with the row key "id" in front of the given column definitions.
     */
    private static void createTable(SQLiteDatabase db, String table, String... columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        db.execSQL(sql.append(")").toString());
    }

    /**
     * The schema has only one version so far; a newer one starts from empty tables, the server
     * holds everything that was synced.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        List<String> tables = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public SQLiteDatabase getWriteabledatabase() {
        return getWritableDatabase();
    }

    /**
     * Runs a select; the caller closes the cursor.
     */
    public Cursor query(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * Runs a statement that returns no rows.
     */
    public void exec(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Stores the object in the table its class names in a static TABLE field, insert or replace.
     * Non-static fields map to the columns of the same name, except fields marked Ignore; a table
     * column without such a field is read from the object's getter of that name (Relation's userId
     * from getUserId()). The row is matched by the primary key (the PrimaryKey field, else the
     * field "id"); while that is unset, by the Identifier field if it holds a server id (above 0).
     * A new row's id is set back into the primary key field.
     *
     * @return the row id, or -1 if the object could not be stored
     */
    public static long save(Object object) {
        if (sInstance == null || object == null) {
            return -1;
        }
        try {
            return sInstance.saveObject(object);
        } catch (Exception e) {
            Log.e(TAG, "save " + object.getClass().getSimpleName() + ": " + e);
            return -1;
        }
    }

    private long saveObject(Object object) throws Exception {
        Class<?> type = object.getClass();
        String table = (String) type.getField("TABLE").get(null);
        SQLiteDatabase db = getWritableDatabase();
        Map<String, String> columns = getColumns(db, table);

        Field primaryKey = null;
        Field identifier = null;
        ContentValues values = new ContentValues();
        List<String> ignored = new ArrayList<>();

        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                String column = columns.get(field.getName().toLowerCase(Locale.ROOT));
                if (field.isAnnotationPresent(Ignore.class)) {
                    ignored.add(field.getName().toLowerCase(Locale.ROOT));
                    continue;
                }
                if (field.isAnnotationPresent(PrimaryKey.class)
                        || (primaryKey == null && field.getName().equals("id"))) {
                    primaryKey = field;
                }
                if (field.isAnnotationPresent(Identifier.class)) {
                    identifier = field;
                }
                if (column != null && field != primaryKey) {
                    field.setAccessible(true);
                    putValue(values, column, field.get(object));
                }
            }
        }

        // Columns no field covers, from getters
        for (Map.Entry<String, String> column : columns.entrySet()) {
            String name = column.getValue();
            if (values.containsKey(name) || ignored.contains(column.getKey())
                    || (primaryKey != null && primaryKey.getName().equalsIgnoreCase(name))) {
                continue;
            }
            Method getter = findGetter(type, name);
            if (getter != null) {
                putValue(values, name, getter.invoke(object));
            }
        }

        if (primaryKey == null) {
            return db.insert(table, null, values);
        }
        primaryKey.setAccessible(true);
        String keyColumn = columns.get(primaryKey.getName().toLowerCase(Locale.ROOT));
        if (keyColumn == null) {
            keyColumn = primaryKey.getName();
        }
        long key = ((Number) primaryKey.get(object)).longValue();
        String identifierColumn = identifier == null ? null : columns.get(identifier.getName().toLowerCase(Locale.ROOT));

        if (key == 0 && identifierColumn != null) {
            identifier.setAccessible(true);
            Object id = identifier.get(object);
            if (id != null && !(id instanceof Number && ((Number) id).longValue() <= 0)) {
                Cursor cursor = db.rawQuery("SELECT " + keyColumn + " FROM " + table + " WHERE "
                        + identifierColumn + " = ? LIMIT 1", new String[]{String.valueOf(id)});
                try {
                    if (cursor.moveToFirst()) {
                        key = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        long rowId;
        if (key != 0) {
            values.put(keyColumn, key);
            rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            rowId = db.insert(table, null, values);
        }
        if (rowId != -1) {
            if (primaryKey.getType() == int.class) {
                primaryKey.setInt(object, (int) rowId);
            } else if (primaryKey.getType() == long.class) {
                primaryKey.setLong(object, rowId);
            }
        }
        return rowId;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).intValue());
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof String) {
            values.put(column, (String) value);
        }
        // other types (related objects, lists) have no column of their own
    }

    private static Method findGetter(Class<?> type, String column) {
        String name = Character.toUpperCase(column.charAt(0)) + column.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getParameterTypes().length == 0
                    && (method.getName().equalsIgnoreCase("get" + name) || method.getName().equalsIgnoreCase("is" + name))) {
                return method;
            }
        }
        return null;
    }

    /**
     * Column names of a table, keyed by their lower case form (SQLite compares names that way).
     */
    private synchronized Map<String, String> getColumns(SQLiteDatabase db, String table) {
        Map<String, String> columns = mColumns.get(table);
        if (columns == null) {
            columns = new HashMap<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameIndex);
                    columns.put(name.toLowerCase(Locale.ROOT), name);
                }
            } finally {
                cursor.close();
            }
            mColumns.put(table, columns);
        }
        return columns;
    }
}

package de.ixbenia.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One SQLite file per offline map, holding a single row in the map table for its metadata and one
 * row per downloaded tile in the tiles table. It serves stored tiles to osmdroid as an archive
 * file.
 */
public class OfflineMap extends SQLiteOpenHelper implements IArchiveFile {
    /**
     * ENUM with all offline map types.
     */
    public enum Type {
        Undefined,
        Stable,
        Route,
        Region;

        /**
         * Any value other than 1 to 3 maps to Undefined, so an unknown stored number still loads.
         */
        public static Type fromInteger(int value) {
            switch (value) {
                case 1:
                    return Stable;
                case 2:
                    return Route;
                case 3:
                    return Region;
                default:
                    return Undefined;
            }
        }

        /**
         * Inverse of fromInteger, and Undefined is stored as 0. Changing these numbers changes how
         * existing map files are read back.
         */
        public static int toInteger(Type v) {
            switch (v) {
                case Stable:
                    return 1;
                case Route:
                    return 2;
                case Region:
                    return 3;
                default:
                    return 0;
            }
        }
    }

    /**
     * Limit in meters for the average of the two corner distances in isEqual. For example, corners
     * 80 m and 110 m apart average 95 m and still count as equal.
     */
    public final static double EQUAL_MIN_DISTANCE = 100; // 100 Meter

    /**
     * The tags used for this class.
     */
    private final static String TAG = OfflineMap.class.getSimpleName();

    /**
     * The logger object used for this class.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(OfflineMap.class);

    private final static String TABLE_MAP = "map";
    private final static String TABLE_MAP_ID = "_id";
    private final static String TABLE_MAP_TITLE = "title";
    private final static String TABLE_MAP_SUBTITLE = "sub_title";
    private final static String TABLE_MAP_TYPE = "type";
    private final static String TABLE_MAP_TILE_SOURCE = "tile_source";
    private final static String TABLE_MAP_PREVIEW_IMAGE = "preview_image";
    private final static String TABLE_MAP_ZOOM_MIN = "zoom_min";
    private final static String TABLE_MAP_ZOOM_MAX = "zoom_max";
    private final static String TABLE_MAP_NORTH_WEST_LAT = "north_west_lat";
    private final static String TABLE_MAP_NORTH_WEST_LON = "north_west_lon";
    private final static String TABLE_MAP_SOUTH_EAST_LAT = "south_east_lat";
    private final static String TABLE_MAP_SOUTH_EAST_LON = "south_east_lon";
    private final static String TABLE_MAP_CREATED = "created";
    private final static String TABLE_MAP_USER_DATA = "user_data";

    private final static String TABLE_TILES = "tiles";
    private final static String TABLE_TILES_ID = "_id";
    private final static String TABLE_TILES_ZOOM_LEVEL = "zoom_level";
    private final static String TABLE_TILES_TILE_COLUMN = "tile_column";
    private final static String TABLE_TILES_TILE_ROW = "tile_row";
    private final static String TABLE_TILES_TILE_DATA = "tile_data";

    /**
     * Column order in the statement differs from the field order; user_data comes right after
     * sub_title. Keep the format arguments aligned with the placeholders when adding a column.
     */
    private final static String CREATE_MAP_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " %s TEXT," +
                    " %s TEXT," +
                    " %s TEXT," +
                    " %s INTEGER," +
                    " %s TEXT," +
                    " %s BLOB," +
                    " %s INTEGER," +
                    " %s INTEGER," +
                    " %s INTEGER," +
                    " %s INTEGER," +
                    " %s INTEGER," +
                    " %s INTEGER," +
                    " %s TEXT);", TABLE_MAP
            , TABLE_MAP_ID
            , TABLE_MAP_TITLE, TABLE_MAP_SUBTITLE, TABLE_MAP_USER_DATA, TABLE_MAP_TYPE
            , TABLE_MAP_TILE_SOURCE
            , TABLE_MAP_PREVIEW_IMAGE
            , TABLE_MAP_ZOOM_MIN, TABLE_MAP_ZOOM_MAX
            , TABLE_MAP_NORTH_WEST_LAT, TABLE_MAP_NORTH_WEST_LON, TABLE_MAP_SOUTH_EAST_LAT, TABLE_MAP_SOUTH_EAST_LON
            , TABLE_MAP_CREATED);

    /**
     * No unique constraint on column, row and zoom, so inserting the same tile twice yields two
     * rows and inflates the count used by isComplete.
     */
    private final static String CREATE_TILES_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " %s INTEGER,%s INTEGER," +
                    " %s INTEGER," +
                    " %s BLOB);", TABLE_TILES
            , TABLE_TILES_ID
            , TABLE_TILES_ZOOM_LEVEL, TABLE_TILES_TILE_COLUMN
            , TABLE_TILES_TILE_ROW
            , TABLE_TILES_TILE_DATA);

    /**
     * Query string for the first map data from the database.
     */
    private final static String QUERY_FIRST_MAP_ENTRY = String.format("SELECT * FROM %s" +
            " ORDER BY %s ASC LIMIT 1;", TABLE_MAP, TABLE_MAP_CREATED);

    /**
     * Query string for the tile data on the given point in the database.
     */
    private final static String QUERY_TILE_DATA = String.format("SELECT %s FROM %s WHERE" +
            " %s =? AND %s =? AND %s =? LIMIT 1;", TABLE_TILES_TILE_DATA, TABLE_TILES, TABLE_TILES_TILE_COLUMN
            , TABLE_TILES_TILE_ROW, TABLE_TILES_ZOOM_LEVEL);

    /**
     * Query string for checking if the tile on the given point in the database exists.
     */
    private final static String QUERY_HAS_TILE = String.format("SELECT %s FROM %s WHERE" +
            " %s =? AND %s =? AND %s =? LIMIT 1;", TABLE_TILES_ID, TABLE_TILES, TABLE_TILES_TILE_COLUMN
            , TABLE_TILES_TILE_ROW, TABLE_TILES_ZOOM_LEVEL);

    /**
     * Query string to counts the number of tiles in the database.
     */
    private final static String QUERY_TILE_COUNT = String.format("SELECT COUNT(*) FROM %s;", TABLE_TILES);


    private String mFileName;
    private String mUuid;
    private String mTileSource;
    private String mTitle;
    private String mSubtitle;
    private String mUserData;
    private Bitmap mPreviewImage;
    private Type mType;
    private double mZoomMin;
    private double mZoomMax;
    private GeoPoint mNorthWest;
    private GeoPoint mSouthEast;
    private BoundingBox mBoundingBox;
    private Date mCreated;

    /**
     * Opens an existing map file. getReadableDatabase triggers onOpen, which loads all metadata
     * fields from the map table. Without that call every field except file name and uuid stays
     * null or zero.
     */
    OfflineMap(Context context, final String fileName, final String uuid) {
        super(context, fileName, null, 1);
        mFileName = fileName;
        mUuid = uuid;
        // Initialize database
        getReadableDatabase();
    }

    /**
     * Creates a new map file. Fields must be set before getWritableDatabase, because that call
     * runs onCreate, which writes them into the map table.
     */
    OfflineMap(Context context, final String fileName, final String uuid, final String tileSource
            , final String title, final String subtitle, final String userData
            , final Bitmap previewImage, final Type type, final double zoomMin, final double zoomMax
            , final GeoPoint northWest, final GeoPoint southEast) {
        super(context, fileName, null, 1);
        mFileName = fileName;
        mUuid = uuid;
        mTileSource = tileSource;
        mTitle = title;
        mSubtitle = subtitle;
        mUserData = userData;
        mPreviewImage = previewImage;
        mType = type;
        mZoomMin = zoomMin;
        mZoomMax = zoomMax;
        mNorthWest = northWest;
        mSouthEast = southEast;
        // The created date is taken now and stored as a string; reopening restores it only to the
        // precision of that string format.
        mCreated = new Date();

        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
        geoPoints.add(mNorthWest);
        geoPoints.add(mSouthEast);
        mBoundingBox = BoundingBox.fromGeoPoints(geoPoints);

        // Initialize database for writing
        getWritableDatabase();
    }

    /**
     * Returns the file name of the offline map.
     */
    String getFileName() {
        return mFileName;
    }

    /**
     * Returns the unique universally unique identifier to identify the offline map.
     *
     * @return The contents of the unique universally unique identifier.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * Returns the title of the offline map.
     *
     * @return The contents of the title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the subtitle of the offline map.
     *
     * @return The contents of the subtitle.
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Returns the user data of the offline map.
     *
     * @return The user data.
     */
    public String getUserData() {
        return mUserData;
    }

    /**
     * Returns the type of the offline map.
     *
     * @return The type of the offline map.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Returns the tile source of the offline map.
     *
     * @return The contents of the tile source.
     */
    public String getTileSource() {
        return mTileSource;
    }

    /**
     * Returns the preview image of the offline map.
     *
     * @return The contents of the preview image.
     */
    public Bitmap getPreviewImage() {
        return loadPreviewImage();
    }

    /**
     * Returns the minimum zoom level of the offline map.
     *
     * @return The minimum zoom level.
     */
    public double getZoomMin() {
        return mZoomMin;
    }

    /**
     * Returns the maximum zoom level of the offline map.
     *
     * @return The maximum zoom level.
     */
    public double getZoomMax() {
        return mZoomMax;
    }

    /**
     * Returns the center of the offline map.
     *
     * @return The center of the offline map.
     */
    public GeoPoint getCenter() {
        // Uses the date-line-aware center so a box crossing 180 degrees longitude is centered on
        // the correct side.
        return mBoundingBox.getCenterWithDateLine();
    }

    /**
     * Returns the north west border of the offline map.
     *
     * @return The north west border of the offline map.
     */
    public GeoPoint getNorthWest() {
        return mNorthWest;
    }

    /**
     * Returns the south east border of the offline map.
     *
     * @return The south east border of the offline map.
     */
    public GeoPoint getSouthEast() {
        return mSouthEast;
    }


    /**
     * Returns the bounding box as an area object of the offline map.
     *
     * @return The bounding box.
     */
    public BoundingBox getBoundingBox() {
        return mBoundingBox;
    }

    /**
     * Returns the covered square kilometers as a string object.
     *
     * @return The square kilometers as a string object.
     */
    public String getSquareKmAsString() {
        if (mBoundingBox != null) {
            return OfflineMapUtils.calculateSquareKmFromBoundingBox(mBoundingBox);
        }
        // Without a bounding box, such as when no map row was loaded, it reports zero area in the
        // same "0.00 km²" form.
        return String.format("%.2f km\u00b2", 0d);
    }

    /**
     * Returns when the offline map was created.
     *
     * @return The created date.
     */
    public Date getCreated() {
        return mCreated;
    }

    /**
     * Returns when the offline map was created as a string object.
     *
     * @return The formatted created date.
     */
    public String getCreatedAsString() {
        return OfflineMapUtils.dateToString(mCreated);
    }

    /**
     * Returns when the offline map was created as a German string object.
     *
     * @return The formatted created date as a German string object.
     */
    public String getCreatedAsGermanString() {
        return OfflineMapUtils.dateToGermanString(mCreated);
    }

    /**
     * Returns the file size of the offline map as a string object.
     *
     * @return The formatted file size.
     */
    public String getFileSizeAsString() {
        return OfflineMapUtils.calculateFileSizeAsString(mFileName);
    }

    /**
     * Creates the offline map database.
     *
     * @param database The SQLite database to create the tables and data.
     */
    protected void createDatabase(final SQLiteDatabase database) {
        // Errors are only logged, so a failed create leaves a file without tables, and later
        // queries fail inside their own catch blocks.
        try {
            database.execSQL(CREATE_MAP_TABLE);
            database.execSQL(CREATE_TILES_TABLE);
            createMapData(database);
        } catch (Exception e) {
            LOGGER.error("Failed to create database.", e);
        }
    }

    /**
     * Updates the offline map database.
     *
     * @param database   The SQLite database to update the tables and data.
     * @param oldVersion Old version of the database.
     * @param newVersion New version of the database.
     */
    protected void updateDatabase(final SQLiteDatabase database, int oldVersion, int newVersion) {
        // Schema version is fixed at 1 in both constructors, so this is only reached if that
        // number is raised.
        throw new NotImplementedException("updateDatabase not implemented.");
    }

    /**
     * Returns the preview image mPreviewImage from the database.
     * Returns the preview image as null object will be returned, if failed to load preview image.
     *
     * @return The preview image, or null object if failed to load.
     */
    protected Bitmap loadPreviewImage() {
        // Uses the cached bitmap if one exists; otherwise it decodes the stored blob once and
        // caches it.
        if (mPreviewImage != null) {
            return mPreviewImage;
        }

        try {
            final Cursor cursor = getReadableDatabase().rawQuery(QUERY_FIRST_MAP_ENTRY, null);
            if (cursor != null) {
                try {
                    if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                        try {
                            // A missing or unreadable blob ends up in the catch below or yields
                            // null; nothing is retried.
                            mPreviewImage = BitmapFactory.decodeStream(new ByteArrayInputStream(
                                    cursor.getBlob(cursor.getColumnIndex(TABLE_MAP_PREVIEW_IMAGE))));
                            return mPreviewImage;
                        } catch (Exception e) {
                            LOGGER.error("#1 Failed to load preview image.", e);
                        }
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("2# Failed to load preview image.", e);
        }

        return null;
    }

    /**
     * Creates the offline map data in the database.
     *
     * @param database The SQLite database to insert map data.
     */
    protected void createMapData(final SQLiteDatabase database) {
        try {
            final ContentValues values = new ContentValues();

            values.put(TABLE_MAP_TITLE, mTitle);
            values.put(TABLE_MAP_SUBTITLE, mSubtitle);
            values.put(TABLE_MAP_USER_DATA, mUserData);
            values.put(TABLE_MAP_TYPE, Type.toInteger(mType));
            values.put(TABLE_MAP_TILE_SOURCE, mTileSource);
            // Ensure that image is squared
            ByteArrayOutputStream stream = null;
            try {
                Bitmap previewImage = OfflineMapUtils.cropBitmapToQuadratWithSmallestSize(mPreviewImage);
                stream = new ByteArrayOutputStream();
                // PNG ignores the quality value of 100; it is lossless either way.
                previewImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                mPreviewImage = previewImage;
                values.put(TABLE_MAP_PREVIEW_IMAGE, stream.toByteArray());
            } catch (Exception e) {
                LOGGER.error("Failed to save preview image.", e);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }

            // Zoom values go in as doubles into INTEGER columns, and loadMapData reads them back
            // with getInt, so fractional zooms come back truncated.
            values.put(TABLE_MAP_ZOOM_MIN, mZoomMin);
            values.put(TABLE_MAP_ZOOM_MAX, mZoomMax);
            // A null corner point throws here, so no map row is written at all.
            values.put(TABLE_MAP_NORTH_WEST_LAT, mNorthWest.getLatitude());
            values.put(TABLE_MAP_NORTH_WEST_LON, mNorthWest.getLongitude());
            values.put(TABLE_MAP_SOUTH_EAST_LAT, mSouthEast.getLatitude());
            values.put(TABLE_MAP_SOUTH_EAST_LON, mSouthEast.getLongitude());
            values.put(TABLE_MAP_CREATED, OfflineMapUtils.dateToString(mCreated));

            database.insert(TABLE_MAP, null, values);
        } catch (Exception e) {
            LOGGER.error("Failed to create map data.", e);
        }
    }

    /**
     * Loads the offline map data in the database.
     *
     * @param database The SQLite database to update map data.
     */
    protected void loadMapData(final SQLiteDatabase database) {
        // Runs from onOpen on every open, including right after onCreate. For an empty table the
        // fields are left as they are.
        try {
            final Cursor cursor = database.rawQuery(QUERY_FIRST_MAP_ENTRY, null);
            if (cursor != null) {
                try {
                    if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                        mTitle = cursor.getString(cursor.getColumnIndex(TABLE_MAP_TITLE));
                        mSubtitle = cursor.getString(cursor.getColumnIndex(TABLE_MAP_SUBTITLE));
                        mUserData = cursor.getString(cursor.getColumnIndex(TABLE_MAP_USER_DATA));
                        mType = Type.fromInteger(cursor.getInt(cursor.getColumnIndex(TABLE_MAP_TYPE)));
                        mTileSource = cursor.getString(cursor.getColumnIndex(TABLE_MAP_TILE_SOURCE));
                        mZoomMin = cursor.getInt(cursor.getColumnIndex(TABLE_MAP_ZOOM_MIN));
                        mZoomMax = cursor.getInt(cursor.getColumnIndex(TABLE_MAP_ZOOM_MAX));

                        final double nwLat = cursor.getDouble(cursor.getColumnIndex(TABLE_MAP_NORTH_WEST_LAT));
                        final double nwLon = cursor.getDouble(cursor.getColumnIndex(TABLE_MAP_NORTH_WEST_LON));
                        mNorthWest = new GeoPoint(nwLat, nwLon);

                        final double seLat = cursor.getDouble(cursor.getColumnIndex(TABLE_MAP_SOUTH_EAST_LAT));
                        final double seLon = cursor.getDouble(cursor.getColumnIndex(TABLE_MAP_SOUTH_EAST_LON));
                        mSouthEast = new GeoPoint(seLat, seLon);

                        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                        geoPoints.add(mNorthWest);
                        geoPoints.add(mSouthEast);
                        mBoundingBox = BoundingBox.fromGeoPoints(geoPoints);

                        mCreated = OfflineMapUtils.stringToDate(cursor.getString(cursor.getColumnIndex(TABLE_MAP_CREATED)));
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load map data.", e);
        }
    }

    /**
     * Deletes the offline map file.
     */
    public void delete() {

        // Closes the connection first so the file is no longer held open when it is deleted.
        close();

        OfflineMapUtils.deleteFile(mFileName);

        // The journal file is removed too, so no stale journal is left next to a reused file name.
        String journalFile = String.format("%s%s", OfflineMapUtils.extractFullFileName(mFileName)
                , OfflineMapConstants.OFFLINE_MAP_JOURNAL_FILE_EXTENSION);
        OfflineMapUtils.deleteFile(journalFile);
    }

    /**
     * Adds a new tile to the SQLite offline map database.
     *
     * @param mapTileIndex The index of the tile to add data.
     * @param data         The tile image data to add.
     * @return true if successful, false otherwise.
     */
    public boolean addTile(final long mapTileIndex, final ByteArrayOutputStream data) {
        // Each call inserts a new row without checking for an existing one; callers should check
        // hasTile first to avoid duplicates.
        final SQLiteDatabase database = getWritableDatabase();

        try {
            final ContentValues values = new ContentValues();
            values.put(TABLE_TILES_ZOOM_LEVEL, MapTileIndex.getZoom(mapTileIndex));
            values.put(TABLE_TILES_TILE_COLUMN, MapTileIndex.getX(mapTileIndex));
            values.put(TABLE_TILES_TILE_ROW, MapTileIndex.getY(mapTileIndex));
            values.put(TABLE_TILES_TILE_DATA, data.toByteArray());

            // insert returns -1 on failure instead of throwing, so both that and exceptions yield
            // false.
            long id = database.insert(TABLE_TILES, null, values);
            return id != -1;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Checks if the given tile exists in the offline map database.
     *
     * @param mapTileIndex The index of the tile to check.
     * @return true if exists, false otherwise!
     */
    public boolean hasTile(final long mapTileIndex) {
        try {
            // Arguments go in column, row, zoom order to match the placeholders in QUERY_HAS_TILE
            // and QUERY_TILE_DATA.
            final Cursor cursor = getReadableDatabase().rawQuery(QUERY_HAS_TILE, mapTileToQueryArguments(mapTileIndex));
            if (cursor != null) {
                try {
                    return cursor.getCount() != 0;
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Returns true if the offline map was downloaded completely.
     * This will be done by compare the all tiles on the zoom levels with the tiles in the map.
     *
     * @return false if not successfully downloaded, true otherwise!
     */
    public boolean isComplete() {
        try {
            // Compares the expected tile count for the zoom range and corners with the stored row
            // count. Both missing and duplicate rows make this false.
            final long count = OfflineMapUtils
                    .calculateTilesCount(mZoomMin, mZoomMax, mNorthWest, mSouthEast);
            final Cursor cursorMapTableCount = getReadableDatabase().rawQuery(QUERY_TILE_COUNT, null);
            if (cursorMapTableCount != null) {
                try {
                    if ((cursorMapTableCount.getCount() != 0) && cursorMapTableCount.moveToFirst()) {
                        return cursorMapTableCount.getInt(0) == count;
                    }
                } finally {
                    if (!cursorMapTableCount.isClosed()) {
                        cursorMapTableCount.close();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to check if the OfflineMap has being downloaded successfully.", e);
        }
        return false;
    }

    @Override
    public String toString() {
        try {
            return TAG + " [FileName: " + mFileName + "]";
        } catch (Exception e) {
            return TAG;
        }
    }


    public boolean isEqual(final String title, final String tileSource, final Type type,
                           final double zoomMin, final double zoomMax,
                           final GeoPoint northWest, final GeoPoint southEast) {
        boolean isTitle = (title != null && mTitle != null && mTitle.equals(title));
        // Both corners of the other map must be non-null in practice; distances are in meters,
        // averaged, and compared to EQUAL_MIN_DISTANCE.
        boolean isBoundingBox = (mNorthWest != null && mSouthEast != null &&
                ((mNorthWest.distanceToAsDouble(northWest) + mSouthEast.distanceToAsDouble(southEast)) / 2d) <= EQUAL_MIN_DISTANCE);
        // Tile source names match case-insensitively here, while getInputStream requires an exact
        // match.
        boolean isTileSource = (mTileSource != null && tileSource != null) ? mTileSource.equalsIgnoreCase(tileSource) : false;
        // Zooms are compared as exact doubles.
        return isTitle && isTileSource && mType == type && mZoomMin == zoomMin && mZoomMax == zoomMax && isBoundingBox;
    }

    public boolean isEqual(final Type type, final String userData) {
        // A map without user data never matches.
        return (mType == type) && (mUserData != null && mUserData.equals(userData));
    }


    /**
     * Converts the world tile index to the format used in the database.
     *
     * @param worldTileIndex The index used by OSMDROID.
     * @return The index for the database.
     */
    private long mapTileToYCoordinate(final long worldTileIndex) {
        // Flips the row between the top-origin and bottom-origin tile schemes. For example, at
        // zoom 3 there are 8 rows, so y=2 becomes 8-2-1=5.
        final int zoom = MapTileIndex.getZoom(worldTileIndex);
        return ((long) Math.pow(2, zoom) - MapTileIndex.getY(worldTileIndex) - 1);
    }

    /**
     * Uses osmdroid x and y as stored by addTile, so stored rows and lookups both use the same
     * top-origin numbering.
     */
    private String[] mapTileToQueryArguments(final long worldTileIndex) {
        final String[] queryArguments = {
                Long.toString(MapTileIndex.getX(worldTileIndex)),
                Long.toString(MapTileIndex.getY(worldTileIndex)),
                Long.toString(MapTileIndex.getZoom(worldTileIndex))
        };
        return queryArguments;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createDatabase(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        updateDatabase(database, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        loadMapData(database);
    }

    @Override
    public Set<String> getTileSources() {
        // Returning null leaves tile source filtering to the check inside getInputStream.
        return null;
    }

    @Override
    public InputStream getInputStream(final ITileSource tileSource, final long worldTileIndex) {

        try {

            // Serves tiles only for the tile source the map was downloaded with, and only while
            // the file still exists on disk. Any other case returns null so osmdroid can try
            // another provider.
            if (mTileSource == null) {
                return null;
            }
            if (!mTileSource.equals(tileSource.name())) {
                return null;
            }
            if (!OfflineMapUtils.isFile(mFileName)) {
                return null;
            }

            final Cursor cursor = getReadableDatabase().rawQuery(QUERY_TILE_DATA, mapTileToQueryArguments(worldTileIndex));
            if (cursor != null) {
                try {
                    if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
                        // The blob is copied into memory, so the stream stays valid after the
                        // cursor is closed.
                        return new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex(TABLE_TILES_TILE_DATA)));
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Nothing happens here; the database is opened by the constructors.
     */
    @Override
    public void init(File pFile) throws Exception {
    }

    @Override
    public void setIgnoreTileSource(boolean pIgnoreTileSource) {
    }
}

/*
 * Static helpers for the offline map feature, holding no mutable state. They cover file paths and
 * sizes, listing map files, app storage directories, GMT date strings, tile counts for a download
 * area, bitmap cropping and scaling, bounding box overlays and area, and a connectivity check.
 * Most helpers catch exceptions, log them and return a fallback instead of throwing: null, false,
 * an empty string, the input bitmap or the current time. Callers must handle those values.
 */
package de.ixbenia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMapUtils
{
    // ===========================================================
    // Constants
    // ===========================================================

    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineMapUtils.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String GERMAN_LABEL_DATE_FORMAT = "dd.MM.yyyy";

    // ===========================================================
    // Methods
    // ===========================================================

    static public String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

    static public String calculateFileSizeAsString(final String filePath)
    {
        try
        {
            final File file = new File(filePath);

            if (file.isFile())
            {
                // Integer division truncates at each step: 1,572,864 bytes gives 1536 Kb and then
                // "1 Mb", while exactly 1,048,576 bytes gives 1024, which is not above 1024, so
                // "1024 Kb".
                long fileSize = file.length() / 1024;

                if (fileSize > 1024)
                {
                    return String.format("%d Mb", fileSize / 1024);
                }

                return String.format("%d Kb", fileSize);
            }
        }
        catch (Exception e)
        {
            // Swallow the exception.
            LOGGER.error("Failed to calculate file size", e);
        }

        // Reached for a missing path, a directory, or after an exception.
        return "0 Kb";
    }

    static public boolean isFile(final String filePath)
    {
        try
        {
            return new File(filePath).isFile();
        }
        catch (Exception e)
        {
            // Swallow the exception.
            LOGGER.error("It's not a file.", e);
            // A null path makes the File constructor throw, which ends up here as false.
            return false;
        }
    }

    static public void deleteFile(final String filePath)
    {
        try
        {
            final File file = new File(filePath);

            if (file.isFile())
            {
                // Only regular files are deleted; directories are left alone and the delete result
                // is not checked.
                file.delete();
            }
        }
        catch (Exception e)
        {
            // Swallow the exception.
            LOGGER.error("Failed to delete file.", e);
        }
    }

    static public String ensureFileSeperator(final String path)
    {
        // Path must not be null. Trimming comes first, so "maps " becomes "maps" plus the platform
        // separator.
        final String trimmedPath = path.trim();

        if (trimmedPath.endsWith(File.separator))
        {
            return trimmedPath;
        }

        return String.format("%s%s", trimmedPath, File.separator);
    }

    static public String extractFileName(final String path)
    {
        if ((path == null) || (path.length() == 0))
        {
            LOGGER.error("Failed to extract file name.");
            return null;
        }

        try
        {
            final String fileName = new File(path).getName();

            final int index = fileName.lastIndexOf(".");
            // Strips only the last extension: "/sdcard/maps/region.v2.map" gives "region.v2". A
            // leading dot has index 0, so a name like ".map" is returned whole.
            return index > 0 ? fileName.substring(0, index) : fileName;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to extract file name.", e);
            return null;
        }
    }

    static public String extractFullFileName(final String path)
    {
        if ((path == null) || (path.length() == 0))
        {
            LOGGER.error("Failed to extract file name.");
            return null;
        }

        try
        {
            // A relative path is first resolved against the working directory, so the result is an
            // absolute path without its last extension.
            final String absoluteFileName = new File(path).getAbsolutePath();

            int index = absoluteFileName.lastIndexOf(".");
            return index > 0 ? absoluteFileName.substring(0, index) : absoluteFileName;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to extract file name.", e);
            return null;
        }
    }

    static public List<String> findFilesInPath(final String path)
    {
        if ((path == null) || (path.length() == 0))
        {
            LOGGER.error("Failed to extract files in path.");
            return null;
        }

        try
        {
            final File file = new File(path);
            if (!file.isDirectory())
            {
                LOGGER.error("Failed to extract files in path. Path {} is not a directory.", path);
                return null;
            }

            List<String> fileList = new ArrayList<String>();

            // Non-recursive. It keeps regular files whose name ends in ".map" in any letter case,
            // so a directory without one gives an empty list rather than null.
            for (File subFile : file.listFiles())
            {
                if (subFile.isFile() && subFile.getName().toLowerCase().endsWith(".map"))
                {
                    fileList.add(subFile.getAbsolutePath());
                }
            }

            return fileList;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to extract files in path.", e);
            return null;
        }
    }

    static public boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static public String getInternalCachePath(final Context context)
    {
        try
        {
            // This is the app's private files directory, not its cache directory, despite the
            // method name.
            final File cacheDir = context.getFilesDir();

            if ((cacheDir != null) && (cacheDir.isDirectory()))
            {
                return cacheDir.getAbsolutePath();
            }

            LOGGER.error("#1 Failed to get internal cache path.");
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("#2 Failed to get internal cache path.", e);
            return null;
        }
    }

    static public String getExternalCachePath(final Context context)
    {
        try
        {
            // May be null when external storage is unavailable; the resulting exception is caught
            // and returns null. A missing directory is created.
            final File cacheDir = context.getExternalFilesDir("");

            if ((!cacheDir.isDirectory() && !cacheDir.mkdirs()))
            {
                LOGGER.error("#1 Failed to create external cache path.");
                return null;
            }

            return cacheDir.getAbsolutePath();
        }
        catch (Exception e)
        {
            LOGGER.error("#2 Failed to create external path.", e);
            return null;
        }
    }

    static public String dateToString(final Date date)
    {
        try
        {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
            // GMT keeps the text independent of the device zone.
            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(date);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to convert date to string.", e);
            return "";
        }
    }

    static public String dateToGermanString(final Date date)
    {
        try
        {
            final SimpleDateFormat sdf = new SimpleDateFormat(GERMAN_LABEL_DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(date);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to convert date to string.", e);
            return "";
        }
    }

    static public Date stringToDate(final String date)
    {
        try
        {
            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.parse(date);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to convert string to date.", e);
            // An unparseable or null string yields the current time, not null, so a failure cannot
            // be told apart from a real value.
            return new Date();
        }
    }

    static public long calculateTilesCount(final double minZoom, final double maxZoom, final IGeoPoint northWestPoint, final IGeoPoint southEastPoint)
    {
        long tileCount = 0;

        // Zoom values are truncated toward zero, so 2.7 counts from level 2. Each level adds the
        // inclusive rectangle of tiles between the two corners.
        for (int curZoom = (int)minZoom; curZoom <= (int)maxZoom; ++curZoom)
        {
            Point northWestTileCoordinate = calculateTileCoordinates(northWestPoint, curZoom);
            Point southEastTileCoordinate = calculateTileCoordinates(southEastPoint, curZoom);

            // Math.abs makes corner order irrelevant. The long cast on the first factor makes the
            // product long. At zoom 1, corners (-90, 45) and (90, -45) map to tiles (0,0) and
            // (1,1), giving 2 × 2 = 4.
            tileCount = tileCount + (long)(Math.abs(southEastTileCoordinate.x - northWestTileCoordinate.x) + 1) * (Math.abs(southEastTileCoordinate.y - northWestTileCoordinate.y) + 1);
        }

        return tileCount;
    }

    static public Point calculateTileCoordinates(final IGeoPoint geoPoint, final int curZoom) {

        int xtile = (int)Math.floor((geoPoint.getLongitude() + 180) / 360 * (1 << curZoom));
        // This is the standard Web Mercator tile formula. For latitude 45 at zoom 1: ln(tan 45° +
        // sec 45°) ≈ 0.881, and (1 − 0.881/π)/2 × 2 ≈ 0.72 floors to y = 0.
        int ytile = (int)Math.floor((1 - Math.log(Math.tan(Math.toRadians(geoPoint.getLatitude())) + 1 / Math.cos(Math.toRadians(geoPoint.getLatitude()))) / Math.PI) / 2 * (1<<curZoom));

        // Clamping keeps indexes in 0..2^zoom−1; longitude 180 or latitudes beyond the Mercator
        // limit would otherwise fall outside the grid.
        if (xtile < 0) {
            xtile = 0;
        }
        if (xtile >= (1<<curZoom)) {
            xtile =((1<<curZoom) - 1);
        }
        if (ytile < 0) {
            ytile = 0;
        }
        if (ytile >= (1<<curZoom)) {
            ytile = ((1<<curZoom) - 1);
        }

        return new Point(xtile, ytile);
    }

    static public Bitmap cropBitmapToQuadratWithSmallestSize(Bitmap bitmap)
    {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        if (width < height)
        {
            // This takes a centred square whose side is the shorter dimension; for a 400×300
            // bitmap the later branch crops from x = 200 − 150 = 50, giving 300×300.
            return cropBitmap(bitmap, 0, (height >> 1) - (width >> 1), width, width);
        }

        return cropBitmap(bitmap, (width >> 1) - (height >> 1), 0 , height, height);
    }

    static public Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height)
    {
        try
        {
            return Bitmap.createBitmap(bitmap, x, y, width, height);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to crop bitmap.", e);
            // On failure the original bitmap comes back unchanged, so callers cannot assume a new
            // instance.
            return bitmap;
        }
    }

    static public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {
        try
        {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            // Separate factors allow a change in aspect ratio: 200×100 to 100×100 scales by 0.5
            // and 1.0. Passing false disables bilinear filtering.
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to resize bitmap.", e);
            return bitmap;
        }
    }

    static public Polygon createBoundingBoxPolygonOverlay(MapView mapView, final BoundingBox boundingBox, final int color)
    {
        final Polygon boundingBoxPolygon = new Polygon(mapView);
        final List<GeoPoint> boundingBoxPointList = new ArrayList<GeoPoint>();

        for (IGeoPoint geoPoint : Polygon.pointsAsRect(boundingBox))
        {
            // This cast relies on pointsAsRect returning GeoPoint instances for the box corners.
            boundingBoxPointList.add((GeoPoint)geoPoint);
        }

        boundingBoxPolygon.setPoints(boundingBoxPointList);
        boundingBoxPolygon.setStrokeColor(color);
        // The stroke width is in pixels.
        boundingBoxPolygon.setStrokeWidth(6.0f);

        return boundingBoxPolygon;
    }

    static public Polygon updateBoundingBoxPolygon(Polygon polygon, final BoundingBox boundingBox)
    {
        // The same polygon is changed in place and returned, so an overlay already on the map
        // shows the new box once the map redraws.
        polygon.getPoints().clear();

        final List<GeoPoint> boundingBoxPointList = new ArrayList<GeoPoint>();

        for (IGeoPoint geoPoint : Polygon.pointsAsRect(boundingBox))
        {
            boundingBoxPointList.add((GeoPoint)geoPoint);
        }

        polygon.setPoints(boundingBoxPointList);

        return polygon;
    }

    static public String calculateSquareKmFromBoundingBox(final BoundingBox boundingBox)
    {
        final GeoPoint north = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
        final GeoPoint east = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonEast());
        final GeoPoint south = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonWest());

        // Despite the names, latDelta is the east-west length of the northern edge, and lonDelta
        // is the north-south length of the western edge, both in metres.
        double latDelta = north.distanceToAsDouble(east);
        double lonDelta = north.distanceToAsDouble(south);

        // Metres squared are divided by 1e6; edges of 2000 m and 3000 m give "6.00 km²". The
        // decimal separator follows the default locale.
        return String.format("%.2f km\u00b2", (latDelta * lonDelta) / 1000000.0d);
    }

    static public boolean hasNetworkConnection(final Context context)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfos[] = connectivityManager.getAllNetworkInfo();

        boolean isWifiAvailable = false;
        boolean isMobileAvailable = false;

        for (NetworkInfo networkInfo : networkInfos)
        {
            // Only WIFI or MOBILE networks that are connected count; other network types are
            // ignored even when connected.
            isWifiAvailable |= ("WIFI".equalsIgnoreCase(networkInfo.getTypeName()) && networkInfo.isConnected());
            isMobileAvailable |= ("MOBILE".equalsIgnoreCase(networkInfo.getTypeName()) && networkInfo.isConnected());
        }

        return isWifiAvailable || isMobileAvailable;
    }

}

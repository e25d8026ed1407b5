/*
 * Keeps a process-wide registry of offline map databases keyed by UUID in a ConcurrentHashMap that
 * a background loader thread and callers share. init creates the single instance, whose
 * constructor picks the cache folder and starts a thread that opens each file found there as an
 * OfflineMap and then posts onOfflineMapsLoaded to the main thread. Callers create, look up and
 * delete maps through the same registry; deletes remove the entry before deleting the map.
 * setListener delivers the loaded callback at once when no load is running, so a listener set late
 * still hears it.
 */
package de.ixbenia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMapManager {

    private static final String TAG = OfflineMapManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineMapManager.class);
    /**
     * Set by init and cleared by shutdown; instance() returns null outside that window.
     */
    private static OfflineMapManager mInstance = null;

    protected final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the manager does not keep the context alive; once it is collected the loader
     * skips scanning and createOfflineMap passes null.
     */
    protected final WeakReference<Context> mContext;
    /**
     * Keys are UUIDs taken from file names or generated on create; values are the live map objects
     * that downloaders also write to.
     */
    protected Map<String, OfflineMap> mOfflineMaps = new ConcurrentHashMap<>();
    protected EventsListener mListener;
    protected final String mDatabaseRootPath;
    protected Thread mLoadDatabasesThread;

    protected OfflineMapManager(final Context context, boolean storeDatabasesExternal) {
        mContext = new WeakReference<>(context);
        mDatabaseRootPath = createDatabaseRootPath(context, storeDatabasesExternal);
        // Loading starts inside the constructor, so init returns while the registry may still be
        // filling.
        startLoadingOfflineMaps(true);
    }

    public static synchronized void init(Context context) {
        if (mInstance != null) {
            return;
        }
        // Later calls keep the first instance and ignore their context; false is passed, so init
        // stores databases in the internal cache.
        mInstance = new OfflineMapManager(context, false);
    }

    public static synchronized void shutdown() {
        // Only drops the static reference; it neither stops a running load nor closes maps.
        mInstance = null;
    }

    public static synchronized OfflineMapManager instance() {
        return mInstance;
    }

    public String getDatabaseRootPath() {
        return mDatabaseRootPath;
    }

    public Collection<OfflineMap> getOfflineMaps() {
        // A live view of the registry values, so it reflects maps added or removed after the call.
        return mOfflineMaps.values();
    }

    @Override
    protected void finalize() {
        stopLoadingOfflineMaps();
    }

    protected String createDatabaseRootPath(final Context context, boolean storeDatabasesExternal) {
        // External cache is used only when requested and writable; otherwise the internal cache is
        // used.
        if (storeDatabasesExternal && OfflineMapUtils.isExternalStorageWritable()) {
            return OfflineMapUtils.getExternalCachePath(context);
        }
        return OfflineMapUtils.getInternalCachePath(context);
    }

    protected void startLoadingOfflineMaps(boolean forceReload) {
        // A load already running is left alone; forceReload is then ignored and the registry is
        // not cleared.
        if (mLoadDatabasesThread != null && mLoadDatabasesThread.isAlive()) {
            return;
        }

        if (forceReload) {
            mOfflineMaps.clear();
        }

        Runnable loadDatabasesRunnable = new Runnable() {
            @Override
            public void run() {
                Context context = mContext.get();
                List<String> databaseFiles = OfflineMapUtils.findFilesInPath(mDatabaseRootPath);

                // A collected context or an empty folder skips the scan but still posts the loaded
                // callback.
                if (context != null && databaseFiles != null && databaseFiles.size() > 0) {
                    for (String fileName : databaseFiles) {
                        // Files with an empty extracted name or an already registered UUID are
                        // skipped, so an unforced reload keeps existing map objects.
                        String uuid = OfflineMapUtils.extractFileName(fileName);
                        if (uuid == null || uuid.length() == 0) {
                            continue;
                        }
                        if (mOfflineMaps.containsKey(uuid)) {
                            continue;
                        }
                        try {
                            OfflineMap offlineMap = new OfflineMap(context, fileName, uuid);
                            mOfflineMaps.put(uuid, offlineMap);
                        } catch (Exception ex) {
                            LOGGER.error("Failed to load database.", ex);
                        }
                    }
                }

                notifyOfflineMapsFinishedLoading();
                // Cleared by the worker itself after posting, so a listener set from now on gets
                // the callback directly from setListener.
                mLoadDatabasesThread = null;
            }
        };

        mLoadDatabasesThread = new Thread(loadDatabasesRunnable);
        if (!mLoadDatabasesThread.isAlive()) {
            mLoadDatabasesThread.start();
        }
    }

    protected void stopLoadingOfflineMaps() {
        if (mLoadDatabasesThread == null) {
            return;
        }
        // Interrupts the loader and forgets it, so a later startLoadingOfflineMaps may start a new
        // thread.
        mLoadDatabasesThread.interrupt();
        mLoadDatabasesThread = null;
    }

    protected void notifyOfflineMapsFinishedLoading() {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapsLoaded(OfflineMapManager.this);
                }
            }
        });
    }

    public void setListener(EventsListener listener) {
        mListener = listener;
        // While loading runs, the loader's own callback reaches this listener; otherwise one is
        // posted now, so a listener set after loading still receives it.
        if (mListener != null && (mLoadDatabasesThread == null || !mLoadDatabasesThread.isAlive())) {
            notifyOfflineMapsFinishedLoading();
        }
    }

    public OfflineMap createOfflineMap(final String tileSource, final String title, final String subTitle, final String userData, final Bitmap previewImage, final OfflineMap.Type type, final double minZoom, final double maxZoom, final GeoPoint northWest, final GeoPoint southEast) {

        try {
            final String uuid = OfflineMapUtils.generateUUID();
            // The file path is the root passed through ensureFileSeperator, then the UUID and a
            // .map extension; the same UUID keys the registry, matching how the loader derives
            // keys from file names.
            final String path = String.format("%s%s%s", OfflineMapUtils.ensureFileSeperator(mDatabaseRootPath), uuid, ".map");
            final OfflineMap offlineMap = new OfflineMap(mContext.get(), path, uuid, tileSource, title, subTitle, userData, previewImage, type, minZoom, maxZoom, northWest, southEast);
            mOfflineMaps.put(uuid, offlineMap);
            return offlineMap;
        } catch (Exception ex) {
            // Any failure is logged and turned into null, which the downloader reports as
            // FatalError.
            LOGGER.error("Failed to create offline map.", ex);
        }
        return null;
    }

    public void deleteOfflineMap(final OfflineMap offlineMap) {
        if (offlineMap == null) {
            return;
        }

        try {
            // The registered instance for the argument's UUID is deleted, not necessarily the
            // argument itself; a map not in the registry is left untouched.
            final OfflineMap mapToDelete = mOfflineMaps.get(offlineMap.getUuid());
            if (mapToDelete != null) {
                mOfflineMaps.remove(mapToDelete.getUuid());
                mapToDelete.delete();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to delete offline map.", ex);
        }
    }

    public void deleteOfflineMapsWithType(final OfflineMap.Type type) {
        // ConcurrentHashMap iterators support remove and tolerate concurrent changes by the loader
        // thread.
        Iterator<Map.Entry<String, OfflineMap>> entryIt = mOfflineMaps.entrySet().iterator();
        while (entryIt.hasNext()) {
            Map.Entry<String, OfflineMap> entry = entryIt.next();
            OfflineMap map = entry.getValue();

            if (map.getType() == type) {
                entryIt.remove();
                map.delete();
            }
        }
    }

    /**
     * Only drops entries whose database file is gone; it neither deletes files nor scans the
     * folder for new ones.
     */
    public void checkCacheAndReloadOfflineMaps() {
        Iterator<Map.Entry<String, OfflineMap>> entryIt = mOfflineMaps.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, OfflineMap> entry = entryIt.next();
            OfflineMap map = entry.getValue();
            if (!OfflineMapUtils.isFile(map.getFileName())) {
                entryIt.remove();
            }
        }
    }

    public OfflineMap findOfflineMap(final String title, final String tileSource, final OfflineMap.Type type, final double minZoom, final double maxZoom, final GeoPoint northWest, final GeoPoint southEast) {
        if (mOfflineMaps != null && !mOfflineMaps.isEmpty()) {
            for (OfflineMap map : mOfflineMaps.values()) {
                // Skips maps whose file is missing and returns the first match in the map's
                // unspecified iteration order.
                if (OfflineMapUtils.isFile(map.getFileName()) && map.isEqual(title, tileSource, type, minZoom, maxZoom, northWest, southEast)) {
                    return map;
                }
            }
        }
        return null;
    }

    public OfflineMap findOfflineMap(final OfflineMap.Type type, final String userData) {
        for (OfflineMap map : mOfflineMaps.values()) {
            if (OfflineMapUtils.isFile(map.getFileName()) && map.isEqual(type, userData)) {
                return map;
            }
        }
        return null;
    }


    public OfflineMap findOfflineMap(final String uuid) {
        if (mOfflineMaps.containsKey(uuid)) {
            return mOfflineMaps.get(uuid);
        }
        return null;
    }

    public interface EventsListener {

        public void onOfflineMapLoadingBegan(final OfflineMapManager manager);

        public void onOfflineMapLoadingUpdated(final OfflineMapManager manager, final int elementsLoaded);

        public void onOfflineMapLoadingEnded(final OfflineMapManager manager);

        public void onOfflineMapLoadingCanceled(final OfflineMapManager manager);

        /**
         * Posted on the main thread when a load finishes and from setListener when no load is
         * running.
         */
        public void onOfflineMapsLoaded(final OfflineMapManager manager);
    }
}

/*
 * Android application class that builds process-wide state at startup and hands it out through
 * static accessors. onCreate stores the instance in a static field, reads the server URL, creates
 * the image cache folder, binds a network receiver that sets a static connected flag and starts a
 * background sync, opens the database, configures the image loader, has each model manager load
 * its data, and then calls initializeApp. Static getters such as getDatabase, getInstance,
 * getImageCachePath and getImageLoaderDisplayOptions read state set in onCreate, so they work only
 * after it has run. onTerminate releases the receiver and location updates, and two debug helpers
 * copy the database file and log the data folder tree.
 */
package de.ixbenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import de.dravavio.databasehelper.Database;
import de.ixbenia.map.OfflineMapManager;
import de.ixbenia.model.manager.CommentManager;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.ImageManager;
import de.ixbenia.model.manager.LikeManager;
import de.ixbenia.model.manager.PreferencesManager;
import de.ixbenia.model.manager.ProfileManager;
import de.ixbenia.model.manager.RelationManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.manager.TimelineImageManager;
import de.ixbenia.model.manager.TimelineManager;
import de.ixbenia.model.manager.TimelineTextManager;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.route.RouteTracking;
import de.ixbenia.model.timeline.TimelineCommentObject;
import de.ixbenia.receiver.NetworkChangeReceiver;
import de.ixbenia.services.BackgroundSyncService;
import de.ixbenia.utils.LocationManager.ExtendedLocationTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.danlew.android.joda.JodaTimeAndroid;

public class IxbeNia extends MultiDexApplication {
    /**
     * Empty until onCreate sets it from the server_url string resource.
     */
    public static String SERVER_URL = "";

    /**
     * Keeps this placeholder until initializeApp reads the package versionName, and keeps it if
     * that lookup throws.
     */
    private static String version = "unknown version";
    /**
     * Set in onCreate; getInstance, getDatabase, dpToPx, getPreferences and
     * getImageLoaderDisplayOptions all go through it, so they need onCreate to have run.
     */
    private static IxbeNia self;

    /**
     * Taken at the start of onCreate so initializeApp can log how long startup took.
     */
    long startTime;

    DisplayImageOptions mDefaultImageLoaderOptions;

    private static String TAG = "Application";

    /**
     * Set by initCache to the cache folder plus "/images"; getImageCachePath,
     * generateTempImageFileName and initImageLoader read it, so initCache must run first.
     */
    private static File sImageCacheDir;

    private static File sCacheDir;

    private static RouteTracking routeTracking;

    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    /**
     * Guards the one-time part of initializeApp, so later calls only refresh the connection flag.
     */
    private boolean isInitialized = false;

    /**
     * Creates the RouteTracking on first call and caches it in a static field; the check is not
     * synchronized.
     */
    public static RouteTracking getRouteTracking() {
        if (IxbeNia.routeTracking == null) {
            IxbeNia.routeTracking = RouteTracking.instance();
        }
        return IxbeNia.routeTracking;
    }

    private Database database;

    public static Database getDatabase() {
        return self.database;
    }

    /**
     * Static flag written by the network listener set up in onCreate and by initializeApp, and
     * read by isConnected.
     */
    private static boolean mIsConnected;
    private static NetworkChangeReceiver mNetworkChangeReceiver;

    public static boolean isConnected() {
        return mIsConnected;
    }

    public void setConnected(boolean connected) {
        IxbeNia.mIsConnected = connected;
    }

    public static String getImageCachePath() {
        return sImageCacheDir.getAbsolutePath();
    }

    public static String getVersion() {
        return version;
    }


    /**
     * Logs the app data tree, then copies the database file to the external storage root below API
     * 29 and to the download cache folder from API 29 on; nothing is copied when the database file
     * is missing.
     */
    public static void copyDatabaseToSdCard() {
        Log.e("Databasehelper", "********************************");
        try {

            String packageName = IxbeNia.class.getPackage().getName();
            // The path uses the package of this class, which is the same as APPLICATION_ID in
            // BuildConfig.
            File folder = new File("/data/data/" + packageName + "/");
            printDir(folder);
            File file = new File("/data/data/" + packageName + "/databases/ixbenia.db");
            if (file.exists()) {
                File file2 = null;
                if (Build.VERSION.SDK_INT < 29) {
                    file2 = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/" + "ixbenia.db");
                } else {
                    file2 = new File(Environment.getDownloadCacheDirectory().getAbsoluteFile() + "/" + "ixbenia.db");
                }

                // createNewFile leaves an existing file alone, and FileOutputStream then truncates
                // it, so an earlier copy is overwritten.
                file2.createNewFile();

                InputStream in = new FileInputStream(file);
                OutputStream out = new FileOutputStream(file2);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // Copies 1024 bytes at a time until read returns -1 at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                Log.d("Databasehelper", "Fertig");
            }
        } catch (FileNotFoundException ex) {
            Log.e("Databasehelper", "file not found");
            System.out.println(ex.getMessage() + " in the specified directory.");
            System.exit(0);
        } catch (IOException e) {
            Log.e("Databasehelper", "io exception");
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
        Log.e("Databasehelper", "********************************");
    }

    private static void printDir(File f) {
        printDir(f, 0);
    }

    /**
     * Walks the tree depth first and logs each entry as "d" or "f", a tab, then one extra tab per
     * level; a file two levels down gives "f\t\t\tname", and folders get a trailing slash.
     */
    private static void printDir(File f, int deep) {
        for (File file : f.listFiles()) {
            String indent = file.isDirectory() ? "d\t" : "f\t";
            for (int i = 0; i < deep; i++) {
                indent += "\t";
            }
            Log.d(TAG, indent + file.getName() + (file.isDirectory() ? "/" : ""));
            if (file.isDirectory()) {
                printDir(file, deep + 1);
            }
        }
    }


    public static DisplayImageOptions getImageLoaderDisplayOptions() {
        return IxbeNia.getInstance().mDefaultImageLoaderOptions;
    }

    public static IxbeNia getInstance() {
        return self;
    }

    /**
     * Scales by the horizontal physical dpi over the default 160; for example, 10 dp at an xdpi of
     * 320 gives round(10 * 2.0) = 20 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = IxbeNia.getInstance().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(IxbeNia.getInstance());
    }

    public static String generateTempImageFileName() {
        try {
            // createTempFile already creates a uniquely named tmp*.jpg in the image cache. fileTmp
            // is the same path, so createNewFile finds the file present and changes nothing. The
            // result is null when an IOException occurs.
            File tmpImage = File.createTempFile("tmp", ".jpg", sImageCacheDir);
            File fileTmp = new File(IxbeNia.getImageCachePath() + "/" + tmpImage.getName());
            fileTmp.createNewFile();
            return fileTmp.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return null;
    }

    public boolean isOptOutAnalytics() {
        // False when the preference has never been set.
        return getPreferences().getBoolean("opt_out_analytics", false);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        startTime = System.currentTimeMillis();

        // The analytics instance must exist before getDefaultTracker is called.
        sAnalytics = GoogleAnalytics.getInstance(this);

        FacebookSdk.fullyInitialize();

        SERVER_URL = getResources().getString(R.string.server_url);

        // Set before initCache and the code below, which reach the app through getInstance.
        self = this;

        initCache();

        mNetworkChangeReceiver = new NetworkChangeReceiver(this);
        // When the network comes back, the flag is set and BackgroundSyncService.sync() runs; when
        // it is lost, only the flag is cleared.
        mNetworkChangeReceiver.setOnNetworkAvailableListener(new NetworkChangeReceiver.OnNetworkAvailableListener() {
            @Override
            public void onNetworkAvailable() {
                IxbeNia.this.setConnected(true);
                BackgroundSyncService.sync();
            }

            @Override
            public void onNetworkUnavailable() {
                IxbeNia.this.setConnected(false);
            }
        });
        mNetworkChangeReceiver.bind(this);

        // Created before the managers below load their data.
        database = new Database(this);

        OfflineMapManager.init(this);

        initImageLoader(this);

        // Reads the flag as it stands at this point; initializeApp refreshes it from the receiver
        // only further down.
        if (isConnected()) {
            TimelineManager.softClearDatabases();
        }

        // TODO: move this to central place and pass context when calling this
        TimelineCommentObject.setResources(getResources());
        // These loads run after the database exists and before TimelineManager and ImageManager
        // receive their context below.
        UserManager.loadUsers();
        ProfileManager.loadProfiles();
        PreferencesManager.loadPreferences();
        ImageManager.loadImages();
        TimelineManager.loadTimelineEntries();
        TimelineImageManager.loadTimelineImages();
        TimelineTextManager.loadTimelineTexts();
        HorseManager.loadHorses();
        RelationManager.loadRelationsFromDb();

        LikeManager.loadTimelineLikes();
        CommentManager.loadTimelineComments();

        RouteManager.loadRoutes();
        RouteManager.getDownloadedRoutes();

        TimelineManager.setContext(this);
        ImageManager.setContext(this);

        initializeApp();

        JodaTimeAndroid.init(this);
    }


    /**
     * Runs the one-time initialization on the first call; every call refreshes the connection state.
     */
    public void initializeApp() {

        if (!isInitialized) {
            isInitialized = true;
            // The new tracker is not stored here; later code reaches it only through
            // ExtendedLocationTracker.instance().
            if (ExtendedLocationTracker.instance() == null) {
                new ExtendedLocationTracker(this);
            }

            // get version name
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            // Logs the milliseconds elapsed since the start of onCreate.
            Log.d("PROFILE", "IxbeNia startup: " + (System.currentTimeMillis() - startTime));
        }

        // Runs on every call, outside the one-time block.
        setConnected(mNetworkChangeReceiver.isConnected());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        OfflineMapManager.shutdown();
        // Setting the receiver to null makes a second call skip the unbind.
        if (mNetworkChangeReceiver != null) {
            mNetworkChangeReceiver.unbind(this);
            mNetworkChangeReceiver = null;
        }

        // Location updates are removed and the tracker's local broadcast receiver is unregistered
        // only when both the tracker and its service exist.
        if (ExtendedLocationTracker.instance() != null && ExtendedLocationTracker.instance().mService != null) {
            ExtendedLocationTracker.instance().mService.removeLocationUpdates();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(ExtendedLocationTracker.instance().myReceiver);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    /**
     * mkdir creates only the last folder, which works because getCacheDir returns an existing
     * folder.
     */
    public void initCache() {

        sCacheDir = getCacheDir();

        sImageCacheDir = new File(sCacheDir.getAbsolutePath() + "/images");
        if (!sImageCacheDir.exists()) {
            sImageCacheDir.mkdir();
        }
    }

    private void initImageLoader(Context context) {
        File cacheDir = new File(IxbeNia.getImageCachePath());
        // Images are decoded as RGB_565, scaled exactly, and cached both on disk and in memory;
        // the view is cleared before each load.
        mDefaultImageLoaderOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(200) {
                    @Override
                    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                        // Images served from the memory cache are set at once, and only disk or
                        // network loads get the 200 ms fade.
                        if (loadedFrom != LoadedFrom.MEMORY_CACHE) {
                            super.display(bitmap, imageAware, loadedFrom);
                        } else {
                            imageAware.setImageBitmap(bitmap);
                        }
                    }
                })
                .build();
        // Disk-cached images are limited to 480 by 800 with no extra processor, two threads load
        // images, the memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes in LRU order with one
        // size per URI, and the disk cache has no size limit in the image cache folder.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(mDefaultImageLoaderOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker; it needs the sAnalytics
     * value set in onCreate.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }
}

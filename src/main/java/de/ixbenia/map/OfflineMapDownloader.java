/*
 * Downloads the map tiles covering a rectangle over a zoom range into an OfflineMap on one
 * background thread, and reports progress to a listener on the Android main thread. beginDownload
 * checks the request, stops any running worker and starts a thread that creates or resumes the
 * map. The thread then walks zoom levels, tile columns and rows, fetching each missing tile over
 * HTTP and storing it. pauseDownload and resumeDownload share mIsPaused and mPauseLock with the
 * worker, which blocks before each tile while paused. cancelDownload wakes a paused worker and
 * raises the cancel flag it polls.
 */
package de.ixbenia.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMapDownloader {

    private static final String TAG = OfflineMapDownloader.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineMapDownloader.class);

    /**
     * Points at the cancel flag of the latest download only; earlier workers keep the instance
     * they captured, so cancelDownload only ever flags the most recent run.
     */
    protected AtomicBoolean mIsDownloadCanceled = new AtomicBoolean(false);
    protected final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    protected OfflineMapDownloader.EventListener mListener;
    /**
     * Worker of the most recent beginDownload; null when none was started or the current worker
     * has finished. Pause, resume and cancel do nothing while it is null.
     */
    protected Thread mDownloadThread;
    protected final Object mPauseLock = new Object();
    /**
     * Read by the worker in shouldPause and written under mPauseLock by pauseDownload and
     * resumeDownload; true makes the worker block before fetching its next tile.
     */
    protected boolean mIsPaused = false;

    public void setListener(final OfflineMapDownloader.EventListener listener) {
        mListener = listener;
    }

    @Override
    protected void finalize() {
        cancelDownload();
    }

    public void beginDownload(final OfflineMap offlineMapToBeResumed, final OnlineTileSourceBase tileSource, final String title, final String subTitle, final String userData, final Bitmap previewImage, final OfflineMap.Type type, final double minZoom, final double maxZoom, final GeoPoint northWest, final GeoPoint southEast) {
        // A resumed map skips every argument check below, though the zoom and corner arguments are
        // still used as passed. Each failed check logs and reports a cancel rather than an error.
        if (offlineMapToBeResumed == null) {
            if (title == null || title.length() == 0) {
                LOGGER.error("#1 Failed to download offline map. Title not assigned.");
                notifyListenerOnOfflineMapDownloadCanceled();
                return;
            }

            // Example: minZoom 3 with maxZoom 2 fails here with #3; minZoom 5 with maxZoom 21
            // passes this check and fails the next with #4.
            if (minZoom < 0.0 || minZoom > maxZoom) {
                LOGGER.error("#3 Failed to download offline map. Min zoom level is invalid.");
                notifyListenerOnOfflineMapDownloadCanceled();
                return;
            }

            if (maxZoom > 20.0f || maxZoom < minZoom) {
                LOGGER.error("#4 Failed to download offline map. Max zoom level is invalid.");
                notifyListenerOnOfflineMapDownloadCanceled();
                return;
            }

            if (northWest == null) {
                LOGGER.error("#5 Failed to download offline map. Noth West coordinates not assigned.");
                notifyListenerOnOfflineMapDownloadCanceled();
                return;
            }

            if (southEast == null) {
                LOGGER.error("#6 Failed to download offline map. South East coordinates not assigned.");
                notifyListenerOnOfflineMapDownloadCanceled();
                return;
            }
        }

        // A running download is asked to stop before the new worker thread is created; the new
        // worker gets a cancel flag of its own.
        cancelDownload();
        final AtomicBoolean isDownloadCanceled = mIsDownloadCanceled = new AtomicBoolean(false);

        // A pause from the previous run does not carry over; the new worker starts unpaused.
        mIsPaused = false;

        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                OfflineMap offlineMap = offlineMapToBeResumed;

                try {
                    // The total is computed before any map is created so it can be compared with
                    // the visited count at the end; zero or less ends the run with
                    // NoTilesToDownload.
                    long tilesToDownload = OfflineMapUtils.calculateTilesCount(minZoom, maxZoom, northWest, southEast);
                    if (tilesToDownload <= 0) {
                        notifyListenerOnOfflineMapDownloadEndedWithError(Error.NoTilesToDownload);
                        return;
                    }

                    if (offlineMap == null) {
                        // A map is created only when not resuming; OfflineMapManager returns null
                        // on failure, which ends the run with FatalError.
                        offlineMap = OfflineMapManager.instance().createOfflineMap(tileSource.name(), title, subTitle, userData, previewImage, type, minZoom, maxZoom, northWest, southEast);
                    }

                    if (offlineMap == null) {
                        notifyListenerOnOfflineMapDownloadEndedWithError(Error.FatalError);
                        return;
                    }

                    notifyListenerOnOfflineMapDownloadBegan(tilesToDownload);

                    long downloadedTiles = 0;
                    // Fractional zoom bounds are truncated: minZoom 2.7 and maxZoom 4.9 fetch
                    // levels 2, 3 and 4.
                    for (int zoom = (int) minZoom; zoom <= (int) maxZoom; ++zoom) {
                        Point northWestTileCoordinates = OfflineMapUtils.calculateTileCoordinates(northWest, zoom);
                        Point southEastTileCoordinates = OfflineMapUtils.calculateTileCoordinates(southEast, zoom);

                        // Both corners are converted to tile coordinates at each level and every
                        // tile in the inclusive rectangle is visited; corners at x 5..6 and y 3..4
                        // give four tiles at that level.
                        for (int tileX = northWestTileCoordinates.x; tileX <= southEastTileCoordinates.x; ++tileX) {
                            // The cancel flag is checked only here, so after a cancel the outer
                            // loops keep running but each column ends at once and no further tile
                            // is fetched.
                            for (int tileY = northWestTileCoordinates.y; tileY <= southEastTileCoordinates.y && !isDownloadCanceled.get(); ++tileY) {
                                // Blocks while paused, so a pause takes effect before the next
                                // tile and never cuts one short.
                                shouldPause();

                                downloadTile(offlineMap, tileSource, MapTileIndex.getTileIndex(zoom, tileX, tileY));
                                // The counter also grows for tiles already stored and for
                                // responses other than HTTP 200, since neither throws; it counts
                                // tiles visited, not tiles written.
                                notifyListenerOnOfflineMapDownloadUpdated(++downloadedTiles);
                            }
                        }
                    }

                    // Ended is reported when the visited count reaches the precomputed total; a
                    // shortfall after a cancel returns silently and leaves the report to the
                    // finally block, otherwise it ends with NotAllTilesCouldBeDownloaded.
                    if (downloadedTiles >= tilesToDownload) {
                        notifyListenerOnOfflineMapDownloadEnded();
                    } else {
                        if (isDownloadCanceled.get()) {
                            return;
                        }
                        notifyListenerOnOfflineMapDownloadEndedWithError(Error.NotAllTilesCouldBeDownloaded);
                    }
                } catch (Exception ex) {
                    if (isDownloadCanceled.get()) {
                        return;
                    }
                    notifyListenerOnOfflineMapDownloadEndedWithError(Error.NotAllTilesCouldBeDownloaded);
                } finally {
                    // A canceled run gets its canceled callback from here, whether it finished the
                    // loops, threw or returned early.
                    if (isDownloadCanceled.get()) {
                        notifyListenerOnOfflineMapDownloadCanceled();
                    }
                    // Clears the field only if no newer beginDownload has replaced it, so a
                    // finishing old worker does not detach the new one from pause, resume and
                    // cancel.
                    if (mDownloadThread == Thread.currentThread()) {
                        mDownloadThread = null;
                    }
                }
            }
        };

        mDownloadThread = new Thread(downloadRunnable);
        if (!mDownloadThread.isAlive()) {
            mDownloadThread.start();
        }
    }

    /**
     * Loops on mIsPaused, so a spurious wakeup or an interrupt goes back to waiting until
     * resumeDownload clears the flag and notifies.
     */
    protected void shouldPause() {
        synchronized (mPauseLock) {
            while (mIsPaused) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    public void pauseDownload() {
        if (mDownloadThread == null) {
            return;
        }
        // The paused callback is posted only on the change from running to paused, so repeated
        // calls notify once.
        synchronized (mPauseLock) {
            if (!mIsPaused) {
                mIsPaused = true;
                notifyListenerOnOfflineMapDownloadPaused();
            }
        }
    }

    public void resumeDownload() {
        if (mDownloadThread == null) {
            return;
        }
        synchronized (mPauseLock) {
            if (mIsPaused) {
                mIsPaused = false;
                notifyListenerOnOfflineMapDownloadResumed();
            }
            // Wakes the worker even when it was not paused, which lets cancelDownload release a
            // waiting worker before raising the cancel flag.
            mPauseLock.notifyAll();
        }
    }

    public void cancelDownload() {
        if (mDownloadThread == null) {
            return;
        }
        // Resuming first lets a paused worker leave shouldPause and reach the cancel check;
        // without it a paused worker would keep waiting.
        resumeDownload();
        mIsDownloadCanceled.set(true);
    }

    private void downloadTile(OfflineMap offlineMap, final OnlineTileSourceBase tileSource, final long pMapTileIndex) throws Exception {
        OutputStream outputStream = null;
        BufferedInputStream inputStream = null;

        try {
            // Tiles already in the map are skipped without a request, which is what lets a resumed
            // download continue where it stopped.
            if (offlineMap.hasTile(pMapTileIndex)) {
                return;
            }

            final String tileURLString = tileSource.getTileURLString(pMapTileIndex);
            final URL url = new URL(tileURLString);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "IxbeNia");

            // Only HTTP 200 bodies are stored; any other status stores nothing and returns
            // normally.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    // The body is held fully in memory and passed to the map as the
                    // ByteArrayOutputStream; the flush pushes the buffered stream's last bytes
                    // into dataStream before addTile reads it.
                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    outputStream = new BufferedOutputStream(dataStream, 8192);
                    StreamUtils.copy(inputStream, outputStream);
                    outputStream.flush();
                    offlineMap.addTile(pMapTileIndex, dataStream);
                } finally {
                    StreamUtils.closeStream(inputStream);
                    StreamUtils.closeStream(outputStream);
                    connection.disconnect();
                }
            }
        } catch (Exception ex) {
            // Logs and rethrows so the worker's catch ends the run.
            LOGGER.warn("Failed to download offline map tile.", ex);
            throw ex;
        }
    }

    /**
     * Callbacks are posted to the main looper and read mListener only when they run, so a listener
     * set or cleared after posting decides whether the callback is delivered.
     */
    protected void notifyListenerOnOfflineMapDownloadBegan(final long tilesToDownload) {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadBegan(tilesToDownload);
                }
            }
        });
    }

    protected void notifyListenerOnOfflineMapDownloadPaused() {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadPaused();
                }
            }
        });
    }

    protected void notifyListenerOnOfflineMapDownloadResumed() {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadResumed();
                }
            }
        });
    }

    protected void notifyListenerOnOfflineMapDownloadCanceled() {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadCanceled();
                }
            }
        });
    }

    /**
     * Posted once per visited tile; the count is captured when posting, so late delivery still
     * shows the value of that moment.
     */
    protected void notifyListenerOnOfflineMapDownloadUpdated(final long currentTilesDownloaded) {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadUpdated(currentTilesDownloaded);
                }
            }
        });
    }

    protected void notifyListenerOnOfflineMapDownloadEnded() {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadEnded();
                }
            }
        });
    }

    protected void notifyListenerOnOfflineMapDownloadEndedWithError(final Error error) {
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onOfflineMapDownloadEndedWithError(error);
                }
            }
        });
    }

    /**
     * FatalError means the map could not be created, NoTilesToDownload that the area holds no
     * tiles, NotAllTilesCouldBeDownloaded a failed tile or an early stop.
     */
    public enum Error {
        Undefined, FatalError, NoTilesToDownload, NotAllTilesCouldBeDownloaded
    }

    /**
     * Callbacks arrive on the main thread; rejected arguments in beginDownload arrive as
     * onOfflineMapDownloadCanceled without a prior began.
     */
    public interface EventListener {

        public void onOfflineMapDownloadBegan(final long tilesToDownload);

        public void onOfflineMapDownloadPaused();

        public void onOfflineMapDownloadResumed();

        public void onOfflineMapDownloadCanceled();

        public void onOfflineMapDownloadUpdated(final long currentTilesDownloaded);

        public void onOfflineMapDownloadEnded();

        public void onOfflineMapDownloadEndedWithError(final Error error);
    }
}

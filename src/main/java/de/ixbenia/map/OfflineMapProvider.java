/*
 * Supplies map tiles from offline maps as one module in osmdroid's tile provider chain. Each
 * loader returned by getTileLoader reads the current tile source once per tile index. It then asks
 * each offline map listed by OfflineMapManager for a stream of that tile, and decodes the first
 * stream found through the tile source. The source sits in an atomic reference, so setTileSource
 * can swap it while loader threads run.
 */
package de.ixbenia.map;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMapProvider extends MapTileModuleProviderBase {
    // ===========================================================
    // Constants
    // ===========================================================

    private  static final String TAG = "OfflineMapProvider";
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineMapProvider.class);

    // ===========================================================
    // Fields
    // ===========================================================

    protected final AtomicReference<ITileSource> mTileSource = new AtomicReference<ITileSource>();

    // ===========================================================
    // Constructors
    // ===========================================================

    public OfflineMapProvider(final ITileSource pTileSource) {
        // Passes the osmdroid base constructor one worker thread and a pending queue of one
        // request.
        super(1, 1);
        setTileSource(pTileSource);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public MapTileModuleProviderBase.TileLoader getTileLoader() {
        return new TileLoader();
    }

    @Override
    public int getMinimumZoomLevel() {
        final ITileSource tileSource = mTileSource.get();
        // With no tile source the zoom range falls back to 0 here and to 20 in
        // getMaximumZoomLevel.
        return tileSource != null ? tileSource.getMinimumZoomLevel() : 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        final ITileSource tileSource = mTileSource.get();
        return tileSource != null ? tileSource.getMaximumZoomLevel() : 20;
    }

    @Override
    public void setTileSource(final ITileSource pTileSource) {
        this.mTileSource.set(pTileSource);
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected String getName() {
        return "Offline Map Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "offlinemaps";
    }

    @Override
    public boolean getUsesDataConnection() {
        // Reporting no data connection keeps this module in the provider array's chain even when
        // network use is turned off.
        return false;
    }

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(final long pMapTileIndex) {

            final ITileSource tileSource = mTileSource.get();
            if (tileSource == null) {
                LOGGER.error("#1 Failed to load tile. Tile Source not assigned.");
                // A null drawable tells the provider chain this module has no tile, so the next
                // module is tried.
                return null;
            }

            InputStream inputStream = null;
            Drawable drawable = null;

            try {

                inputStream = getInputStream(tileSource, pMapTileIndex);

                if (inputStream == null) {
                    return null;
                }

                drawable = tileSource.getDrawable(inputStream);
            }
            catch (Exception e) {
            }
            finally {
                // The finally block closes the stream on every path once it is opened; an
                // exception while opening or decoding leaves drawable null.
                if (inputStream != null) {
                    StreamUtils.closeStream(inputStream);
                }
            }

            return drawable;
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private InputStream getInputStream(final ITileSource tileSource, final long mapTileIndex) {

        // Maps are asked in the order the manager lists them, and the first non-null stream wins,
        // so where maps overlap the earlier one supplies the tile.
        for (OfflineMap offlineMap : OfflineMapManager.instance().getOfflineMaps()) {

            InputStream inputStream = offlineMap.getInputStream(tileSource, mapTileIndex);
            if (inputStream != null) {
                return inputStream;
            }
        }

        return null;
    }

}

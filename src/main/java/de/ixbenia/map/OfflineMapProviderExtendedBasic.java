/*
 * Builds the tile provider chain that consults offline maps before downloading. For each tile the
 * array tries its modules in list order, moving on when one yields nothing: bundled assets, the
 * filesystem tile cache, archive files, the offline maps, and last the network downloader. The two
 * shorter constructors supply a register receiver, a network check and, if not given, the default
 * tile source.
 */
package de.ixbenia.map;

import android.content.Context;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileAssetsProvider;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class OfflineMapProviderExtendedBasic extends MapTileProviderArray implements IMapTileProviderCallback {
    // ===========================================================
    // Constructors
    // ===========================================================

    public OfflineMapProviderExtendedBasic(final Context aContext) {
        this(aContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public OfflineMapProviderExtendedBasic(final Context aContext, final ITileSource aTileSource) {
        this(new SimpleRegisterReceiver(aContext), new NetworkAvailabliltyCheck(aContext), aTileSource, aContext);
    }

    public OfflineMapProviderExtendedBasic(final IRegisterReceiver aRegisterReceiver,
                                           final NetworkAvailabliltyCheck aNetworkAvailablilityCheck, final ITileSource aTileSource, final Context context) {

        super(aTileSource, aRegisterReceiver);

        // Every module gets the same register receiver and tile source, so they all resolve the
        // same tile names.
        final MapTileAssetsProvider assetProvider = new MapTileAssetsProvider(aRegisterReceiver, context.getAssets(), aTileSource);
        mTileProviderList.add(assetProvider);

        final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(aRegisterReceiver, aTileSource);
        mTileProviderList.add(fileSystemProvider);

        final MapTileFileArchiveProvider archiveFileProvider = new MapTileFileArchiveProvider(aRegisterReceiver, aTileSource);
        mTileProviderList.add(archiveFileProvider);

        // Listed after the cache and archive modules and before the downloader, so cached or
        // archived tiles win over offline maps, and the network is used only when no offline map
        // has the tile.
        final OfflineMapProvider offlineMapProvider = new OfflineMapProvider(aTileSource);
        mTileProviderList.add(offlineMapProvider);

        // The writer stores downloaded tiles in the filesystem cache, so later requests can be
        // served from there; it is not itself an entry in the chain.
        final TileWriter tileWriter = new TileWriter();

        final MapTileDownloader downloaderProvider = new MapTileDownloader(aTileSource, tileWriter, aNetworkAvailablilityCheck);
        mTileProviderList.add(downloaderProvider);
    }

}

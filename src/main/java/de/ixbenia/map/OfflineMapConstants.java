package de.ixbenia.map;

public class OfflineMapConstants {

    /**
     * Sent as the user agent when tiles are fetched over the network.
     */
    public final static String NETWORK_USER_AGENT = "IxbeNia";

    /**
     * The maximum and minimum zoom levels of the map.
     */
    public static final double MAX_ZOOM_LEVEL = 20;
    public static final double MIN_ZOOM_LEVEL = 0;

    /**
     * The maximum and minimum map download levels.
     */
    public static final double MAP_DOWNLOAD_MAX_ZOOM = 15;
    public static final double MAP_DOWNLOAD_MIN_ZOOM = 0;

    /**
     * The extension used for the map archive files.
     */
    public final static String OFFLINE_MAP_FILE_EXTENSION = ".map";
    /**
     * Name of the file SQLite keeps next to the map file for its rollback journal; delete removes
     * it together with the map.
     */
    public final static String OFFLINE_MAP_JOURNAL_FILE_EXTENSION = ".map-journal";
}

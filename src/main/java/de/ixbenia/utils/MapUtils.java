/*
 * Helper routines for an osmdroid map: picking, storing and reapplying a tile source; spherical
 * offset, bounding box and bearing math; registering a subscription ticket over HTTP; gating
 * offline downloads on billing state; colouring a track by speed; and placing kilometre markers
 * along a path. The chosen map type is kept as an integer under "preferred_map" in the
 * "RoutePreferences" file, and the track colour code reads its thresholds and colours from the
 * "RouteSettings" file. Several methods consult the Billing singleton, so the result of
 * getTileSource, the download check, the track colour and the marker list all change with the
 * purchase state.
 */
package de.ixbenia.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import de.ixbenia.R;
import de.ixbenia.activities.BaseBillingActivity;
import de.ixbenia.activities.BuyPremiumActivity;
import de.ixbenia.model.Horse;
import de.ixbenia.model.Location;
import de.ixbenia.model.manager.HorseManager;
import de.ixbenia.model.manager.RouteManager;
import de.ixbenia.model.route.Route;
import de.ixbenia.model.user.User;
import de.ixbenia.views.ExtendedAlertDialog;
import de.ixbenia.views.KmMarker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapUtils {
    /**
     * Scales integer microdegree coordinates to degrees, e.g. 48123456 * 0.000001 = 48.123456.
     */
    final static double GEOPOINT_E6_TO_DOUBLE = 0.000001;
    /**
     * Sphere radius in meters that computeOffset uses to turn meters into an arc angle, e.g. 1000
     * m / 6371009 ≈ 0.000157 rad.
     */
    final static double EARTH_RADIUS = 6371009;
    public static final float mTrackWidth = 6;

    /**
     * Enums for setPreferredTileSource, getPreferredTileSource, getTileSource
     */
    public enum TileSourceType { IxbeNiaMap, IxbeNiaOutdoors, Wanderreitkarte, HikeBikeMap, IxbeNiaSatellite, OpenTopoMap;
        /**
         * Produces the integer stored under "preferred_map"; the values must stay in step with
         * fromInteger, or stored preferences resolve to a different map. Each constant has its own
         * case, so the initial 0 is only a default for the variable; a null type throws in the
         * switch.
         */
        public static int toInteger(TileSourceType type) {
            int value = 0;

            switch(type) {
                case IxbeNiaMap:     value = 0; break;
                case IxbeNiaOutdoors:       value = 1; break;
                case Wanderreitkarte:        value = 2; break;
                case HikeBikeMap:        value = 3; break;
                case IxbeNiaSatellite: value = 4; break;
                case OpenTopoMap: value = 5; break;
            }

            return value;
        }

        /**
         * Inverse of toInteger, e.g. 5 gives OpenTopoMap, while 6 or -1 fall through to the
         * default below.
         */
        public static TileSourceType fromInteger(int x) {
            switch(x) {
                case 0: return IxbeNiaMap;
                case 1: return IxbeNiaOutdoors;
                case 2: return Wanderreitkarte;
                case 3: return HikeBikeMap;
                case 4: return IxbeNiaSatellite;
                case 5: return OpenTopoMap;
            }
            // Unknown stored values, for example from a removed type, fall back to IxbeNiaMap.
            return IxbeNiaMap;
        }

        /**
         * Checks run in order and the first match wins; for example "wanderreitkarte" matches
         * index 2, but "Wanderreitkarte Abo" (index 5) matches no branch and so returns
         * IxbeNiaMap.
         */
        public static TileSourceType fromString(final String tileSourceName) {
            // Matching ignores case. Besides display names and source names, it also accepts
            // alternative spellings, so that stored names from other spellings still resolve.
            // Unknown names fall back to IxbeNiaMap, and a null name throws.
            if(tileSourceName.equalsIgnoreCase(TileSourceNames[0]) ||
               tileSourceName.equalsIgnoreCase(TILE_SOURCE_NAME_IXBENIA_MAP))
                return IxbeNiaMap;
            else if(tileSourceName.equalsIgnoreCase(TileSourceNames[1]) ||
                    tileSourceName.equalsIgnoreCase(TILE_SOURCE_NAME_IXBENIA_OUTDOORS) ||
                    tileSourceName.equalsIgnoreCase("Terrein"))
                return IxbeNiaOutdoors;
            else if(tileSourceName.equalsIgnoreCase(TileSourceNames[2]) ||
                    tileSourceName.equalsIgnoreCase(TILE_SOURCE_NAME_WANDERREITKARTE))
                return Wanderreitkarte;
            else if(tileSourceName.equalsIgnoreCase(TileSourceNames[3]) ||
                    tileSourceName.equalsIgnoreCase(TILE_SOURCE_NAME_HIKEBIKEMAP))
                return HikeBikeMap;
            else if(tileSourceName.equalsIgnoreCase(TileSourceNames[4]) ||
                    tileSourceName.equalsIgnoreCase(TILE_SOURCE_NAME_IXBENIA_SATELLITE) ||
                    tileSourceName.equalsIgnoreCase("IxbeNia Satellite") ||
                    tileSourceName.equalsIgnoreCase("IxbeNiaSatellite") ||
                    tileSourceName.equalsIgnoreCase("IxbeNia Satellit") ||
                    tileSourceName.equalsIgnoreCase("Satelliet"))
                return IxbeNiaSatellite;
            else if(tileSourceName.equalsIgnoreCase(TileSourceNames[6]) ||
                    tileSourceName.equalsIgnoreCase(TILE_SOURCE_NAME_OPENTOPOMAP))
                return OpenTopoMap;
            return IxbeNiaMap;
        }

        /**
         * Returns the display name from TileSourceNames, which fromString accepts again, so
         * OpenTopoMap goes to "OpenTopoMap" at index 6 and back to OpenTopoMap.
         */
        public static String toString(TileSourceType type) {
            String source = TileSourceNames[0];

            switch(type) {
                case IxbeNiaMap:     source = TileSourceNames[0]; break;
                case IxbeNiaOutdoors:       source = TileSourceNames[1]; break;
                case Wanderreitkarte:        source = TileSourceNames[2]; break;
                case HikeBikeMap:        source = TileSourceNames[3]; break;
                case IxbeNiaSatellite: source = TileSourceNames[4]; break;
                case OpenTopoMap: source = TileSourceNames[6]; break;
            }

            return source;
        }
    }

    /**
     * The indexes in this array are not the enum ordinals. Index 5 is "Wanderreitkarte Abo", which
     * the enum methods do not use, and OpenTopoMap is looked up at index 6 in toString and
     * fromString.
     */
    public static final String[] TileSourceNames = new String[]{
            "IxbeNia Karte",
            "IxbeNia Outdoors",
            "Wanderreitkarte",
            "HikeBikeMap",
            "IxbeNia Satellitenansicht",
            "Wanderreitkarte Abo",
            "OpenTopoMap"
    };

    /**
     * Names handed to osmdroid as tile source names; fromString also accepts them. The
     * subscription source below passes the literal "Wanderreitkarte", the same text as
     * TILE_SOURCE_NAME_WANDERREITKARTE.
     */
    public static final String TILE_SOURCE_NAME_IXBENIA_MAP = "IxbeNia-Map";
    public static final String TILE_SOURCE_NAME_IXBENIA_OUTDOORS = "IxbeNia-Outdoors";
    public static final String TILE_SOURCE_NAME_WANDERREITKARTE = "Wanderreitkarte";
    public static final String TILE_SOURCE_NAME_HIKEBIKEMAP = "HikeBikeMap";
    public static final String TILE_SOURCE_NAME_IXBENIA_SATELLITE = "IxbeNia-Satellite";
    public static final String TILE_SOURCE_NAME_OPENTOPOMAP = "OpenTopoMap";

    /**
     * XYTileSource arguments are name, minimum zoom 1, maximum zoom 20, tile size in pixels, file
     * ending and base URLs; this source declares 384 pixel tiles, while the others declare 256.
     */
    public static final OnlineTileSourceBase TILE_SOURCE_IXBENIA_MAP = new XYTileSource(TILE_SOURCE_NAME_IXBENIA_MAP, 1, 20, 384, ".png", new String[] {
            "https://a.tiles.mapbox.com/v3/exampleuser.map-00000001/",
            "https://b.tiles.mapbox.com/v3/exampleuser.map-00000001/",
            "https://c.tiles.mapbox.com/v3/exampleuser.map-00000001/",
            "https://d.tiles.mapbox.com/v3/exampleuser.map-00000001/"
    });

    public static final OnlineTileSourceBase TILE_SOURCE_IXBENIA_OUTDOORS = new XYTileSource(TILE_SOURCE_NAME_IXBENIA_OUTDOORS, 1, 20, 256, ".png", new String[] {
            "https://a.tiles.mapbox.com/v3/exampleuser.map-00000002/",
            "https://b.tiles.mapbox.com/v3/exampleuser.map-00000002/",
            "https://c.tiles.mapbox.com/v3/exampleuser.map-00000002/",
            "https://d.tiles.mapbox.com/v3/exampleuser.map-00000002/"
    });

    public static final OnlineTileSourceBase TILE_SOURCE_IXBENIA_SATELLITE = new XYTileSource(TILE_SOURCE_NAME_IXBENIA_SATELLITE, 1, 20, 256, ".png", new String[] {
            "https://a.tiles.mapbox.com/v3/exampleuser.map-00000003/",
            "https://b.tiles.mapbox.com/v3/exampleuser.map-00000003/",
            "https://c.tiles.mapbox.com/v3/exampleuser.map-00000003/",
            "https://d.tiles.mapbox.com/v3/exampleuser.map-00000003/"
    });

    /**
     * The free source stops at zoom 16, while WanderreitkarteOnlineAboSource allows up to 18.
     */
    public static final OnlineTileSourceBase TILE_SOURCE_WANDERREITKARTE = new XYTileSource(TILE_SOURCE_NAME_WANDERREITKARTE, 1, 16, 256, ".png", new String[] {
            "https://topo.wanderreitkarte.de/topo/"
    });

    public static final OnlineTileSourceBase TILE_SOURCE_HIKEBIKEMAP = new XYTileSource(TILE_SOURCE_NAME_HIKEBIKEMAP, 1, 20, 256, ".png", new String[] {
            "https://tiles.wmflabs.org/hikebike/"
    });

    /**
     * OpenTopoMap tiles are requested only up to zoom 17.
     */
    public static final OnlineTileSourceBase TILE_SOURCE_OPENTOPOMAP = new XYTileSource(TILE_SOURCE_NAME_OPENTOPOMAP, 1, 17, 256, ".png", new String[] {
            "https://a.tile.opentopomap.org/",
            "https://b.tile.opentopomap.org/",
            "https://c.tile.opentopomap.org/"
    });

    /**
     * Switches the live map first and invalidates it so it redraws with the new tiles, then stores
     * the type; apply() writes the preference in the background and does not report failure.
     */
    public static void setPreferredTileSource(Context context, MapView mapView, TileSourceType sourceType) {
        mapView.getTileProvider().setTileSource(MapUtils.getTileSource(sourceType));
        mapView.invalidate();

        SharedPreferences sharedPreferences = context.getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("preferred_map", TileSourceType.toInteger(sourceType));
        editor.apply();
    }

    /**
     * Reapplies the stored choice to a map view; this also writes the same value back to the
     * preferences.
     */
    public static void setPreferredTileSource(Context context, MapView mapView) {
        MapUtils.setPreferredTileSource(context, mapView, MapUtils.getPreferredTileSource(context));
    }

    /**
     * With nothing stored, the default 0 maps to IxbeNiaMap.
     */
    public static TileSourceType getPreferredTileSource(Context context) {
        SharedPreferences route_preferences = context.getSharedPreferences("RoutePreferences", Context.MODE_PRIVATE);
        return TileSourceType.fromInteger(route_preferences.getInt("preferred_map", 0));
    }

    /**
     * Returns one of the shared static sources, except for Wanderreitkarte with a subscription id,
     * where each call builds a new WanderreitkarteOnlineAboSource carrying that id.
     */
    public static OnlineTileSourceBase getTileSource(TileSourceType sourceType) {
        OnlineTileSourceBase output = MapUtils.TILE_SOURCE_IXBENIA_MAP;

        switch (sourceType) {
            case IxbeNiaMap:
                output = MapUtils.TILE_SOURCE_IXBENIA_MAP;
                break;

            case IxbeNiaOutdoors:
                output = MapUtils.TILE_SOURCE_IXBENIA_OUTDOORS;
                break;

            case Wanderreitkarte:
                // A null id or the literal string "null" both count as having no subscription, so
                // the free source is used.
                String id = Billing.getInstance().hasWanderreitkarte();

                if(id != null && !id.equals("null")) {
                    output = new WanderreitkarteOnlineAboSource(id);
                }
                else {
                    output = MapUtils.TILE_SOURCE_WANDERREITKARTE;
                }
                break;

            case HikeBikeMap:
                output = MapUtils.TILE_SOURCE_HIKEBIKEMAP;
                break;

            case IxbeNiaSatellite:
                output = MapUtils.TILE_SOURCE_IXBENIA_SATELLITE;
                break;

            case OpenTopoMap:
                output = MapUtils.TILE_SOURCE_OPENTOPOMAP;
                break;
        }

        return output;
    }

    /**
     * Opaque ARGB colours per map type: green, white, blue, green, black and red; the value after
     * the switch is reached only when no case matches.
     */
    public static int boundingBoxPolygonColorForTileSource(TileSourceType sourcetype) {
        switch (sourcetype) {
            case IxbeNiaMap:     return 0xFF00FF00;
            case IxbeNiaOutdoors:       return 0xFFFFFFFF;
            case Wanderreitkarte:        return 0xFF0000FF;
            case HikeBikeMap:        return 0xFF00FF00;
            case IxbeNiaSatellite: return 0xFF000000;
            case OpenTopoMap:        return 0xFFFF0000;
        }

        return 0xFF00FF00;
    }

    /**
     * Subscription tile source that passes the tile path as the "url" query value and adds the
     * ticket id to each request.
     */
    public static class WanderreitkarteOnlineAboSource extends XYTileSource {
        final String mId;

        public WanderreitkarteOnlineAboSource(final String id) {
            super("Wanderreitkarte", 1, 18, 256, ".png", new String[]{"https://abo.wanderreitkarte.de/php/abosrv.php?url="});
            mId = id;
        }

        public String getTileURLString(final long pMapTileIndex) {
            // For zoom 12, x 2200, y 1400 and id "R00000421234", this yields the base URL followed
            // by "/12/2200/1400.png&ticket=R00000421234".
            return String.format("%s/%s/%s/%s%s&ticket=%s", getBaseUrl(), MapTileIndex.getZoom(pMapTileIndex), MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex), mImageFilenameEnding, mId);
        }
    }

    /**
     * Spherical destination point: moves from a start point by a distance in meters along a
     * heading in degrees clockwise from north. For example, from (0, 0), going 111195 m at heading
     * 0 gives (1.0, 0.0), because 111195 / 6371009 ≈ 1 degree of arc. The longitude is not wrapped
     * back into -180..180.
     */
    public static GeoPoint computeOffset(final GeoPoint from, double distance, double heading) {
        // Turns meters into the angular distance in radians that the trigonometry below needs.
        distance /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        final double n1 = Math.cos(distance);
        final double n2 = Math.sin(distance) * Math.cos(Math.toRadians(from.getLatitude()));
        final double n3 = Math.sin(Math.toRadians(from.getLatitude()));
        final double n4 = Math.sin(heading);
        final double n5 = Math.cos(heading);
        // n6 is the sine of the destination latitude, which both asin and the longitude term below
        // reuse.
        final double n6 = n1 * n3 + n2 * n5;
        final double lat = Math.asin(n6);
        final double n7 = n1 - n3 * n6;
        final double n8 = n4 * n2;
        // atan2(n8, n7) is the change in longitude, added to the start longitude in radians.
        final double lon = Math.toRadians(from.getLongitude()) + Math.atan2(n8, n7);
        return new GeoPoint(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    /**
     * Grows the box by moving the north-west corner towards 315° and the south-east corner towards
     * 135°, each by the given meters. Each side therefore moves out about 0.707 times that
     * distance, e.g. about 707 m for 1000 m; a negative distance shrinks the box.
     */
    public static BoundingBox resizeBoundingBox(final BoundingBox boundingBox, final long meters) {

        GeoPoint topLeftPoint = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
        topLeftPoint = computeOffset(topLeftPoint, meters, 315.0);

        GeoPoint bottomRightPoint = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());
        bottomRightPoint = computeOffset(bottomRightPoint, meters, 135.0);

        return new BoundingBox(
                topLeftPoint.getLatitude(),
                bottomRightPoint.getLongitude(),
                bottomRightPoint.getLatitude(),
                topLeftPoint.getLongitude()
        );
    }

    /**
     * Moves west from the center by latitudeSpanInMeters and then north by longitudeSpanInMeters
     * to get one corner, and east and then south for the other, so the box is twice each span. For
     * center (0, 0) with 1000 and 2000, this gives north 0.018, east 0.009, south -0.018 and west
     * -0.009 degrees.
     */
    public static BoundingBox makeBoundingBox(final GeoPoint center, final long latitudeSpanInMeters, final long longitudeSpanInMeters) {
        final GeoPoint left = computeOffset(center, latitudeSpanInMeters, 270.d);
        final GeoPoint topLeft = computeOffset(left, longitudeSpanInMeters, 0.d);

        final GeoPoint bottomCenter = computeOffset(center, latitudeSpanInMeters, 90.d);
        final GeoPoint bottomRight = computeOffset(bottomCenter, longitudeSpanInMeters, 180.d);

        return new BoundingBox(
                topLeft.getLatitude(),
                bottomRight.getLongitude(),
                bottomRight.getLatitude(),
                topLeft.getLongitude()
        );
    }

    /**
     * The two %s placeholders take the ticket id and the expiry, in that order, as filled in by
     * registerWandereitkarte.
     */
    public final static String WANDERREITKARTE_REGISTER_URL = "https://www.wanderreitkarte.de/php/registry.php?app=IxbeNia&action=register&ticket=%s&expires=%s";
    public final static String NETWORK_USER_AGENT = "IxbeNia";

    /**
     * Builds "R" plus the user id padded to seven digits and cut to eight characters, then the
     * first four digits of a random number. For id 42 and random 1234567 this gives
     * "R00000421234"; a user id with more than seven digits is cut, e.g. 123456789 becomes
     * "R1234567".
     */
    public static String generateUniqueWanderreitkarteId(final User u) {
        return String.format("%s%s",
                String.format("R%07d", u.getId()).substring(0, 8),
                String.format("%d", Math.abs(new SecureRandom().nextInt())).substring(0, 4)
        );
    }

    /**
     * onError is called on the caller's thread when input is missing, and otherwise from
     * onPostExecute after the request.
     */
    public interface RegisterWanderreitkarteListener {
        void onSuccess(final User u, final String id);
        void onError();
    }

    /**
     * Generates a ticket id, reads the user's expiry, sends both in a GET request on an AsyncTask,
     * and reports the id through onSuccess only when the server echoes it back as added.
     */
    public static void registerWandereitkarte(final User u, final RegisterWanderreitkarteListener listener) {
        String id = generateUniqueWanderreitkarteId(u);
        String expires = u.getWanderreitkarteIdExpirationAsRegisterDate();

        // The check happens before any network work, so an empty expiry reports an error at once
        // and starts no task.
        if(id == null || id.length() == 0 || expires == null || expires.length() == 0) {
            if(listener != null) {
                listener.onError();
            }
            return;
        }

        String url = String.format(MapUtils.WANDERREITKARTE_REGISTER_URL, id, expires);

        new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... urls) {
                HttpURLConnection urlConnection = null;

                String result = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("User-Agent", NETWORK_USER_AGENT);

                    final int responseCode = urlConnection.getResponseCode();

                    // Any status other than 200 leaves result null, which onPostExecute reports as
                    // onError.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = null;

                        try {
                            in = urlConnection.getInputStream();
                            StringBuffer strBuffer = new StringBuffer();

                            // read stream
                            int c;
                            // Each byte is cast to one char, so only single-byte characters come
                            // through as sent.
                            while ((c = in.read()) != -1) {
                                char bc = (char) c;
                                strBuffer.append(bc);
                            }
                            String response = strBuffer.toString();

                            if(response.length() == 0)
                                return null;

                            // A body such as "R00000421234 added." splits into the id and
                            // "added."; trim removes a trailing newline, but any further space
                            // makes more than two parts and the result is null.
                            String[] parts = response.split(" ");

                            if(parts.length != 2)
                                return null;

                            String idString = parts[0].trim();

                            String status = parts[1].trim();

                            // contains() lets the echoed id token carry extra characters around
                            // the id.
                            if(idString.contains(id) && status.contains("added.")) {
                                result = id;
                            }
                            else {
                                return null;
                            }
                        }
                        finally {
                            StreamUtils.closeStream(in);
                        }
                    }
                }
                catch(Exception e) {
                    // Any failure, such as a malformed URL or an I/O error, ends as a null result
                    // and so as onError.
                    Log.v("MapUtils", e.getMessage());
                    return null;
                }
                finally {
                    // Runs on every exit path, including the early returns inside the try.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

                return result;
            }

            // AsyncTask runs this on the UI thread, so listeners may update views.
            protected void onPostExecute(final String result) {
                if(listener != null)
                    if(result != null)
                        listener.onSuccess(u, result);
                    else
                        listener.onError();
            }
        }.execute(url);
    }

    public interface CheckDownloadPrivilegesListener {
        void onSuccess(final TileSourceType type);
        void onError();
    }

    /**
     * Returns true when the download may start at once and false when the user was prompted or
     * sent to the purchase screen, with isDebug skipping every check. For the four premium map
     * types without premium, OK opens the purchase screen and then calls onSuccess right away,
     * without waiting for a purchase, while Cancel calls onError. Wanderreitkarte without a
     * subscription opens the purchase screen with no listener call. HikeBikeMap reaches the
     * default branch and returns false with no dialog or callback.
     */
    public static boolean checkDownloadPrivilegesAndNotifyUser(final BaseBillingActivity activity, final TileSourceType tileSource, final CheckDownloadPrivilegesListener listener, final boolean isDebug) {
        if(isDebug)
            return true;

        switch(tileSource) {
            case OpenTopoMap:
            case IxbeNiaMap:
            case IxbeNiaOutdoors:
            case IxbeNiaSatellite:
                if(!Billing.getInstance().hasPremium()) {
                    ExtendedAlertDialog.alert(activity,
                            activity.getString(R.string.alert_dialog_hint_title),
                            activity.getString(R.string.alert_dialog_buy_premium_to_access_ixbenia_offline_maps),
                            new ExtendedAlertDialog.Button(activity.getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.startActivity(new Intent(activity, BuyPremiumActivity.class));

                                    if(listener != null)
                                        listener.onSuccess(tileSource);
                                }
                            }),
                            new ExtendedAlertDialog.Button(activity.getString(R.string.alert_dialog_cancel_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if(listener != null)
                                        listener.onError();
                                }
                            })
                    );
                    return false;
                }
                return true;

            case Wanderreitkarte:
                // Only a null id counts as missing here.
                if(Billing.getInstance().hasWanderreitkarte() == null) {
                    activity.startActivity(new Intent(activity, BuyPremiumActivity.class));
                    return false;
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Non-premium users get the first colour resource. Otherwise the method averages speed over
     * finished routes, optionally filtered to a reference horse, and finds the highest per-route
     * speed, which is at least 25 km/h. It scales each of four bases by a factor to get four speed
     * thresholds, then picks one of five colours from where the route's current speed falls
     * between them.
     */
    public static int getCurrentTrackColor(final Context context, final Route route, final int locationIndex) {
        // wenn es kein premiumnutzer ist, dann wird die farbe nie upgedatet
        if(!Billing.getInstance().hasPremium()) {
            return context.getResources().getColor(R.color.route_dynamic_path_color_speed1);
        }

        double totalDistance = 0.0;
        int totalDuration = 0;

        List<Route> mCompletedRoutes = RouteManager.getFinishedRoutes();

        SharedPreferences routeSettings = context.getSharedPreferences("RouteSettings", Context.MODE_PRIVATE);
        // The stored value is a one-based position in HorseManager's list, hence the -1 when
        // indexing; -1 means every horse counts.
        int settingsHorsePos = routeSettings.getInt("reference_horse", -1);
        List<Horse> listHorses = HorseManager.getHorses();

        double maxDropValue = 25.0;

        for (Route mRoute : mCompletedRoutes) {
            Horse horse = mRoute.getHorse();
            // Routes with no horse are always counted, and routes whose horse id differs from the
            // reference horse are skipped.
            if (horse != null && settingsHorsePos != -1) {
                Horse mHorse = listHorses.get(settingsHorsePos - 1);
                if (mHorse != null) {
                    if (horse.getId() != mHorse.getId())
                        continue;
                }
            }

            totalDistance += (double) mRoute.getDistance();
            totalDuration += mRoute.getDuration();
            // Meters divided by hours gives meters per hour, e.g. 12000 m in 3600 s is 12000 m/h,
            // which is 12 km/h; that stays below the floor of 25.
            double averageSpeedMetersPerHour = (double) mRoute.getDistance();
            averageSpeedMetersPerHour /= mRoute.getDuration() / 3600.d;

            if (averageSpeedMetersPerHour / 1000.0 > maxDropValue) maxDropValue = averageSpeedMetersPerHour / 1000.0;
        }

        double averageSpeed; // km/h

        // For totals of 30000 m and 9000 s this gives 30 km / 2.5 h = 12 km/h. With no routes it
        // is 0/0, or NaN, which the negated test below catches together with zero.
        averageSpeed = totalDistance / 1000.d; // m -> km
        averageSpeed /= (totalDuration / 3600.d); // s -> h

        if(!(averageSpeed > 0)) {
            averageSpeed = 10.0;
        }

        int trackColor;

        if (route != null) {
            double current = 0.0;

            // -1 selects the route's current speed; any other value is a location index.
            if(locationIndex == -1)
                current = route.getCurrentSpeed();
            else
                current = route.getCurrentSpeedAtIndex(locationIndex);

            // speeds
            ArrayList<Integer> speeds = new ArrayList<Integer>();
            // Builds 40 entries (5, 10, ... 200), so stored index i gives (i + 1) * 5 percent; the
            // defaults 9, 18, 20 and 14 become factors 0.5, 0.95, 1.05 and 0.75.
            for (int i = 5; i <= 200; i += 5)
                speeds.add(i);

            double value1;
            double value2;
            double value3;
            double value4;
            double value1a = speeds.get(routeSettings.getInt("value1", 9)) / 100.0;
            double value2a = speeds.get(routeSettings.getInt("value2", 18)) / 100.0;
            double value3a = speeds.get(routeSettings.getInt("value3", 20)) / 100.0;
            double value4a = speeds.get(routeSettings.getInt("value4", 14)) / 100.0;

            // Absolute overrides are stored as strings with "-1.0" meaning not set; a non-numeric
            // string throws NumberFormatException.
            double value1a_d = Double.parseDouble(routeSettings.getString("value1abs", "-1.0"));
            double value2a_d = Double.parseDouble(routeSettings.getString("value2abs", "-1.0"));
            double value3a_d = Double.parseDouble(routeSettings.getString("value3abs", "-1.0"));
            double value4a_d = Double.parseDouble(routeSettings.getString("value4abs", "-1.0"));

            int type1 = routeSettings.getInt("type1", 0);
            int type2 = routeSettings.getInt("type1", 0);
            int type3 = routeSettings.getInt("type1", 0);
            int type4 = routeSettings.getInt("type4", 1);

            // Type 2 makes the base 1.0, so the factor alone is the threshold; type 0 uses the
            // average speed; any other type uses the highest route speed.
            if (type1 == 2) value1 = 1.0;
            else if (type1 == 0) value1 = averageSpeed; // mittlere geschwindigkeit
            else value1 = maxDropValue;

            if (type2 == 2) value2 = 1.0;
            else if (type2 == 0) value2 = averageSpeed; // mittlere geschwindigkeit
            else value2 = maxDropValue;

            if (type3 == 2) value3 = 1.0;
            else if (type3 == 0) value3 = averageSpeed; // mittlere geschwindigkeit
            else value3 = maxDropValue;

            if (type4 == 2) value4 = 1.0;
            else if (type4 == 0) value4 = averageSpeed; // mittlere geschwindigkeit
            else value4 = maxDropValue;

            // An override replaces the factor, not the base. With an average of 12 km/h and the
            // defaults, the thresholds are 12*0.5=6, 12*0.95=11.4, 12*1.05=12.6 and 25*0.75=18.75,
            // so a current speed of 10 gets "color2". A speed of exactly a threshold, or of zero
            // or less, falls to the final else and gets "color1".
            if (value1a_d != -1.0) value1a = value1a_d;
            if (value2a_d != -1.0) value2a = value2a_d;
            if (value3a_d != -1.0) value3a = value3a_d;
            if (value4a_d != -1.0) value4a = value4a_d;

            //Wenn die Geschwindigkeit größer als 0 und kleiner als das Maximum(speed1) ist
            if (current > 0 && current < value1 * value1a)
                trackColor = routeSettings.getInt("color1", context.getResources().getColor(R.color.route_dynamic_path_color_speed1));

            else if (current > value1 * value1a && current < value2 * value2a) //Wenn die Geschwindigkeit größer als das Maximum von speed1(Minimum von speed2) und kleiner als das Maximum von speed2(Minimum von speed3) ist
                trackColor = routeSettings.getInt("color2", context.getResources().getColor(R.color.route_dynamic_path_color_speed2));

            else if (current > value2 * value2a && current < value3* value3a) // etc.
                trackColor = routeSettings.getInt("color3", context.getResources().getColor(R.color.route_dynamic_path_color_speed3));

            else if (current > value3 * value3a && current < value4 * value4a)
                trackColor = routeSettings.getInt("color4", context.getResources().getColor(R.color.route_dynamic_path_color_speed4));

            else if (current > value4 * value4a)
                trackColor = routeSettings.getInt("color5", context.getResources().getColor(R.color.route_dynamic_path_color_speed5));

            else
                // Default color
                trackColor = routeSettings.getInt("color1", context.getResources().getColor(R.color.route_dynamic_path_color_speed1));
        }
        else {
            // Without a route there is no current speed, so the first configured colour is used.
            trackColor = routeSettings.getInt("color1", context.getResources().getColor(R.color.route_dynamic_path_color_speed1));        }

        return trackColor;
    }

    /**
     * Spreads kilometre marks over the route: a total of up to 10 gives 2 marks, up to 20 gives 4,
     * and more gives 7, at multiples of the total divided by that count. For example, 15 gives
     * steps of 3 and marks at 3, 6, 9 and 12, and 25 gives 25/7=3 and marks at 3 to 21. Markers
     * are built only for premium users and totals above 1.
     */
    public static List<Marker> getDistanceMarker(MapView mapView, List<Location> pathPoints, int distanz, boolean showNumbers, int textSize) {
        List<Integer> distanceSteps = new ArrayList<Integer>();
        int steps = distanz;
        int max = 0;

        if (steps < 1) {
            max = 0;
        }
        else if (steps <= 10) {
            max = 2;
        }
        else if (steps <= 20) {
            max = 4;
        }
        else {
            max = 7;
        }

        if(steps >= 1) {
            steps = steps / max;
        }
        else {
            steps = 0;
        }

        for (int i = 1; i <= max; i++) {
            distanceSteps.add(i * steps);
        }

        List<Marker> markers = new ArrayList<>();

        if(Billing.getInstance().isCurrentUserPremium() && distanceSteps.size() > 0 && distanz > 1) {

            int zwischenstopp = 0;
            int startwert = distanceSteps.get(zwischenstopp);

            // The path length up to each position is summed again from the start, so the work
            // grows with the square of the number of points.
            for (int position = 0; position < pathPoints.size(); position++) {
                double routenlaenge = 0.0;
                for (int i = 1; i <= position; i++) {
                    routenlaenge += pathPoints.get(i).distance(pathPoints.get(i - 1));
                }

                // The length is divided by 1000 and rounded, so 2.6 counts as 3; the first point
                // that reaches the next step gets a marker labelled with the step, not with the
                // measured value.
                int currentDistance = (int) Math.round(routenlaenge / 1000);
                if (currentDistance == startwert || currentDistance > startwert) {
                    GeoPoint gpt = new GeoPoint(pathPoints.get(position).getLatitude(), pathPoints.get(position).getLongitude());

                    KmMarker marker = new KmMarker(mapView);
                    marker.setTextSize(textSize);
                    marker.setBackgroundColor(mapView.getContext().getResources().getColor(R.color.gray_text));
                    marker.setTextColor(mapView.getContext().getResources().getColor(R.color.yellow_text));
                    marker.setTextVisible(showNumbers);
                    marker.setPosition(gpt);
                    marker.setKMTextIcon(startwert + "");
                    marker.setInfoWindow(null);

                    markers.add(marker);

                    // Only one step is taken per point, so if one point passes two steps, the
                    // second marker goes on the next point.
                    zwischenstopp++;

                    // Die Schleife braucht nicht weiter durchlaufen zu werden, da der Zielmarker schon gesetzt wurde.
                    if (zwischenstopp >= distanceSteps.size())
                        break;

                    startwert = distanceSteps.get(zwischenstopp);
                }
            }
        }

        return markers;
    }

    /**
     * Initial bearing from A to B in degrees from -180 to 180, with 0 meaning north and 90 meaning
     * east. For A (0, 0) and B (0, 1), y = sin(1°) and x = 0, so atan2 gives 90.
     */
    public static float angleFromLocations(double latLocA, double lngLocA, double latLocB, double lngLocB) {
        double longDiff= lngLocB - lngLocA;
        double y = Math.sin(Math.toRadians(longDiff)) * Math.cos(Math.toRadians(latLocB));
        double x = Math.cos(Math.toRadians(latLocA)) * Math.sin(Math.toRadians(latLocB)) - Math.sin(Math.toRadians(latLocA)) * Math.cos(Math.toRadians(latLocB)) * Math.cos(Math.toRadians(longDiff));

        return (float) Math.toDegrees(Math.atan2(y, x));
    }
}

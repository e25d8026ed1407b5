/*
 * Shows a list of map options and turns a tap into the matching download or management screen.
 * Each download item starts DownloadMapActivity with a MAP_TILE_SOURCE integer taken from
 * MapUtils.TileSourceType.toInteger. The stable item also sends MAP_IS_STABLE_MODE. The manage
 * item opens the stored offline maps list. Meanwhile a ViewFlipper cycles its views on its own,
 * and a screen-view hit is sent unless the user opted out of analytics.
 */
package de.ixbenia.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.adapters.MapsAdapter;
import de.ixbenia.utils.MapUtils;

public class MapsActivity extends BaseFragmentActivity {

    private final String TAG = "MapsActivity";
    private ViewFlipper mViewFlipper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_fragment);

        // The home icon acts as up; tapping it reaches onOptionsItemSelected, which finishes this
        // activity.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_home);
        actionBar.setTitle(R.string.timeline_menue_maps);

        initControls();

        // The flipper shows its children in turn, one every 3000 ms (3 s), sliding in from and out
        // to the left.
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        mViewFlipper.setAutoStart(true);
        mViewFlipper.setFlipInterval(3000);
        mViewFlipper.setInAnimation(this, R.anim.slide_in_left);
        mViewFlipper.setOutAnimation(this, R.anim.slide_out_left);
        mViewFlipper.startFlipping();

        IxbeNia application = ((IxbeNia) getApplication());
        // The screen-view hit is sent only when the application reports that analytics is not
        // opted out.
        if (!application.isOptOutAnalytics()) {
            Tracker t = application.getDefaultTracker();
            t.setScreenName("MapsView");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Initializing the map options listener.
     */
    protected void initControls() {

        ListView listView = (ListView)findViewById(R.id.listView);
        MapsAdapter adapter = new MapsAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is compared against the MapsAdapter item constants; a position that
                // matches none does nothing.
                switch (position) {

                    /*
                     * Download stable online/offline map.
                     */
                    case MapsAdapter.OFFLINE_MAPS_ITEM_STABLE: {
                        Intent downloadActivity = new Intent(getApplicationContext(),
                                DownloadMapActivity.class);
                        // Only position 1 sets stable mode. Position 3 sends the same IxbeNiaMap
                        // tile source without it.
                        downloadActivity.putExtra("MAP_IS_STABLE_MODE", true);
                        downloadActivity.putExtra("MAP_TILE_SOURCE",
                                MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaMap));
                        startActivity(downloadActivity);
                    }
                    break;

                    /*
                     * Download offline map.
                     */
                    case MapsAdapter.OFFLINE_MAPS_ITEM_WANDERREITKARTE: {
                        // Only the Wanderreitkarte tile source is sent; without the stable flag,
                        // the download screen gets the source alone.
                        Intent downloadActivity = new Intent(getApplicationContext(),
                                DownloadMapActivity.class);
                        downloadActivity.putExtra("MAP_TILE_SOURCE",
                                MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.Wanderreitkarte));
                        startActivity(downloadActivity);
                    }
                    break;

                    /*
                     * Download offline map.
                     */
                    case MapsAdapter.OFFLINE_MAPS_ITEM_IXBENIA_MAP: {
                        Intent downloadActivity = new Intent(getApplicationContext(),
                                DownloadMapActivity.class);
                        downloadActivity.putExtra("MAP_TILE_SOURCE",
                                MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaMap));
                        startActivity(downloadActivity);
                    }
                    break;

                    /*
                     * Download offline map.
                     */
                    case MapsAdapter.OFFLINE_MAPS_ITEM_IXBENIA_MAP_SATELLITE: {
                        // Same as the other download items, but with the IxbeNia satellite tile
                        // source.
                        Intent downloadActivity = new Intent(getApplicationContext(),
                                DownloadMapActivity.class);
                        downloadActivity.putExtra("MAP_TILE_SOURCE",
                                MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaSatellite));
                        startActivity(downloadActivity);
                    }
                    break;

                    /*
                     * Download offline map.
                     */
                    case MapsAdapter.OFFLINE_MAPS_ITEM_IXBENIA_MAP_OUTDOORS: {
                        // Same as the other download items, but with the IxbeNia outdoors tile
                        // source.
                        Intent downloadActivity = new Intent(getApplicationContext(),
                                DownloadMapActivity.class);
                        downloadActivity.putExtra("MAP_TILE_SOURCE",
                                MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaOutdoors));
                        startActivity(downloadActivity);
                    }
                    break;

                    // Download offline map from the OpenTopoMap tile source, with no stable flag.
                    case MapsAdapter.OFFLINE_MAPS_ITEM_OPENTOPOMAP: {
                        Intent downloadActivity = new Intent(getApplicationContext(),
                                DownloadMapActivity.class);
                        downloadActivity.putExtra("MAP_TILE_SOURCE",
                                MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.OpenTopoMap));
                        startActivity(downloadActivity);
                    }
                    break;

                    // manage offline maps
                    case MapsAdapter.OFFLINE_MAPS_ITEM_MANAGE_OFFLINE_MAPS: {
                        // Opens the list of stored offline maps; no extras are needed.
                        Intent offlineMapsActivity = new Intent(getApplicationContext(),
                                OfflineMapsActivity.class);
                        startActivity(offlineMapsActivity);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The slide-right transition replaces the default animation of the finish done by back.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up finishes this activity rather than starting a parent activity.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}

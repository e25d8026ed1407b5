/*
 * Shows a list of map sources and opens either a download screen for the chosen source or the
 * offline-map manager. Once the host activity exists, onActivityCreated wires up the list through
 * initControls. Unless the application reports an analytics opt-out, it also sends a screen view
 * named MapsView. Each tapped row position is matched against position constants of MapsAdapter,
 * and the chosen tile source reaches DownloadMapActivity as an integer extra under
 * MAP_TILE_SOURCE.
 */
package de.ixbenia.fragments.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.DownloadMapActivity;
import de.ixbenia.activities.OfflineMapsActivity;
import de.ixbenia.adapters.MapsAdapter;
import de.ixbenia.fragments.BaseFragment;
import de.ixbenia.utils.MapUtils;

public class MapsFragment extends BaseFragment
{
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initControls runs here rather than in onCreateView because it calls getView(), which is
        // only non-null after onCreateView has returned the inflated layout.
        initControls();

        IxbeNia app = (IxbeNia) getLifecycleActivity().getApplication();

        // Screen hits are sent only when the application object reports no opt-out; otherwise the
        // tracker is never fetched or touched.
        if (!app.isOptOutAnalytics()) {
            // Get tracker.
            Tracker t = app.getDefaultTracker();

            // Set screen name.
            t.setScreenName("MapsView");

            // Send a screen view.
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would give the view a parent twice.
        return inflater.inflate(R.layout.maps_fragment, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void initControls()
    {
        ListView list = (ListView) getView().findViewById(R.id.listView);
        // The click listener below dispatches on the row position, not on the id, so the position
        // constants it compares against must match the row order this adapter produces.
        list.setAdapter(new MapsAdapter(getLifecycleActivity()));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Any position that matches none of the adapter constants falls through to default
                // and does nothing.
                switch (position) {
                    case MapsAdapter.OFFLINE_MAPS_ITEM_STABLE:
                        // Stable mode uses the same IxbeNiaMap source as the plain map item but
                        // adds MAP_IS_STABLE_MODE = true; none of the other download cases put
                        // this extra.
                        Intent intent = new Intent(MapsFragment.this.getLifecycleActivity(), DownloadMapActivity.class);
                        intent.putExtra("MAP_IS_STABLE_MODE", true);
                        // The tile source is converted with toInteger, so DownloadMapActivity
                        // receives an int extra rather than the enum value.
                        intent.putExtra("MAP_TILE_SOURCE", MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaMap));
                        startActivity(intent);

                        break;

                    case MapsAdapter.OFFLINE_MAPS_ITEM_WANDERREITKARTE:
                        // All switch cases share one scope, so the later cases reassign the intent
                        // declared in the first case instead of declaring a new one.
                        intent = new Intent(MapsFragment.this.getLifecycleActivity(), DownloadMapActivity.class);
                        intent.putExtra("MAP_TILE_SOURCE", MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.Wanderreitkarte));
                        startActivity(intent);
                        break;

                    case MapsAdapter.OFFLINE_MAPS_ITEM_IXBENIA_MAP:
                        intent = new Intent(MapsFragment.this.getLifecycleActivity(), DownloadMapActivity.class);
                        intent.putExtra("MAP_TILE_SOURCE", MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaMap));
                        startActivity(intent);
                        break;

                    case MapsAdapter.OFFLINE_MAPS_ITEM_IXBENIA_MAP_SATELLITE:
                        intent = new Intent(MapsFragment.this.getLifecycleActivity(), DownloadMapActivity.class);
                        intent.putExtra("MAP_TILE_SOURCE", MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaSatellite));
                        startActivity(intent);
                        break;

                    case MapsAdapter.OFFLINE_MAPS_ITEM_IXBENIA_MAP_OUTDOORS:
                        intent = new Intent(MapsFragment.this.getLifecycleActivity(), DownloadMapActivity.class);
                        intent.putExtra("MAP_TILE_SOURCE", MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.IxbeNiaOutdoors));
                        startActivity(intent);
                        break;

                    case MapsAdapter.OFFLINE_MAPS_ITEM_OPENTOPOMAP:
                        intent = new Intent(MapsFragment.this.getLifecycleActivity(), DownloadMapActivity.class);
                        intent.putExtra("MAP_TILE_SOURCE", MapUtils.TileSourceType.toInteger(MapUtils.TileSourceType.OpenTopoMap));
                        startActivity(intent);
                        break;

                    case MapsAdapter.OFFLINE_MAPS_ITEM_MANAGE_OFFLINE_MAPS:
                        // The manage entry opens OfflineMapsActivity with no extras, unlike the
                        // download entries.
                        intent = new Intent(MapsFragment.this.getLifecycleActivity(), OfflineMapsActivity.class);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        });
    }
}

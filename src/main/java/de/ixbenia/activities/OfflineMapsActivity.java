/*
 * Lists the stored offline maps from OfflineMapManager. A tap opens one map by UUID, and a delete
 * button asks for confirmation first. The list is rebuilt in onResume after a cache check, so
 * changes made in the detail screen show up on return. After a delete confirmed here, the list is
 * only refreshed, with no cache check.
 */
package de.ixbenia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ixbenia.R;
import de.ixbenia.adapters.OfflineMapsAdapter;
import de.ixbenia.map.OfflineMap;
import de.ixbenia.map.OfflineMapManager;
import de.ixbenia.views.ExtendedAlertDialog;

public class OfflineMapsActivity extends BaseFragmentActivity {

    /**
     * Created in initControls and refilled by reloadOfflineMaps.
     */
    private OfflineMapsAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_maps);
        initControls();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each return to this screen, including after a delete in OfflineMapActivity, checks the
        // cache and refreshes the list.
        reloadOfflineMaps(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Initializing the map options listener.
     */
    protected void initControls() {

        mListAdapter = new OfflineMapsAdapter(this);
        mListAdapter.setOnItemDeleteClick(new OfflineMapsAdapter.OnItemDeleteClick() {
            @Override
            public void onItemDeleteClick(int position) {
                // Captured as final so the OK handler deletes exactly the entry that was tapped.
                final OfflineMap offlineMap = (OfflineMap) mListAdapter.getItem(position);
                if (offlineMap != null) {
                    ExtendedAlertDialog.alert(OfflineMapsActivity.this,
                            getString(R.string.alert_dialog_delete_offline_map_title),
                            getString(R.string.alert_dialog_delete_offline_map_text),
                            new ExtendedAlertDialog.Button(
                                    getString(R.string.alert_dialog_ok_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    OfflineMapManager.instance().deleteOfflineMap(offlineMap);
                                    // false: the list is refreshed straight from the manager,
                                    // skipping the cache check.
                                    reloadOfflineMaps(false);
                                }
                            }),
                            new ExtendedAlertDialog.Button(
                                    getString(R.string.alert_dialog_cancel_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }));
                }
            }
        });

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OfflineMap offlineMap = (OfflineMap) mListAdapter.getItem(position);
                if (offlineMap != null) {
                    // Only the UUID is passed; the detail screen looks the map up again.
                    Intent offlineMapActivity = new Intent(OfflineMapsActivity.this, OfflineMapActivity.class);
                    offlineMapActivity.putExtra(OfflineMapActivity.OFFLINE_MAP_UUID, offlineMap.getUuid());
                    startActivity(offlineMapActivity);
                }
            }
        });

        setTitle(R.string.maps_download_list_item_manage_offline_maps_title);
    }

    /*
     * Reload offline maps at listview.
     */
    protected void reloadOfflineMaps(boolean updateMapCache) {

        // The cache check runs before getOfflineMaps, so the list is read after the manager has
        // reloaded.
        if (updateMapCache) {
            OfflineMapManager.instance().checkCacheAndReloadOfflineMaps();
        }
        // reloadOfflineMaps returns without touching the list if the adapter has not been created
        // yet.
        if (mListAdapter != null) {
            mListAdapter.setOfflineMaps(OfflineMapManager.instance().getOfflineMaps());
        }
    }
}

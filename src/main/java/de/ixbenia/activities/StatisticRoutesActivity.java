/*
 * Lists the rides behind the statistic in a RecyclerView built in code with a vertical linear
 * layout. The adapter reads RouteManager.getStatisticRoutes once when the screen is created. The
 * rows are redrawn only when a result arrives for request code 2. The up arrow simply finishes the
 * screen.
 */
package de.ixbenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.ixbenia.R;
import de.ixbenia.adapters.StatisticRoutesAdapter;
import de.ixbenia.model.manager.RouteManager;

/**
 * Lists the rides the statistic counted, handed over through RouteManager.setStatisticRoutes; a
 * row opens the ride's detail screen.
 */
public class StatisticRoutesActivity extends BaseFragmentActivity {

    private StatisticRoutesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.timeline_menue_stats);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is also kept in a field because onActivityResult needs it to redraw the
        // rows.
        mAdapter = new StatisticRoutesAdapter(this, RouteManager.getStatisticRoutes());
        recyclerView.setAdapter(mAdapter);
        setContentView(recyclerView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail screen may have renamed or re-rated a ride.
        if (requestCode == 2) {
            // The result does not say which ride changed, so every row is redrawn.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes this screen and returns to whichever screen started it; other
        // items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

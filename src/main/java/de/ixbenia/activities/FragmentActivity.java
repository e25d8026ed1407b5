package de.ixbenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import de.ixbenia.R;
import de.ixbenia.fragments.timeline.ChooseLocationFragment;

/**
 * Shows one screen given by the layout in the extra "layout_resource", e.g. the settings. The
 * layout holds its fragments itself; the location chooser's layout is the fragment's own view, so
 * for it the fragment is added and inflates it.
 */
public class FragmentActivity extends BaseFragmentActivity {

    public static final String EXTRA_LAYOUT_RESOURCE = "layout_resource";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as 0, which names no layout; such a start closes the screen at
        // once below.
        int layoutResource = getIntent().getIntExtra(EXTRA_LAYOUT_RESOURCE, 0);
        if (layoutResource == R.layout.choose_location_fragment) {
            setTitle(R.string.my_location);
            // After a recreation the fragment manager has restored the fragment already.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new ChooseLocationFragment())
                        .commit();
            }
        } else if (layoutResource != 0) {
            setContentView(layoutResource);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called right after finish() so these animations replace the default transition for
            // leaving.
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

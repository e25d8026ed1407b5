package de.ixbenia.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import de.ixbenia.R;

/**
 * Shows one info page from the assets (extra "file", e.g. "faq.html" or "licence") in a web view,
 * under the title given in the extra "title". Names without an extension are .html pages.
 */
public class InfoDetailActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String file = getIntent().getStringExtra("file");
        String title = getIntent().getStringExtra("title");
        if (file == null) {
            finish();
            return;
        }
        // Only a name without a dot gets ".html": "faq" becomes "faq.html", while "faq.html" is
        // kept as it is.
        if (!file.contains(".")) {
            file += ".html";
        }
        if (title != null) {
            setTitle(title);
        }

        WebView webView = new WebView(this);
        setContentView(webView);
        // The path is taken relative to the app's assets folder.
        webView.loadUrl("file:///android_asset/" + file);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The callers slide this screen in from the right; it leaves the same way back.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}

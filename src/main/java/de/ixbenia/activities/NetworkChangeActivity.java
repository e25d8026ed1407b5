/*
 * Invisible relay that copies the networkChange boolean extra into the application's connected
 * flag and finishes at once; a missing extra counts as disconnected, and a present extra counts as
 * connected unless it is false.
 */
package de.ixbenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.ixbenia.IxbeNia;

public class NetworkChangeActivity extends Activity {

    public static final String NETWORK_CHANGE = "networkChange";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        IxbeNia application = ((IxbeNia) getApplication());
        Intent intent = getIntent();
        if (intent.hasExtra(NETWORK_CHANGE) && intent.getBooleanExtra(NETWORK_CHANGE, true)) {
            application.setConnected(true);
        } else {
            application.setConnected(false);
        }
        finish();
    }
}

/*
 * Checks that compiled resources are reachable from the application context: a string resource
 * resolves to the expected server address, and the login layout inflates with its fragment
 * container.
 */
package de.ixbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fails when the aapt-linked resources don't reach the app: a string and the login layout. */
@RunWith(RobolectricTestRunner.class)
public class ResourceLinkingTest {

    @Test
    public void linkedStringAndLoginLayoutResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://localhost:8642", context.getString(R.string.server_url));
        // Inflated without a parent, so only the layout's own views are searched.
        View login = LayoutInflater.from(context).inflate(R.layout.activity_login, null);
        assertNotNull(login.findViewById(R.id.login_container));
    }
}

package de.ixbenia;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.ixbenia.activities.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndShowsLogin() {
        assertNotNull(IxbeNia.getInstance());
        assertNotNull(IxbeNia.getDatabase());
        AppTestSupport.bindLocationService();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.loginactivity_login_with_email));
    }
}

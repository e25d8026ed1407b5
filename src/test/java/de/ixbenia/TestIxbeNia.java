package de.ixbenia;

import com.facebook.FacebookSdk;

/**
 * The Application under Robolectric. On a device Android creates the manifest's
 * FacebookInitProvider, which initializes the Facebook SDK, before the Application starts;
 * Robolectric doesn't run it, so this does that part of the host and nothing else.
 */
public class TestIxbeNia extends IxbeNia {

    @Override
    public void onCreate() {
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}

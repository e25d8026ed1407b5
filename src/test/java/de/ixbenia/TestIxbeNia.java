package de.ixbenia;

import com.facebook.FacebookSdk;

/**
 * The Application under Robolectric. On a device Android creates the manifest's
 * FacebookInitProvider, which initializes the Facebook SDK, before the Application starts;
 * Robolectric doesn't run it, so this does that part of the host. Android's SAXParserFactory is
 * namespace-aware by default, the JDK's isn't: AndroidSaxParserFactory gives the JDK's Android's default.
 */
public class TestIxbeNia extends IxbeNia {

    @Override
    public void onCreate() {
        // Set before super.onCreate, so parsers the app creates from there on use it.
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        // Before super.onCreate, matching the order on a device.
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}

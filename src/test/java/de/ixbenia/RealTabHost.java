package de.ixbenia;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and finds the TabWidget only in the
 * activity's attached views, so a tab host set up in a fragment's onCreateView has none. This
 * shadow implements nothing: Android's TabHost and its TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for the tab specs (their indicators). */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}

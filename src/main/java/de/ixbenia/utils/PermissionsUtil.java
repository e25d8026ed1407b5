/*
 * True from API 23 on, where runtime permissions must be requested.
 */
package de.ixbenia.utils;

import android.os.Build;

public class PermissionsUtil {

    public static boolean doesAppNeedPermissions(){
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }
}

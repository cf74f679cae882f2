/*
 * Reads the app's versionName from the PackageManager using the context's own package name. A
 * NameNotFoundException is turned into "", so callers get text instead of an exception.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionHelper {

    private VersionHelper() {
    }

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

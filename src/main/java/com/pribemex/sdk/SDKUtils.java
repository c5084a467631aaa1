/*
 * Reads one string from the application's manifest meta-data, or returns the default when it is
 * missing.
 */
package com.pribemex.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SDKUtils {
    /**
     * The application's meta-data string under key, or defaultValue when it is absent.
     */
    public static String getMetaDataStringApplication(Activity activity, String key, String defaultValue) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A key holding a non-string value yields null from getString, not the default.
            if (metaData != null && metaData.containsKey(key)) {
                return metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is only printed, and the default is then returned.
            e.printStackTrace();
        }
        return defaultValue;
    }
}

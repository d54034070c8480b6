/*
 * Loads key/value settings from the asset app-properties.txt the first time a property is asked
 * for while the cached set is empty, then answers lookups from that static cache.
 */
package com.pritevan.tablet.common.helpers;

import android.content.Context;

import com.pritevan.tablet.common.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
    private static Properties mProperties = new Properties();

    public static String getProperty(Context context, String propName) {
        if (mProperties.isEmpty()) {
            synchronized (mProperties) {
                if (mProperties.isEmpty()) {
                    mProperties = new Properties();

                    try {
                        // If loading fails the error is logged and the set stays empty, so the
                        // next call tries again; unknown names return null.
                        InputStream propertiesFile = context.getAssets().open("app-properties.txt");
                        mProperties.load(propertiesFile);
                    } catch (Exception e) {
                        Log.e("AppProperties", "getProperty - error", e);
                    }
                }
            }
        }

        return mProperties.getProperty(propName);
    }
}

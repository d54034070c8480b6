/*
 * Checks whether runtime permissions are granted, and whether permission request results are all
 * grants. When MyApp reports a version below Marshmallow, every permission counts as granted.
 */
package com.pritevan.tablet.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pritevan.tablet.MyApp;

public class PermissionUtils {
    public static String[] getNeededStoragePermissions(){
        return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    public static boolean appHasStoragePermissions(Context context) {
        boolean appHasStoragePermission = appHasPermissions(context, "storage", getNeededStoragePermissions());

        // The result is written to the database log only when database logging is enabled.
        if(Log.shouldLogToDatabase()) {
            Log.db("PermissionUtils", "appHasStoragePermissions - appHasStoragePermission: " + appHasStoragePermission);
        }

        return appHasStoragePermission;
    }

    public static boolean appHasPermissions(Context context, String tag, String[] permissions) {
        boolean appHasPermission = true;

        if(MyApp.hasMarshMallowOrAbove()) {
            // The loop stops at the first permission not granted. An empty array leaves the result
            // true.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    appHasPermission = false;
                    break;
                } else {
                    appHasPermission = true;
                }
            }
        } else {
            appHasPermission = true;
        }

        return appHasPermission;
    }

    /**
     * An empty array gives false. Otherwise every entry must be PERMISSION_GRANTED: for {GRANTED,
     * DENIED}, the check fails at the second entry and returns false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for(int result : grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }
}

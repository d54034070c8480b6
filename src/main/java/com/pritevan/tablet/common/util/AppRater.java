package com.pritevan.tablet.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pritevan.tablet.MyApp;

/**
 * Opens the app's store page so the user can rate it.
 */
public class AppRater {

    /**
     * Tries the market app first and falls back to the store web page when no market app is
     * installed.
     */
    public static void showRateThisAppIntent() {
        Context context = MyApp.getInstance();
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://store.example/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}

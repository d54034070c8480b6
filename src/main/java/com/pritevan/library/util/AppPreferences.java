/*
 * Wraps the app's default SharedPreferences for a few typed reads and one staged write. Each
 * getInstance call builds a new wrapper, but the preferences go into a static field, so all
 * instances share them. setEnvironment only stages a value in a lazily created static editor, and
 * nothing is saved until commit runs on that same editor.
 */
package com.pritevan.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preference Helper class to get and commit shared
 * preferences for our app.
 *
 */
public final class AppPreferences {
    private static SharedPreferences sharedPreferences;
    /**
     * Created on the first write and then reused by every later instance.
     */
    private static SharedPreferences.Editor editor;

    public void setEnvironment(String baseUrl) {
        getEditor().putString("env", baseUrl);
    }

    public boolean getQuickReplyScreenOn() {
        return sharedPreferences.getBoolean("showQuickReplyScreenOn", true);
    }

    public boolean getShowQuickReplyOverLock() {
        return sharedPreferences.getBoolean("showQuickReplyOverLock", false);
    }

    public String getAccountName() {
        return sharedPreferences.getString("accountName", null);
    }

    public void commit() {
        getEditor().commit();
    }

    private AppPreferences(Context context) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    private SharedPreferences.Editor getEditor() {

        if (editor == null) {
            editor = sharedPreferences.edit();
        }

        return editor;
    }
}

/*
 * Shows a one-time prompt tied to a specific app version that offers to switch the color theme to
 * dark, gated by chance and by a version code remembered in default shared preferences.
 * displayVersionNews is the entry point; it consults userHasAlreadySeenNewsForVersion, and the
 * dialog's buttons call setUserHasAlreadySeenNewsForVersion so the prompt stops appearing for that
 * version. Analytics events record each choice, and the session started before the dialog is shown
 * is stopped when it is dismissed.
 */
package com.pritevan.tablet.news.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.Random;

public class NewsHelper {

	public static void displayVersionNews(final Context context) {
		Random r = new Random();
		// Yields 1, 2 or 3; only 3 passes the check below, so about one call in three goes on.
		int rndInteger = r.nextInt(3) + 1;

		boolean shouldShow = (rndInteger % 3 == 0);
		
		
		if (shouldShow) {// random check to see if we should show
			int versionCode = MyApp.getInstance().getVersionCode();
			if (userHasAlreadySeenNewsForVersion(context, versionCode)) {
				return;
			}
			
			// Only version code 52 has news; any other version does nothing here.
			if (versionCode == 52) {
				displayVersion52News(context, versionCode);
			}
			
		}
	}

	/**
	 * Stores a single int, so marking a newer version overwrites the record for an older one.
	 */
	public static void setUserHasAlreadySeenNewsForVersion(Context context, int versionCode) {
		if (versionCode == 0) {
			return;
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("has_seen_news", versionCode);
		editor.commit();
	}

	private static boolean userHasAlreadySeenNewsForVersion(Context context, int versionCode) {
		if (versionCode == 0) {// never show news
			return true;
		}

		// Default -1 means a fresh install never matches a real version code.
		int hasSeen = PreferenceManager.getDefaultSharedPreferences(context).getInt("has_seen_news", -1);

		return (hasSeen == versionCode);
	}

	private static void displayVersion52News(final Context context, final int versionCode) {

		String theme = AppPreferences.getColorTheme(context);
		
		// Users already on the dark theme are marked as having seen the news and get no dialog.
		if(theme.trim().equalsIgnoreCase("dark")) {
			setUserHasAlreadySeenNewsForVersion(context, versionCode);
			return;
		}
		
		// The session opened here is closed by the dismiss listener below.
		Analytics.get().startGoogleAnalyticsSession().trackGoogleAnalyticsEvent("TabletApp", "House-Ad-DarkTheme", "Show", 101);
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.news_337_title);
			builder.setMessage(R.string.news_337_message);
			builder.setPositiveButton(R.string.news_button_positive, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "House-Ad-DarkTheme", "Yes", 101);
					
					//set setting to dark
					AppPreferences.setColorTheme(context, "dark");
					// The theme change is applied by restarting MessagesActivity; NEW_TASK is
					// needed because context may not be an Activity.
					MyApp.markApplicationScreensForRefresh();
					
					setUserHasAlreadySeenNewsForVersion(context, versionCode);
					
					//reload activity
					Intent intent = new Intent(context, MessagesActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					
					// Only an Activity context can be finished; other contexts just get the new
					// activity on top.
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.news_button_negative, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "House-Ad-DarkTheme", "No", 101);
					setUserHasAlreadySeenNewsForVersion(context, versionCode);
					dialog.dismiss();
				}
			});

			builder.setNeutralButton(R.string.news_button_neutral, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Later does not record the version as seen, so the prompt can return on a
					// later call.
					Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "House-Ad-DarkTheme", "Later", 101);
					dialog.dismiss();
				}
			});
			
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					Analytics.get().stopGoogleAnalyticsSession();
					
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
			Log.e("NewsHelper", "showFatalMessage - error", e);
		}
	}
}

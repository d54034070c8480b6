package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.receivers.RefreshContactsDbReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.pritevan.tablet.gcm.services.TabletFCMListenerService;
import com.pritevan.tablet.settings.util.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, for the start command and the tests: the stand-in
 * server with its seed, the device's Google account with its "ah" token, the app's `env` setting
 * pointed at the stand-in, and starting the activities that the app asks the system for.
 */
public class Host {

	public static final String EMAIL = "tablet.user@example.com";
	public static final String TOKEN = "ah-token-1";

	public final StandInServer server;
	public final MyApp app = MyApp.getInstance();
	private final List<ActivityController<?>> started = new ArrayList<>();

	public Host(boolean withAccount) throws Exception {
		// a new process: nothing on the app's event bus yet (Robolectric keeps the app's statics)
		java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		// nor a contact helper bound to an earlier test's application (and so to its contacts database)
		Field contacts = ContactHelper.class.getDeclaredField("instance");
		contacts.setAccessible(true);
		contacts.set(null, null);
		// Robolectric makes a new application for each test but keeps androidx's LocalBroadcastManager
		// singleton bound to the first one: this test's app gets a fresh one with its receivers.
		dropBroadcastManager();
		Method register = MyApp.class.getDeclaredMethod("registerLocalReceivers");
		register.setAccessible(true);
		register.invoke(app);
		// nor a trace-log writer: it keeps the app it was started with, and the debug-log setting is read anew
		com.pritevan.library.util.LibraryLog.stopDbLogging(app, "host");
		Field logRead = com.pritevan.tablet.common.util.Log.class.getDeclaredField("isDbLogEnabledRetrieved");
		logRead.setAccessible(true);
		logRead.set(null, false);
		defaultNotificationSound();
		server = new StandInServer();
		server.seed("stubs/server/seed.json");
		if (withAccount) {
			Account account = new Account(EMAIL, "com.google");
			shadowOf(AccountManager.get(app)).addAccount(account);
			AccountManager.get(app).setAuthToken(account, "ah", TOKEN);
			server.addAccount(EMAIL, TOKEN);
		}
		AppPreferences prefs = AppPreferences.getInstance(app);
		prefs.setEnvironment(server.baseUrl());
		prefs.commit();
	}

	/** The state a tablet is in once setup has linked it to the account. */
	public void linked() {
		AppPreferences prefs = AppPreferences.getInstance(app);
		prefs.setAccountName(EMAIL);
		prefs.setDeviceRegistrationId("tablet-reg-1");
		prefs.commit();
		// as setup does once linked: the address book is synced from the phone
		RefreshContactsDbReceiver.runNow(app, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends a test as the app's process ends: its screens stop, the stand-in stops and the app's
	 * broadcast manager goes, so that work the test left running reaches no screen in the next test. */
	public void stop() {
		stopAll();
		server.stop();
		try {
			dropBroadcastManager();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The device's default notification sound, as a device has one: a system sound in its media store. */
	private void defaultNotificationSound() {
		ContentValues sound = new ContentValues();
		sound.put(MediaStore.Audio.Media.TITLE, "Chime");
		Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, sound);
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, uri.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
	}

	private static void dropBroadcastManager() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Hands the app's FCM service a data message carrying msg_json, as Firebase does on the device. */
	public void push(String msgJson) {
		Bundle data = new Bundle();
		data.putString("from", "fcm-sender");
		data.putString("msg_json", msgJson);
		Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Stops the screens started here, as leaving the app would, so they no longer take the app's events. */
	public void stopAll() {
		for (ActivityController<?> controller : started) {
			controller.pause().stop();
		}
		started.clear();
	}

	/** Picks tomorrow, at the time offered, in the date and time pickers a Schedule button opens; returns the day. */
	public Calendar pickTomorrow(FragmentActivity activity) {
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("datepicker") != null, 5000);
		View date = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datepicker")).getView();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) ((ViewGroup) date).getChildAt(0)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("timepicker") != null, 5000);
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timepicker")).getView()
				.findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		return tomorrow;
	}

	/**
	 * Runs the main looper while background work goes on, until the condition holds. The looper's clock
	 * moves on as it runs, so that work the app delays (Picasso hands pictures on in 200 ms batches) comes due.
	 */
	public void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background work and main looper run for a while. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end, ms + 1000);
	}

	/** Waits for the app to ask for a new activity and starts it as the system would. */
	@SuppressWarnings("unchecked")
	public Activity follow(long timeoutMs) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
		Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		return launch(target, next[0]);
	}

	/** Waits for the app to start a service and runs it as the system would. */
	@SuppressWarnings("unchecked")
	public Service followService(long timeoutMs) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null, timeoutMs);
		Class<? extends Service> target = (Class<? extends Service>) Class.forName(next[0].getComponent().getClassName());
		return Robolectric.buildService(target, next[0]).create().startCommand(0, 1).get();
	}

	/** From the launcher to the thread list, its drawer's Settings item, then a click on the settings header with this key (or title). */
	public void clickSettingsHeader(String key) throws Exception {
		launch(com.pritevan.tablet.ui.MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
		ListView drawer = follow(30000).findViewById(com.pritevan.tablet.R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (((com.pritevan.tablet.common.data.DrawerItem) drawer.getItemAtPosition(i)).mDrawerItemId == 5) {
				drawer.performItemClick(null, i, i);
			}
		}
		ListView headers = (ListView) ((FragmentActivity) follow(5000)).getSupportFragmentManager().findFragmentByTag("preferences_main_screen").getView();
		for (int i = 0; i < headers.getCount(); i++) {
			Preference header = (Preference) headers.getItemAtPosition(i);
			if (key.equals(header.getKey()) || key.equals(String.valueOf(header.getTitle()))
					|| header.getIntent() != null && key.equals(header.getIntent().getAction())) {
				headers.performItemClick(null, i, i);
			}
		}
	}

	/**
	 * As follow, but the stand-in answers the new screen only once it is drawn, as over a real
	 * network: Robolectric idles the main looper between resume and visible, so a quick answer
	 * would otherwise reach the screen before its views exist.
	 */
	public Activity followDrawn(long timeoutMs) throws Exception {
		synchronized (server) {
			return follow(timeoutMs);
		}
	}

	/** The texts of the views a user sees, one per line. */
	public static String screenText(Activity activity) {
		return textOf(activity.getWindow().getDecorView());
	}

	/** The texts shown in a view and the views within it, one per line. */
	public static String textOf(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

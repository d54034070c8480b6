package com.pritevan.tablet.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.pritevan.tablet.R;
import com.pritevan.tablet.controls.QuickReplyPopupPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.Host;
import standin.PushEndpoints;

/** The quick reply popup a pushed message opens: reply, picture reply, open the app, close. */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyPopupActivityTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(true);
        host.linked();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showQuickReply", true).commit();
    }

    @After
    public void stopServer() throws Exception {
        host.stop();
    }

    /** Pushes a text from the phone and returns the popup intent the app asks the system for. */
    private Intent push(String phoneNum, String body) throws Exception {
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, phoneNum, body));
        Intent[] next = new Intent[1];
        host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private Activity popup(String phoneNum, String body) throws Exception {
        return Robolectric.buildActivity(QuickReplyPopupActivity.class, push(phoneNum, body)).setup().get();
    }

    @Test
    public void aReplyTypedInThePopupReachesTheThread() throws Exception {
        Activity popup = popup("+1 555-010-0003", "Are you there?");
        ((EditText) popup.findViewById(R.id.replyMessageText)).setText("On my way");
        popup.findViewById(R.id.messengerResponseButton).performClick();
        host.waitFor(popup::isFinishing, 10000);
        JSONArray thread = host.server.user(Host.EMAIL).messages;
        JSONObject reply = thread.getJSONObject(thread.length() - 1);
        assertEquals("On+my+way", reply.getString("body"));
        assertEquals(61, reply.getInt("inbox_outbox"));
        assertEquals("0100003", reply.getString("phone_num_clean"));
    }

    /** The device's gallery, holding the one picture the user picks. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {20000L, "image/jpeg", "7", "beach.jpg"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = new File(getContext().getCacheDir(), "beach.jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPictureReplyIsUploadedAndSentAsMms() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "device.gallery");
        Activity popup = popup("+1 555-010-0003", "Send me a photo");
        popup.findViewById(R.id.messengerAttach).performClick();
        Intent chooser = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(popup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://device.gallery/images/7")));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.attachedImageWrapper).getVisibility());
        popup.findViewById(R.id.messengerResponseButton).performClick();
        host.waitFor(popup::isFinishing, 10000);
        JSONArray commands = host.server.user(Host.EMAIL).phoneCommands;
        JSONObject sent = commands.getJSONObject(commands.length() - 1);
        assertEquals("send_mms", sent.getString("action"));
        assertEquals("+1 555-010-0003", sent.getString("phone"));
        assertTrue(sent.getString("mms_object_key").startsWith("blob-"));
    }

    @Test
    public void openingTheAppShowsTheSendersThread() throws Exception {
        Activity popup = popup("+1 555-010-0001", "Call me");
        popup.findViewById(R.id.launchMainApp).performClick();
        assertTrue(popup.isFinishing());
        Intent app = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("0100001", app.getStringExtra("NUMBER_TO_SHOW"));
        Activity messages = host.launch(MessagesActivity.class, app);
        host.waitFor(() -> Host.screenText(messages).contains("Call me"), 10000);
        assertTrue(Host.screenText(messages).contains("Hi, are we still on for lunch?"));
    }

    @Test
    public void aSecondMessageAddsAPageAReplyClosesItsOwnAndCloseClosesAll() throws Exception {
        ActivityController<QuickReplyPopupActivity> controller = Robolectric.buildActivity(QuickReplyPopupActivity.class,
                push("+1 555-010-0001", "First")).setup();
        controller.newIntent(push("+1 555-010-0002", "Second"));
        QuickReplyPopupActivity popup = controller.get();
        QuickReplyPopupPager pager = popup.findViewById(R.id.QuickReplyPopupPager);
        assertEquals(2, pager.getPageCount());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.indicator).getVisibility());
        ((EditText) popup.findViewById(R.id.replyMessageText)).setText("Got the first");
        popup.findViewById(R.id.messengerResponseButton).performClick();
        host.waitFor(() -> pager.getPageCount() == 1, 10000);
        JSONArray thread = host.server.user(Host.EMAIL).messages;
        assertEquals("0100001", thread.getJSONObject(thread.length() - 1).getString("phone_num_clean"));
        assertFalse(popup.isFinishing());
        assertTrue(Host.screenText(popup).contains("Second"));
        popup.findViewById(R.id.closeReplyButton).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theSendersPictureKeepsItsSizeOnADenseScreen() throws Exception {
        Activity popup = popup("+1 555-010-0001", "Hello");
        assertEquals(96, popup.findViewById(R.id.contactBadge).getLayoutParams().width);
    }

    @Test
    public void whileTheDeviceIsLockedClosingWaitsForTheUnlock() throws Exception {
        Activity popup = popup("+1 555-010-0001", "Are you up?");
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        popup.findViewById(R.id.closeReplyButton).performClick();
        assertFalse(popup.isFinishing());
    }
}

package com.pritevan.tablet.media.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.common.ui.ViewVideoActivity;
import com.pritevan.tablet.gcm.services.TabletFCMListenerService;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import standin.Host;
import standin.MediaEndpoints;
import standin.StandInServer;

/** Media: the gallery of the phone's photos and videos, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MediaListFragmentTest {

    private Host host;
    private StandInServer.User user;
    private MediaActivity media;
    private ActivityController<MediaActivity> mediaScreen;

    @Before
    public void start() throws Exception {
        host = new Host(true);
        host.linked();
        user = host.server.user(Host.EMAIL);
    }

    @After
    public void stop() {
        host.stop();
        // a media screen left running would still take the next tests' new-media broadcasts
        if (mediaScreen != null) {
            mediaScreen.pause().stop().destroy();
        }
    }

    private Activity openThreadList() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        return host.follow(30000);
    }

    /** From the launcher's thread list, the drawer's Media item. */
    private MediaActivity openMedia() throws Exception {
        Activity messages = openThreadList();
        ListView drawer = messages.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).mDrawerItemId == 2) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        Intent[] next = new Intent[1];
        host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000);
        assertEquals(MediaActivity.class.getName(), next[0].getComponent().getClassName());
        mediaScreen = Robolectric.buildActivity(MediaActivity.class, next[0]).setup();
        return media = mediaScreen.get();
    }

    /** The gallery once its items are shown (newest first: the video, then garden, then beach). */
    private GridView gallery() throws Exception {
        GridView grid = openMedia().findViewById(R.id.medialist);
        host.waitFor(() -> grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0, 10000);
        return grid;
    }

    private static MediaObject item(GridView grid, int position) {
        return (MediaObject) grid.getAdapter().getItem(position);
    }

    /** Long-press on a cell, then the context menu's item. */
    private void contextItem(GridView grid, int position, int itemId) {
        grid.getChildAt(position).performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mediaFromTheDrawerShowsTheSyncedPhotosAndVideo() throws Exception {
        GridView grid = gallery();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("birthday.mp4", item(grid, 0).getFileName());
        assertTrue(item(grid, 0).isVideoMimeType());
        // thumbnails come through GalleryImageDownloader (photo bytes; the video's thumbnail_str)
        host.waitFor(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.mediaThumbnail)).getDrawable() != null
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.mediaThumbnail)).getDrawable() != null, 10000);
    }

    @Test
    public void withNothingSyncedTryNowTurnsOnPhotoAndVideoSync() throws Exception {
        user.media.media.remove(2);
        user.media.media.remove(1);
        user.media.media.remove(0);
        openMedia();
        View tryNow = media.findViewById(R.id.tryNowWrapper);
        host.waitFor(() -> tryNow.getVisibility() == View.VISIBLE, 10000);
        media.findViewById(R.id.tryNowButton).performClick();
        host.waitFor(() -> phoneActions().contains("device_setting_media_sync"), 10000);
        // the phone is asked to upload its photos 2 s later and its videos at 7 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        host.waitFor(() -> phoneActions().endsWith("device_setting_media_sync push_phone_photos_to_cloud push_phone_videos_to_cloud"), 10000);
    }

    /** The commands the stand-in relayed to the phone, apart from the phone-status checks. */
    private String phoneActions() {
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < user.phoneCommands.length(); i++) {
            String action = user.phoneCommands.optJSONObject(i).optString("action");
            if (!action.equals("get_phone_status")) {
                actions.append(actions.length() > 0 ? " " : "").append(action);
            }
        }
        return actions.toString();
    }

    @Test
    public void aListLongerThanAPageIsShownWholeWhenTheScreenIsRecreated() throws Exception {
        for (int i = 0; i < 11; i++) {
            MediaEndpoints.add(host.server, user, "photo" + i + ".png", 70, new byte[] {1}, 250, System.currentTimeMillis());
        }
        GridView grid = gallery();
        assertEquals(12, grid.getAdapter().getCount());
        phoneUploads("new1.png");
        host.waitFor(() -> grid.getAdapter().getCount() == 13, 10000);
        // the screen is rotated: the list it held is shown again
        mediaScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, ((GridView) mediaScreen.get().findViewById(R.id.medialist)).getAdapter().getCount());
    }

    @Test
    public void tappingAPhotoShowsItFull() throws Exception {
        GridView grid = gallery();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        host.waitFor(() -> viewer() != null && viewer().getView() != null
                && viewer().getView().findViewById(R.id.imageview).getVisibility() == View.VISIBLE, 10000);
        ImageView image = viewer().getView().findViewById(R.id.imageview);
        assertNotNull(image.getDrawable());
        assertEquals(View.VISIBLE, viewer().getView().findViewById(R.id.viewImageShare).getVisibility());
    }

    private ViewImageDialogFragment viewer() {
        return (ViewImageDialogFragment) media.getSupportFragmentManager().findFragmentByTag("image_viewer");
    }

    @Test
    public void tappingTheVideoDownloadsAndPlaysIt() throws Exception {
        GridView grid = gallery();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ViewVideoActivity player = (ViewVideoActivity) host.follow(10000);
        VideoView video = player.findViewById(R.id.videoview);
        host.waitFor(() -> video.getVisibility() == View.VISIBLE, 10000);
        String path = shadowOf(video).getVideoPath();
        assertArrayEquals(user.media.files.get(item(grid, 0).getId()), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aVideoWhoseDataCannotBeReadShowsTheError() throws Exception {
        Intent intent = new Intent(host.app, ViewVideoActivity.class).putExtra("mediaObjectJson", "{");
        ActivityController<ViewVideoActivity> player = Robolectric.buildActivity(ViewVideoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(host.app.getString(R.string.errorPlayingVideo), shadowOf(error).getMessage().toString());
        player.pause().stop().destroy();
    }

    @Test
    public void shareMakesALinkAndOffersItThenUnshareRemovesIt() throws Exception {
        GridView grid = gallery();
        contextItem(grid, 1, R.id.mediaCellShare);
        host.waitFor(() -> user.media.collections.length() == 1, 10000);
        String shareId = user.media.collections.getJSONObject(0).getString("shareid");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://app-host.example/share/" + shareId));

        contextItem(grid, 1, R.id.mediaCellShare); // now "Unshare"
        host.waitFor(() -> user.media.collections.length() == 0, 10000);
        host.waitFor(() -> item(grid, 1).getCollectionId().isEmpty(), 10000);
        assertEquals("", user.media.media.getJSONObject(1).getString("collection_id"));
    }

    @Test
    public void copyLinkPutsTheShareLinkOnTheClipboard() throws Exception {
        // shared earlier (from another device): the gallery knows only the collection id
        JSONObject shared = MediaEndpoints.share(host.server, user, "Shared Media",
                new JSONArray().put(user.media.media.getJSONObject(1).getString("id")));
        GridView grid = gallery();
        contextItem(grid, 1, R.id.mediaCellCopyLink);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        host.waitFor(clipboard::hasPrimaryClip, 10000);
        assertEquals("https://app-host.example/share/" + shared.getString("shareid"),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyLinkOfAShareRemovedElsewhereSaysSo() throws Exception {
        // the gallery still holds the id of a collection the server no longer has
        user.media.media.getJSONObject(1).put("collection_id", "unshared");
        GridView grid = gallery();
        contextItem(grid, 1, R.id.mediaCellCopyLink);
        String missing = host.app.getString(R.string.no_collection_info);
        host.waitFor(() -> {
            CharSequence shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
            return shown != null && shown.toString().equals(missing);
        }, 10000);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void forwardOpensANewMessageWithThePhoto() throws Exception {
        GridView grid = gallery();
        contextItem(grid, 1, R.id.mediaCellForward);
        Intent forward = shadowOf(host.app).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("com.pritevan.tablet.ui.COMPOSE_NEW_FORWARD", forward.getAction());
        assertEquals(item(grid, 1).getId(), new JSONObject(forward.getStringExtra("com.pritevan.tablet.ui.FORWARDED_OBJECT")).getString("id"));
    }

    @Test
    public void forwardKeepsThePhotosDatesOnADeviceOutsideUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // garden.png was added a day before it was last modified
            long modified = user.media.media.getJSONObject(1).getLong("date_modified");
            user.media.media.getJSONObject(1).put("date_added", modified - 86400000L);
            GridView grid = gallery();
            contextItem(grid, 1, R.id.mediaCellForward);
            JSONObject forwarded = new JSONObject(shadowOf(host.app).getNextStartedActivity().getStringExtra("com.pritevan.tablet.ui.FORWARDED_OBJECT"));
            // the forwarded item carries both dates as the server sent them, written in UTC
            SimpleDateFormat utc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(utc.format(new Date(modified - 86400000L)), forwarded.getString("date_added"));
            assertEquals(utc.format(new Date(modified)), forwarded.getString("date_modified"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void downloadSavesThePhotoInDownloads() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GridView grid = gallery();
        contextItem(grid, 1, R.id.mediaCellDownload);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "garden.png");
        host.waitFor(() -> saved.length() > 0, 10000);
    }

    @Test
    public void theGalleryStaysUsableWhileAPhotoDownloads() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        GridView grid = gallery();
        ImageView thumbnail = grid.getChildAt(1).findViewById(R.id.mediaThumbnail);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "garden.png");
        // the server is slow to send the photo
        CountDownLatch busy = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (host.server) {
                busy.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        busy.await();
        contextItem(grid, 1, R.id.mediaCellDownload);
        // the screen is back at once, the cell dimmed until the photo is saved
        assertEquals(0.5f, thumbnail.getAlpha(), 0f);
        assertEquals(0, saved.length());
        host.waitFor(() -> saved.length() > 0 && thumbnail.getAlpha() == 1f, 10000);
    }

    @Test
    public void deleteAfterConfirmingRemovesTheItem() throws Exception {
        GridView grid = gallery();
        String id = item(grid, 1).getId();
        contextItem(grid, 1, R.id.mediaCellDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> grid.getAdapter().getCount() == 2, 10000);
        assertEquals(2, user.media.media.length());
        assertTrue(user.media.files.get(id) == null);
    }

    @Test
    public void theHelpLinkOpensTheMediaFaq() throws Exception {
        GridView grid = gallery();
        View root = (View) grid.getParent();
        root.findViewById(R.id.helpMessage).performClick();
        WebView faq = find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("https://app-host.example/en/faq/media", shadowOf(faq).getLastLoadedUrl());
    }

    @Test
    public void aNewMediaPushShowsTheCountOnTheDrawerAndABanner() throws Exception {
        MessagesActivity messages = (MessagesActivity) openThreadList();
        // the startup work (threads loaded, media counts checked) done
        host.waitFor(() -> MyApp.getInstance().isMediaStartUpCheckExecuted() && MyApp.getInstance().getThreadListState() != null
                && MyApp.getInstance().getThreadListState().getRetainedContactList() != null, 20000);
        host.settle(500);
        phoneUploads("new1.png");
        host.waitFor(() -> Host.screenText(messages).contains("New photos or videos arrived"), 10000);
        // the count the screen kept is shown first; the next arrival asks the server for the unseen count
        phoneUploads("new2.png");
        ListView drawer = messages.findViewById(R.id.left_drawer);
        host.waitFor(() -> {
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                DrawerItem d = (DrawerItem) drawer.getAdapter().getItem(i);
                if (d.mDrawerItemId == 2 && d.mDrawerItemCount == 2) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** The phone's sync stores a photo on the server, which pushes new_media to the tablet. */
    private void phoneUploads(String name) throws Exception {
        JSONObject photo = MediaEndpoints.add(host.server, user, name, 70, new byte[] {1}, 250, System.currentTimeMillis());
        Bundle push = new Bundle();
        push.putString("msg_json", new JSONObject().put("new_media", photo).toString());
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
    }
}

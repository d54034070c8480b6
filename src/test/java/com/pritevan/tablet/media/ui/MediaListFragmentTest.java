package com.pritevan.tablet.media.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.ui.MessengerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import standin.Host;

/** Media: the gallery of the phone's photos and videos, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MediaListFragmentTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host(true);
        host.linked();
    }

    @After
    public void stopServer() {
        host.server.stop();
    }

    /** From the launcher's thread list, the drawer's Media item; waits for the grid to fill. */
    private MediaActivity openMedia() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity messages = host.follow(30000);
        ListView drawer = messages.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).mDrawerItemId == 2) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        MediaActivity media = (MediaActivity) host.follow(10000);
        host.waitFor(() -> grid(media).getAdapter().getCount() > 0, 10000);
        return media;
    }

    private static GridView grid(Activity media) {
        return media.findViewById(R.id.medialist);
    }

    @Test
    public void mediaFromTheDrawerShowsTheSyncedPhotosAndVideo() throws Exception {
        MediaActivity media = openMedia();
        GridView grid = grid(media);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("birthday.mp4", ((MediaObject) grid.getAdapter().getItem(0)).getFileName());
        assertTrue(((MediaObject) grid.getAdapter().getItem(0)).isVideoMimeType());
    }
}

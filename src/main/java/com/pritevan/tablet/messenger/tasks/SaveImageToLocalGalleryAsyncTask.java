/*
 * Saves a bitmap to the device gallery on a background thread by passing the resolver, image and
 * title to ImageHelper, and returns its success flag.
 */
package com.pritevan.tablet.messenger.tasks;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.tasks.PriteVanAsyncTask;

public class SaveImageToLocalGalleryAsyncTask extends PriteVanAsyncTask<Void, Void, Boolean> {
    private ContentResolver contentResolver;
    private Bitmap image;
    private String title;

    @Override
    protected Boolean doInBackground(Void... params) {
        return ImageHelper.getInstance().saveImageToLocalGallery(contentResolver, image, title, "");
    }
}

/*
 * Supplies Picasso with image bytes for MMS message URIs by reading the message id from the "mid"
 * query parameter and serving a PNG file named after that id from the "mmsImages" cache directory.
 * On a cache miss it renders the message image at the thumbnail dimension, writes it into the
 * cache, and then streams the cached file, so later loads of the same id are served straight from
 * disk.
 */
package com.pritevan.tablet.messenger.util;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.ExternalFilesDirCacheManager;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.squareup.picasso.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MmsImageDownloader implements Downloader {

    @Override
    public Response load(final Uri uri, final boolean localCacheOnly) throws IOException {
        MyApp instance = MyApp.getInstance();
        String messageId = uri.getQueryParameter("mid");
        String filename = messageId + ".png";
        File cachedImage = ExternalFilesDirCacheManager.getCachedFile(instance, "mmsImages", filename);
        // Passed to the Response so Picasso knows whether the bytes came from the disk cache or
        // were just generated.
        boolean isCached = true;

        if (!cachedImage.exists()) {
            isCached = false;
            MessageHelper messageHelper = MessageHelper.getInstance();
            // Width and height both use this dimension, so the generated thumbnail is square.
            int size = MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.mms_thumbnail_size);
            Bitmap bitmap = messageHelper.getMessageImage(messageId, size, size);
            if(bitmap == null) {
                // With no image available for the message, null is returned instead of a Response
                // and nothing is cached.
                return null;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            cachedImage = ExternalFilesDirCacheManager.cacheData(instance, "mmsImages", stream.toByteArray(), filename);
        }
        long contentLength = cachedImage.length();
        FileInputStream fileInputStream = new FileInputStream(cachedImage);

        return new Response(fileInputStream, isCached, contentLength);
    }

}

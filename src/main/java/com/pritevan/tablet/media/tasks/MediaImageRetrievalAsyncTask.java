package com.pritevan.tablet.media.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.media.data.MediaInfo;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.helpers.MediaHelper;

/**
 * Loads a small image for an image item or a thumbnail for a video item; other mime types produce
 * null.
 */
public class MediaImageRetrievalAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private MediaObject mediaObject;
    private MediaRetrievalCompleteCallback callback;
    private ImageHelper imageHelper;

    public MediaImageRetrievalAsyncTask(MediaObject mediaObject, MediaRetrievalCompleteCallback callback) {
        this.mediaObject = mediaObject;
        this.callback = callback;
        this.imageHelper = ImageHelper.getInstance();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap image = null;
        String mediaId = mediaObject.getId();

        if (mediaObject.isImageMimeType()) {
            Log.v("MediaImageRetrievalAsyncTask", "doInBackground - getImage for " + mediaId);
            image = imageHelper.getSmallMediaImage(mediaId);
        } else if (mediaObject.isVideoMimeType()) {
            // use the thumbnail already held by the media object
            image = mediaObject.getThumbnail();
            if (image == null) {
                // check if saved already in mediaObject
                String thumbnailString = mediaObject.getThumbnailString();
                // Only a blank local thumbnail triggers the network lookup by device media id.
                if (thumbnailString == null || thumbnailString.trim().length() == 0) {
                    // need to grab media info from cloud to see if we have the thumbnail there
                    MediaInfo mediaInfo = MediaHelper.getInstance().getMediaInfo(mediaObject.getDeviceMediaId());
                    thumbnailString = mediaInfo.getThumbnailString();
                }
                if (thumbnailString != null && thumbnailString.trim().length() > 0) {
                    image = imageHelper.convertBase64StringToBitmap(thumbnailString);
                    // keep the thumbnail on the media object
                    mediaObject.setThumbnail(image);
                }
            }
        }

        return image;
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // A cancelled task never reports, so the callback may not see a result.
        if (isCancelled()) {
            return;
        }
        if (callback != null) {
            callback.mediaRetrievalComplete(image);
        }
    }

}

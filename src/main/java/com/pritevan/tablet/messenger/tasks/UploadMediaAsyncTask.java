/*
 * Uploads one media item off the main thread. It then fills that same object with the fields the
 * upload result reports and returns it. Each run builds its own MediaUploader, uploads the first
 * argument, and copies the returned MediaInfo onto it field by field.
 */
package com.pritevan.tablet.messenger.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.library.media.MediaUploader;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.media.data.MediaInfo;
import com.pritevan.tablet.media.data.MediaObject;

public class UploadMediaAsyncTask extends AsyncTask<MediaObject, Void, MediaObject> {

    private Context mContext;

    public UploadMediaAsyncTask() {
        this.mContext = MyApp.getInstance();
    }

    @Override
    protected MediaObject doInBackground(MediaObject... mediaObjects) {

        MediaUploader mediaUploader = new MediaUploader(mContext);
        // Only the first argument is used and any others are ignored. Calling with no arguments
        // throws ArrayIndexOutOfBoundsException.
        MediaObject mediaObject = mediaObjects[0];

        MediaInfo mediaInfo = mediaUploader.upload(mediaObject);

        mediaObject.setId(mediaInfo.getId());
        mediaObject.setEmail(mediaInfo.getEmail());
        mediaObject.setDeviceMediaId(mediaInfo.getDeviceMediaId());
        mediaObject.setBlobId(mediaInfo.getBlobKey());
        mediaObject.setType(mediaInfo.getType());
        mediaObject.setFileName(mediaInfo.getDisplayName());
        mediaObject.setTitle(mediaInfo.getTitle());
        mediaObject.setFileSize(mediaInfo.getSize());
        mediaObject.setMimeType(mediaInfo.getMimeType());
        // The origin comes from a fixed constant, not from the upload result, so every object
        // returned here carries the same origin.
        mediaObject.setMediaOrigin(ApplicationConstants.MEDIA_ORIGIN_PHOTOS_VIDEOS_SYNC);
        mediaObject.setDeviceSourceType(mediaInfo.getDeviceSourceType());
        mediaObject.setDeviceId(mediaInfo.getDeviceId());
        mediaObject.setCollectionId(mediaInfo.getCollectionId());

        // A null or empty thumbnail from the server leaves any thumbnail already on the object in
        // place.
        if (mediaInfo.getThumbnailString() != null && mediaInfo.getThumbnailString().length() > 0) {
            mediaObject.setThumbnailString(mediaInfo.getThumbnailString());
        }

        return mediaObject;

    }

}

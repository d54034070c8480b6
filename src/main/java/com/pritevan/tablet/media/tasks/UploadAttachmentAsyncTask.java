package com.pritevan.tablet.media.tasks;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.tasks.PriteVanAsyncTask;
import com.pritevan.tablet.common.util.BlobImageUploader;
import com.pritevan.tablet.media.data.MediaObject;

/**
 * Uploads an MMS attachment (re-encoded as JPEG) through BlobImageUploader and hands the returned
 * blob id, or null on failure, to the run-when-done callback, which sends the message with it as
 * mms_object_key.
 */
public class UploadAttachmentAsyncTask extends PriteVanAsyncTask<Void, Void, String> {
    private MediaObject mMediaObject;

    public UploadAttachmentAsyncTask(MediaObject mediaObject) {
        mMediaObject = mediaObject;
    }

    @Override
    protected String doInBackground(Void... params) {
        return new BlobImageUploader(MyApp.getInstance()).upload(mMediaObject, null, null, true);
    }
}

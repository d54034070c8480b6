package com.pritevan.tablet.media.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.tasks.AsyncTaskCompletedCallback;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.tasks.SaveMediaTask;

/**
 * Grid cell of the media list (root view of media_list_item): the thumbnail of one photo or video,
 * loaded through the gallery Picasso instance, with a play mark on videos.
 */
public class MediaListItem extends FrameLayout {
    private static final String TAG = "MediaListItem";

    private ImageView mThumbnail;
    private ImageView mVideoIndicator;
    private MediaObject mMediaObject;

    public MediaListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mThumbnail = (ImageView) findViewById(R.id.mediaThumbnail);
        mVideoIndicator = (ImageView) findViewById(R.id.mediaVideoIndicator);
    }

    /**
     * Video thumbnails are looked up by device media id, photos by media id; the type (70 photo,
     * 71 video) tells GalleryImageDownloader which to fetch.
     */
    public void bind(MediaObject mediaObject) {
        mMediaObject = mediaObject;
        mVideoIndicator.setVisibility(mediaObject.isVideoMimeType() ? View.VISIBLE : View.GONE);
        mThumbnail.setImageDrawable(null);

        String mediaId = mediaObject.isVideoMimeType() ? mediaObject.getDeviceMediaId() : mediaObject.getId();
        PicassoHelper.getInstance().setGalleryImageToView(mediaId, mediaObject.getType(), mThumbnail, null);
    }

    /**
     * Called when the cell goes to the scrap heap, so a pending load cannot land on a reused cell.
     */
    public void unbind() {
        PicassoHelper.getInstance().cancelSetGalleryImageToView(mThumbnail);
        mThumbnail.setImageDrawable(null);
    }

    public MediaObject getMediaObject() {
        return mMediaObject;
    }

    public void setMediaObject(MediaObject mediaObject) {
        mMediaObject = mediaObject;
    }

    /**
     * Downloads the full item to Downloads (or a temp file with useTemp) off the UI thread; call it
     * on the UI thread. When the download is done, done (if not null) gets the saved location as a
     * URI string, or null when the download failed, on the UI thread.
     */
    public void saveMediaToLocal(boolean useTemp, final AsyncTaskCompletedCallback done) {
        SaveMediaTask task = new SaveMediaTask(getContext(), mMediaObject.isVideoMimeType(), mMediaObject,
                mThumbnail, null, null, null) {
            @Override
            protected void onPostExecute(String location) {
                super.onPostExecute(location);
                if (done == null) {
                    return;
                }
                if (location == null || location.contains("://")) {
                    done.runWhenDone(location);
                    return;
                }
                done.runWhenDone("file://" + location);
            }
        };
        task.setDoDownloadImage(mMediaObject.isImageMimeType());
        task.setDoTemp(useTemp);
        task.setImageType(ImageHelper.IMAGE_TYPES.MEDIA);
        task.setImageKey(mMediaObject.getId());
        task.setFilename(TextUtils.isEmpty(mMediaObject.getFileName()) ? mMediaObject.getId() + ".jpg" : mMediaObject.getFileName());

        task.execute();
    }
}

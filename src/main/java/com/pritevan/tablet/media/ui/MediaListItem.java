package com.pritevan.tablet.media.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.util.Log;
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
     * Downloads the full item to Downloads (or a temp file with useTemp) and waits for it, so the
     * caller can hand the file on. Returns the saved location as a URI string, or null when the
     * download failed.
     */
    public String saveMediaToLocal(boolean useTemp) {
        SaveMediaTask task = new SaveMediaTask(getContext(), mMediaObject.isVideoMimeType(), mMediaObject,
                mThumbnail, null, null, null);
        task.setDoDownloadImage(mMediaObject.isImageMimeType());
        task.setDoTemp(useTemp);
        task.setImageType(ImageHelper.IMAGE_TYPES.MEDIA);
        task.setImageKey(mMediaObject.getId());
        task.setFilename(TextUtils.isEmpty(mMediaObject.getFileName()) ? mMediaObject.getId() + ".jpg" : mMediaObject.getFileName());

        try {
            String location = task.execute().get();
            if (location == null || location.contains("://")) {
                return location;
            }
            return "file://" + location;
        } catch (Exception e) {
            Log.e(TAG, "saveMediaToLocal - error", e);
            return null;
        }
    }
}

package com.pritevan.tablet.media.tasks;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritevan.tablet.R;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.tasks.DownloadMediaAsyncTask;

/**
 * Downloads a photo or video to the device (Downloads, or the video collection for videos; a temp
 * file with setDoTemp(true)), showing the progress in the given views, any of which may be null.
 * For a video the size, mime type and title come from the media object.
 */
public class SaveMediaTask extends DownloadMediaAsyncTask {
    private ImageView mImageView;
    private LinearLayout mProgressWrapper;
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    public SaveMediaTask(Context context, boolean isVideo, MediaObject mediaObject, ImageView imageView,
                         LinearLayout progressWrapper, ProgressBar progressBar, TextView progressText) {
        super(context);
        mImageView = imageView;
        mProgressWrapper = progressWrapper;
        mProgressBar = progressBar;
        mProgressText = progressText;

        setDoDownloadVideo(isVideo);
        if (isVideo) {
            setFilesize(mediaObject.getFileSize());
            setMimeType(mediaObject.getMimeType());
            setTitle(mediaObject.getTitle());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress(true);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mProgressBar != null) {
            mProgressBar.setProgress(values[0]);
        }
        if (mProgressText != null) {
            mProgressText.setText(values[0] + "%");
        }
    }

    /**
     * Replaces the callback-based completion of PriteVanAsyncTask: the result is only reported to
     * the user when the download failed.
     */
    @Override
    protected void onPostExecute(String result) {
        showProgress(false);
        if (result == null) {
            Toast.makeText(context, R.string.download_failed_title, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress(boolean show) {
        if (mProgressWrapper != null) {
            mProgressWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mImageView != null) {
            mImageView.setAlpha(show ? 0.5f : 1f);
        }
    }
}

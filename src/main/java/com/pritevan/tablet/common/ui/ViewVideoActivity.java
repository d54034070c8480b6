/*
 * Plays a media video in an activity. The MediaObject comes as JSON in the launching intent and is
 * downloaded to a temporary file while a percentage is shown. The file is then played in a
 * VideoView with media controls. The path of the downloaded file decides whether onStart plays it,
 * and the file is deleted in onDestroy. The active flag limits playback and error dialogs to the
 * time between onStart and onStop. A download that finishes while the activity is stopped is
 * played on the next onStart.
 */
package com.pritevan.tablet.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.helpers.MediaHelper;
import com.pritevan.tablet.messenger.tasks.DownloadMediaAsyncTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewVideoActivity extends Activity {
    private final String TAG = "ViewVideoActivity";

    /**
     * Video
     */
    private VideoView myVideoView;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private TextView progressText;

    /**
     * Null until the download task returns a result; once set, onStart plays it and onDestroy
     * deletes the file.
     */
    private String path;

    /**
     * True between onStart and onStop; playVideo and showVideoError do nothing while it is false.
     */
    private boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_view);

        myVideoView = (VideoView) findViewById(R.id.videoview);

        progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        progressText = (TextView) findViewById(R.id.progressText);

        progressBar = (ProgressBar) findViewById(R.id.imageProgress);
        // Determinate with a maximum of 100, to match the percentage values from the download
        // task.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);

        // Posting delays this until after onCreate and onStart have run, so active is already true
        // when an immediate JSON error tries to show its dialog.
        myVideoView.post(new Runnable() {
            @Override
            public void run() {
                // check if video is already fetched
                if (path == null) {
                    Bundle bundle = getIntent().getExtras();
                    String mediaObjectJson = bundle.getString("mediaObjectJson");
                    MediaObject mediaObject = null;
                    try {
                        JSONHelper json = new JSONHelper(new JSONObject(mediaObjectJson));
                        mediaObject = MediaHelper.getInstance()
                                .createMediaObjectFromJSONObject(json);
                    } catch (JSONException e) {
                        Log.e(TAG, "error", e);
                    }
                    // A JSON parse failure leaves mediaObject null, which leads to the error
                    // dialog.
                    if (mediaObject != null) {
                        fetchVideo(mediaObject);
                    } else {
                        showVideoError();
                    }
                } else {
                    playVideo();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.active = true;
        // Restarting after onStop plays the already downloaded file again without a new download.
        if (path != null) {
            playVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        this.active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the temporary file the download produced, if it still exists.
        if (path != null) {
            // delete the file
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void showVideoError() {
        // No dialog is shown while the activity is finishing or stopped.
        if (this.isFinishing()) {
            return;
        }
        if (!active) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.errorPlayingVideo));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming the error closes the activity.
                finish();
            }
        });
        builder.show();
    }

    private void playVideo() {
        // When stopped, playback is skipped; path is kept, so onStart plays it later.
        if (!active) {
            return;
        }
        try {
            final MediaController mediaController = new MediaController(this);
            // A timeout of 0 keeps the controller visible until it is hidden.
            mediaController.show(0); // show until hidden
            mediaController.setAnchorView(myVideoView);

            myVideoView.setVideoPath(path);
            myVideoView.setMediaController(mediaController);
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and calls no completion listener.
            myVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    showVideoError();
                    return true;
                }
            });
            myVideoView.requestFocus();

            progressLayout.setVisibility(View.GONE);
            myVideoView.setVisibility(View.VISIBLE);
            myVideoView.start();
        } catch (Exception e) {
            Log.w(TAG, "error", e);
            myVideoView.stopPlayback();
            showVideoError();
        }
    }

    private void fetchVideo(MediaObject mediaObject) {
        // fetch video
        PlayVideoTask task = new PlayVideoTask(this);
        // Requests a download of a media-type file to a temporary location, passing the object's
        // size and id.
        task.setDoDownloadVideo(true);
        task.setImageType(ImageHelper.IMAGE_TYPES.MEDIA);
        task.setDoTemp(true);
        task.setFilesize(mediaObject.getFileSize());
        task.setImageKey(mediaObject.getId());
        task.execute();
    }

    private class PlayVideoTask extends DownloadMediaAsyncTask {
        public PlayVideoTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ViewVideoActivity.this.progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Percent from 0 to 100; a value of 42 sets the bar to 42 and the text to "42%".
            int value = values[0];

            ViewVideoActivity.this.progressBar.setProgress(value);
            ViewVideoActivity.this.progressText.setText(value + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is stored before playVideo runs, so a stopped activity still plays the
            // file on its next onStart.
            ViewVideoActivity.this.path = result;
            ViewVideoActivity.this.playVideo();
        }
    }
}

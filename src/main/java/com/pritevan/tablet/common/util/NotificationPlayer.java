package com.pritevan.tablet.common.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one notification sound with a MediaPlayer and reports when it has finished.
 */
public class NotificationPlayer implements MediaPlayer.OnCompletionListener {

	public interface OnMediaFinishedListener {
		void onMediaFinished();
	}

	private final String mTag;
	private MediaPlayer mPlayer;
	private OnMediaFinishedListener mListener;

	public NotificationPlayer(String tag) {
		mTag = tag;
	}

	public void setOnMediaFinishedListener(OnMediaFinishedListener listener) {
		mListener = listener;
	}

	public synchronized void play(Context context, Uri uri, boolean looping, int stream, float volume) {
		stop();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setAudioStreamType(stream);
			mPlayer.setDataSource(context, uri);
			mPlayer.setLooping(looping);
			mPlayer.setVolume(volume, volume);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception ex) {
			Log.e(mTag, "play - error playing " + uri, ex);
			onCompletion(mPlayer);
		}
	}

	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
		if (mListener != null) {
			mListener.onMediaFinished();
		}
	}
}

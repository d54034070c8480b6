package com.pritevan.tablet.media.tasks;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.data.BlobMessage;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

/**
 * Executor variant of the message lookup, cancellable through a flag checked before and after the
 * work.
 */
public class MediaMessageRetrievalRunnable implements Runnable {

    private MediaObject mediaObject;
    private MediaRetrievalCompleteCallback callback;
    /**
     * Not volatile, so a cancel from another thread may not be seen by the running thread.
     */
    private boolean cancelled;

    public MediaMessageRetrievalRunnable(MediaObject mediaObject, MediaRetrievalCompleteCallback callback) {
        this.mediaObject = mediaObject;
        this.callback = callback;
        this.cancelled = false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    private boolean isCancelled() {
        return this.cancelled;
    }


    @Override
    public void run() {

        if (isCancelled()) {
            return;
        }

        MessageHelper messageHelper = MessageHelper.getInstance();
        Message message = messageHelper.getMessageFromBlobKey(mediaObject.getBlobId());
        // Unlike the AsyncTask variant, this uses the raw number without contact DB normalization.
        String displayName = MessageHelper.getInstance().getDisplayName(message.getContactPhoneNumber());
        if (TextUtils.isEmpty(displayName)) {
            displayName = PhoneNumberUtils.formatNumber(message.getContactPhoneNumber());
        }
        String text = message.getMessageBody();

        BlobMessage messageObj = new BlobMessage();
        if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(displayName)) {
            messageObj.setText(text);
            messageObj.setFrom(displayName);
            messageObj.setInboxOutbox(message.getInboxOutbox());
        }

        // Suppresses the callback if cancelled mid-run; it runs on the executor thread, not the UI
        // thread.
        if (!isCancelled()) {
            callback.mediaRetrievalComplete(messageObj);
        }

    }

}

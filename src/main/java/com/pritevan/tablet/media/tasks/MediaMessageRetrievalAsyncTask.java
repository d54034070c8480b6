package com.pritevan.tablet.media.tasks;

import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.data.BlobMessage;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

/**
 * Resolves the SMS/MMS message that carried a media blob into sender name and text.
 */
public class MediaMessageRetrievalAsyncTask extends AsyncTask<Void, Void, BlobMessage> {

    private MediaObject mediaObject;
    private MediaRetrievalCompleteCallback callback;

    public MediaMessageRetrievalAsyncTask(MediaObject mediaObject, MediaRetrievalCompleteCallback callback) {
        this.mediaObject = mediaObject;
        this.callback = callback;
    }

    @Override
    protected BlobMessage doInBackground(Void... params) {

        MessageHelper messageHelper = MessageHelper.getInstance();
        Message message = messageHelper.getMessageFromBlobKey(mediaObject.getBlobId());
        // The number is normalized through the contacts DB before name lookup; a missing contact
        // or message throws here.
        String contactNumber = ContactHelper.getInstance().getContactFromDB(message.getContactPhoneNumberClean()).getContactPhoneNumber();
        String displayName = MessageHelper.getInstance().getDisplayName(contactNumber);
        if (TextUtils.isEmpty(displayName)) {
            displayName = PhoneNumberUtils.formatNumber(message.getContactPhoneNumber());
        }
        String text = message.getMessageBody();

        BlobMessage messageObj = new BlobMessage();
        // With both text and name empty, an empty BlobMessage is still returned, never null.
        if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(displayName)) {
            messageObj.setText(text);
            messageObj.setFrom(displayName);
        }

        return messageObj;
    }

    @Override
    protected void onPostExecute(BlobMessage blobMessage) {
        if (isCancelled()) {
            return;
        }
        if (callback != null) {
            callback.mediaRetrievalComplete(blobMessage);
        }
    }

}

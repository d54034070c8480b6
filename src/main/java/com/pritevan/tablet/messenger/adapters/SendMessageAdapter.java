/*
 * Composes and sends text or picture messages and saves drafts. It validates what the user entered
 * and uploads any attached image to get a blob id. It then calls MessageHelper once per recipient,
 * or once for a joined group, and parses each reply for message ids, scheduled events and a
 * cleaned group number. One shared instance holds a Context, an optional Draft and the listener,
 * which supplies the inputs and receives each success or failure. Static helpers turn a picked
 * image Uri into a MediaObject, checking its size and rotating it by its stored orientation.
 */
package com.pritevan.tablet.messenger.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.events.PhoneStatusRequestErrorEvent;
import com.pritevan.tablet.common.events.SendLimitReachedEvent;
import com.pritevan.tablet.common.events.UpdateUnseenCountEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.tasks.AsyncTaskCompletedCallback;
import com.pritevan.tablet.common.util.FileUtility;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.CurrentlyViewedContact;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.UpdateDraftCountEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.tasks.UploadAttachmentAsyncTask;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upload callbacks read the listener and context fields when they finish, not when the upload
 * starts. So whichever listener is set at that moment receives the result. setContext and
 * setSendMessageButtonListener must be called before any send, save or validate call, because
 * those paths read both fields without null checks.
 */
public class SendMessageAdapter
{
	/**
	 * Contract with the composing screen. The adapter pulls recipients, body, group choice,
	 * schedule time, draft id, attachment and pending draft through it, and pushes back results.
	 * The pendingId passed to the send callbacks is the one the caller gave, or the Message's
	 * pending id, so the screen can match each result to its request.
	 */
	public interface SendMessageButtonListener
	{

		/**
		 * Return arraylist of phone numbers.
		 */
		public ArrayList getPhoneNumberList();

		/**
		 * Check if user selected send as a group. If this is true, multiple
		 * numbers will be sent in one SMS or MMS. If this is false, messages
		 * will be sent as individual messages.
		 */
		public boolean isGroupMessageSelected();

		/**
		 * Return message string.
		 */
		public String getMessage();

		/**
		 * Return Eventtrigger timestamp of a scheduled send request.
		 */
		public long getEventTriggerTimestamp();

		/**
		 * Return id of the draft to send.
		 */
		public String getDraftId();

		/**
		 * Return MediaObject for MMS attachment.
		 */
		public MediaObject getAttachmentObject();

		/**
		 * Return pending draft that is being updated, or null to save a new
		 * draft.
		 */
		public Draft getPendingDraft();

		/**
		 * Process successful send response.
		 */
		public void processSendMessageSuccess(SendMessageSuccess sendMessageSuccess, long pendingId);

		/**
		 * Process send response failure.
		 */
		public void processSendMessageFailure(String errorMessage, Long pendingId);

		/**
		 * Process draft save success.
		 */
		public void processSaveDraftSuccess(Draft draft, boolean newDraft);

		/**
		 * Handle any errors while saving draft.
		 */
		public void processSaveDraftFailure(String errorMessage);

	}

	/**
	 * Result bundle handed to processSendMessageSuccess. It is a non-static inner class, so it can
	 * only be built through an adapter instance. Its lists are raw ArrayLists filled with Strings
	 * or ScheduledEvents.
	 */
	public class SendMessageSuccess
	{
		/**
		 * Recipients as actually sent: either the listener's list, or a one-item list holding the
		 * '|'-joined numbers when group send was chosen.
		 */
		public ArrayList mPhoneNumberList;
		/**
		 * One id per successful server call, in recipient order, taken from between the first '{'
		 * and the first '}' of each reply.
		 */
		public ArrayList mMessageIdList;
		public String mMessage;
		/**
		 * Blob id of the uploaded attachment, or null for a text-only send. A non-empty value
		 * causes an UpdateUnseenCountEvent to be posted after success.
		 */
		public String mMmsBlobId;
		/**
		 * Event ids parsed from the SCHEDULED_EVENT_DETAILS blocks, kept in the same order as
		 * mScheduledEventList.
		 */
		public ArrayList mEventIdList;
		public ArrayList mScheduledEventList;
		/**
		 * Decimal string of phone_num_clean from a MULTIPLE_GROUP_MMS reply, or empty when no
		 * reply carried it. If several replies carry it, the last one parsed wins.
		 */
		public String mPhoneNumberClean;
	}

	private static SendMessageAdapter instance;

	/**
	 * Set through setContext. It is used to load every error string, so it must be set before any
	 * send, save or validation.
	 */
	private Context context;
	private MessageHelper messageHelper;

	/**
	 * Largest recipient count that validateNumberOfRecipients accepts: 10 by default, 25 for
	 * premium users. It is fixed when the shared instance is constructed.
	 */
	private int MAXNUMBERS = 10;

	private SendMessageButtonListener sendMessageButtonListener;

	/**
	 * Set by setDraft. Only the Message overload of sendTextToPhone reads it, to tag the send with
	 * a draft id.
	 */
	private Draft mDraft;

	/**
	 * Premium status is read only once, here. Because the instance is shared, a later change in
	 * the user's plan does not change MAXNUMBERS. A null UserInfo counts as non-premium.
	 */
	private SendMessageAdapter()
	{
		messageHelper = MessageHelper.getInstance();
		
		UserInfo userInfo = UserInfoHelper.getUserInfo();
		if (userInfo == null || !userInfo.isPremiumUser()){
			MAXNUMBERS = 10;
		}else{
			MAXNUMBERS = 25;
		}

		mDraft = null;
	}

	/**
	 * Creates the instance on the first call without any locking and returns the same object
	 * afterwards.
	 */
	public static SendMessageAdapter getInstance()
	{
		if (instance == null)
		{
			instance = new SendMessageAdapter();
		}
		return instance;
	}
	
	/**
	 * Uploads the listener's attachment and, only when a non-empty blob id comes back, stores it
	 * on the attachment and then saves the draft. The save runs inside the upload callback so that
	 * saveDraftToCloud reads the new blob id as the draft's MMS key. A null or empty result
	 * reports saveDraftAttachmentError instead.
	 */
	public void saveDraftWithAttachmentToCloud(){
		MediaObject mediaObject = sendMessageButtonListener.getAttachmentObject();

        //upload the picture here, right before saving the draft to the server
        UploadAttachmentAsyncTask uploadAttachmentAsyncTask = new UploadAttachmentAsyncTask(mediaObject);

        uploadAttachmentAsyncTask.setRunWhenDoneCallback(new AsyncTaskCompletedCallback()
        {
            // Runs when the upload task finishes. The result is cast to String, so the task must
            // deliver a String or null.
            @Override
            public void runWhenDone(Object result)
            {
                String mms_blob_id_string = (String ) result;

                boolean blobIdSuccess = false;
                if (Log.shouldLogToDatabase()){
                    Log.db("SendMessageAdapter", "saveDraftWithAttachmentToCloud - mms blob id: " + mms_blob_id_string);
                }

                if (mms_blob_id_string != null && mms_blob_id_string.length() > 0)
                {
                    blobIdSuccess = true;

                    //attach the blob id to the attachment object
                    sendMessageButtonListener.getAttachmentObject().setBlobId(mms_blob_id_string);

                    //save the draft to the cloud
                    saveDraftToCloud();
                }


                // Reached only when the blob id was missing, because the success branch has
                // already handed off to saveDraftToCloud.
                if (!blobIdSuccess){
                    sendMessageButtonListener.processSaveDraftFailure(context.getString(R.string.saveDraftAttachmentError));
                }
            }
        });

        uploadAttachmentAsyncTask.execute();

	}

	/**
	 * Builds or updates a Draft from the listener's current state and saves it on the calling
	 * thread through DraftHelper. newDraft tells the listener whether a fresh Draft was created
	 * because getPendingDraft returned null.
	 */
	public void saveDraftToCloud()
	{
		ArrayList<String> phoneNumberList_local = sendMessageButtonListener.getPhoneNumberList();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "saveDraftToCloud - phoneNumberList=" + phoneNumberList_local);
		}

		//check if user selected send as group option to send the entire thread as one sms
		boolean userSelectedSendAsGroup = sendMessageButtonListener.isGroupMessageSelected();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "saveDraftToCloud - userSelectedSendAsGroup: " + userSelectedSendAsGroup);
		}

		// Several numbers are trimmed and joined with '|', so [' 555', '777 '] becomes '555|777'.
		// A single number is used as given, and an empty list leaves the string empty.
		String phone_number_string = "";
		if (phoneNumberList_local.size() > 1)
		{
			for (String phone_number : phoneNumberList_local)
			{
				phone_number_string += phone_number.trim() + "|";
			}
			// Drops the trailing '|' left by the loop.
			phone_number_string = phone_number_string.substring(0, phone_number_string.length() - 1);
		}
		else if (phoneNumberList_local.size() > 0)
		{
			phone_number_string = phoneNumberList_local.get(0);
		}

		// A '|' appears only when two or more numbers were joined, so this is true exactly for
		// multi-recipient drafts.
		boolean phoneNumberListContainsGroup = phone_number_string.contains("|");

		// A non-null pending draft is updated in place and keeps its identity; null means a new
		// Draft is created.
		Draft draft = sendMessageButtonListener.getPendingDraft();
		boolean newDraft = false;

		if (draft == null){
			draft = new Draft();
			newDraft = true;
		}

		draft.setBody(sendMessageButtonListener.getMessage());
		draft.setContactPhoneNumber(phone_number_string);

		MediaObject mediaObject = sendMessageButtonListener.getAttachmentObject();
		// The key is the attachment's blob id, so with an attachment this must run after the
		// upload has set it. Without an attachment, any key left from an earlier save is cleared.
		if (mediaObject != null){
			draft.setMmsObjectKey(mediaObject.getBlobId());
		}
		else{
			draft.setMmsObjectKey(null);
		}

		// Multiple recipients pick one of two group types by the group option, whatever the
		// attachment. A single recipient with a loaded bitmap is MMS, and everything else is SMS.
		int type = 0;
		if (phoneNumberListContainsGroup){
			if (userSelectedSendAsGroup){
				type = Draft.CONTENT_TYPE_MMS_MULITPLE_GROUP_MMS;
			}else{
				type = Draft.CONTENT_TYPE_SMS_MULTIPLE_GROUP_MMS;
			}
		}else if (mediaObject != null && mediaObject.getBitmap() != null){
			type = Draft.CONTENT_TYPE_MMS;
		}else{
			type = Draft.CONTENT_TYPE_SMS;
		}
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "saveDraftToCloud - type=" + type);
		}
		draft.setType(type);

		DraftHelper draftHelper = DraftHelper.getInstance();
		// A null result from createOrUpdateDraft means the save failed, and the listener then gets
		// the saveDraftError text.
		Draft draftSaved = draftHelper.createOrUpdateDraft(draft);
		if (draftSaved != null)
		{
			sendMessageButtonListener.processSaveDraftSuccess(draftSaved, newDraft);
		}
		else
		{
			sendMessageButtonListener.processSaveDraftFailure(context.getString(R.string.saveDraftError));
		}

	}

	/**
	 * Uploads the pending attachment of a stored Message, then sends it via
	 * sendTextToPhone(Message) from the upload callback, so the blob id is set before the send
	 * reads it. A missing blob id reports sendAttachmentError under the Message's pending id.
	 */
	public void sendAttachmentToPhone(final Message message){
		MediaObject mediaObject = message.getPendingUploadObject();

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendAttachmentToPhone - mediaObject is null=" + mediaObject);
		}

		//upload the attachment, then send the message
		UploadAttachmentAsyncTask uploadAttachmentAsyncTask = new UploadAttachmentAsyncTask(mediaObject);

		uploadAttachmentAsyncTask.setRunWhenDoneCallback(new AsyncTaskCompletedCallback()
		{
			@Override
			public void runWhenDone(Object result)
			{
				String mms_blob_id_string = (String) result;

				if (Log.shouldLogToDatabase()){
					Log.db("SendMessageAdapter", "sendAttachmentToPhone - mms blob id: " + mms_blob_id_string);
				}

				boolean blobIdSuccess = false;
				if (mms_blob_id_string != null && mms_blob_id_string.length() > 0)
				{
					blobIdSuccess = true;

					//attach the blob id to the upload object
					message.getPendingUploadObject().setBlobId(mms_blob_id_string);
					// Qualified with SendMessageAdapter.this because the call is made from inside
					// the anonymous callback.
					SendMessageAdapter.this.sendTextToPhone(message);
				}

				if (blobIdSuccess == false){
					sendMessageButtonListener.processSendMessageFailure(context.getString(R.string.sendAttachmentError), message.getPendingID());
				}
			}
		});

		uploadAttachmentAsyncTask.execute();

	}

	/**
	 * Same upload-then-send sequence as the Message overload, but the attachment and all send
	 * inputs come from the listener, and results are reported under the given pendingId.
	 */
	public void sendAttachmentToPhone(final long pendingId)
	{
		MediaObject mediaObject = sendMessageButtonListener.getAttachmentObject();

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendAttachmentToPhone - mediaObject is null=" + mediaObject);
		}

		//upload the attachment, then send the message
		UploadAttachmentAsyncTask uploadAttachmentAsyncTask = new UploadAttachmentAsyncTask(mediaObject);

		uploadAttachmentAsyncTask.setRunWhenDoneCallback(new AsyncTaskCompletedCallback()
		{
			@Override
			public void runWhenDone(Object result)
			{
				String mms_blob_id_string = (String) result;

				if (Log.shouldLogToDatabase()){
					Log.db("SendMessageAdapter", "sendAttachmentToPhone - mms blob id: " + mms_blob_id_string);
				}

				boolean blobIdSuccess = false;
				if (mms_blob_id_string != null && mms_blob_id_string.length() > 0)
				{
					blobIdSuccess = true;

					//attach the blob id to the attachment object
					sendMessageButtonListener.getAttachmentObject().setBlobId(mms_blob_id_string);
					SendMessageAdapter.this.sendTextToPhone(pendingId);
				}

				if (blobIdSuccess == false){
					sendMessageButtonListener.processSendMessageFailure(context.getString(R.string.sendAttachmentError), pendingId);
				}
			}
		});

		uploadAttachmentAsyncTask.execute();

	}

	/**
	 * Sends a stored Message. Body, attachment and schedule time come from the Message; recipients
	 * and group choice come from the listener; the draft id comes from mDraft. The blocking
	 * messageHelper.sendToPhone calls run one after another on the calling thread and stop at the
	 * first error. On completion the listener gets one success or one failure callback.
	 */
	public void sendTextToPhone(Message message)
	{
		ArrayList<String> phoneNumberList_local = sendMessageButtonListener.getPhoneNumberList();

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - phoneNumberList: " + phoneNumberList_local.toString());
		}

		//check if user selected send as a group option to send the entire thread as one sms
		boolean userSelectedSendAs = sendMessageButtonListener.isGroupMessageSelected();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - userSelectedSendAs: " + userSelectedSendAs);
		}

		boolean phoneNumberListContainsGroup = false;
		// With group send, the recipients collapse into one '|'-joined entry, so the loop below
		// makes a single call. get(0) needs at least one number; validatePhoneNumbers reports an
		// empty list.
		if (userSelectedSendAs)
		{
			String phone_number_string = "";
			if (phoneNumberList_local.size() > 1)
			{
				for (String phone_number : phoneNumberList_local)
				{
					phone_number_string += phone_number.trim() + "|";
				}
				phone_number_string = phone_number_string.substring(0, phone_number_string.length() - 1);
			}
			else
			{
				phone_number_string = phoneNumberList_local.get(0);
			}

			phoneNumberListContainsGroup = phone_number_string.contains("|");

			// This replacement list is what the success result reports, so in group mode
			// mPhoneNumberList holds the joined string.
			phoneNumberList_local = new ArrayList<String>();
			phoneNumberList_local.add(phone_number_string);
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - isGroupMms: " + phoneNumberListContainsGroup);
		}


		String messageBody_local = message.getMessageBody();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - message=" + messageBody_local);
		}

		// The attachment comes from the Message, not the listener, so it must already carry the
		// blob id set by the upload step.
		MediaObject mediaObject = message.getPendingUploadObject();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - mediaObject is null =" + (mediaObject == null));
		}

		String mmsBlobId = null;
		if (mediaObject != null){
			mmsBlobId = mediaObject.getBlobId();
		}
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - mmsBlobId=" + mmsBlobId);
		}

		//nothing to send without a message body or an attachment
		if ((messageBody_local == null || messageBody_local.trim().length() == 0) && (mmsBlobId == null || mmsBlobId.trim().length() == 0)){
			sendMessageButtonListener.processSendMessageFailure(context.getString(R.string.new_message_no_content_error), message.getPendingID());
			return;
		}

		// Stays SMS unless promoted. A joined group becomes a group action, using the MMS variant
		// only when a blob id exists. A single recipient with a loaded bitmap becomes SEND_MMS;
		// that test checks the bitmap, not the blob id.
		SendAction sendAction = SendAction.SEND_SMS;
		if (phoneNumberListContainsGroup)
		{
			if (userSelectedSendAs){
				if (!TextUtils.isEmpty(mmsBlobId)){
					sendAction = SendAction.SEND_MMS_MULTIPLE_GROUP_MMS;
				}else{
					sendAction = SendAction.SEND_SMS_MULTIPLE_GROUP_MMS;
				}
			}else{
				sendAction = SendAction.SEND_SMS_MULTIPLE_GROUP_MMS;
			}
		}
		else
		{
			if (mediaObject != null && mediaObject.getBitmap() != null){
				sendAction = SendAction.SEND_MMS;
			}
		}

		// An empty draftId means the send did not start from a draft. It controls both setDraftId
		// below and the draft-count update after success.
		String draftId = "";
		if (mDraft != null){
			draftId = mDraft.getDraftId();
		}
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - draftId=" + draftId);
		}

		// One SendSetup is reused across the loop; only the phone number changes between calls.
		SendSetup sendSetup = new SendSetup(sendAction);
		sendSetup.setActionData(messageBody_local);

        long pendingEventTriggerTimestamp = message.getPendingEventTriggerTimestamp();
		// Zero or a negative value means send now; a positive value schedules the send at that
		// time.
		if (pendingEventTriggerTimestamp > 0)
		{
			sendSetup.setEventTriggerTimestamp(pendingEventTriggerTimestamp);
		}
		if (!TextUtils.isEmpty(draftId))
		{
			sendSetup.setDraftId(draftId);
		}
		if (!TextUtils.isEmpty(mmsBlobId))
		{
			sendSetup.setMmsObjectKey(mmsBlobId);
		}

		ArrayList<String> messageIdList = new ArrayList<String>();
		ArrayList<String> eventIdList_local = new ArrayList<String>();
		ArrayList<ScheduledEvent> scheduledEventList_local = new ArrayList<ScheduledEvent>();
		String phoneNumberClean = "";

		String errorMessage = "";

		// ok turns false on any error and ends the loop. errorMessage carries the text shown to
		// the user; it stays empty for the unregistered-device and send-limit cases, which report
		// through events instead.
		boolean ok = true;
		for (String phone_number : phoneNumberList_local)
		{
			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "sendTextToPhone - sending message to phonenumber " + phone_number);
			}

			// Each iteration overwrites the number on the shared setup before making the call.
			sendSetup.setPhoneNumber(phone_number);
			ServerResponse makeCallResponse = messageHelper.sendToPhone(sendSetup);

			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "sendTextToPhone - makeCallResponse: " + makeCallResponse);
			}
			// Stays null for non-zero response codes, which skips the parsing below.
			String response = null;
			if (makeCallResponse.getResponseCode() == 0)
			{
				response = makeCallResponse.getJsonString();

				// In this overload, any non-empty reply that lacks 'OK' is an error, and a reply
				// containing 'OK' anywhere skips every error check.
				if (response != null && response.trim().length() > 0 && response.trim().indexOf("OK") == -1){
					// The phone is not registered: a PhoneStatusRequestErrorEvent is posted for
					// other screens, and errorMessage stays empty.
					if (response.trim().indexOf ("DEVICE_NOT_REGISTERED") > -1){
						ok = false;

						PhoneStatusRequestErrorEvent phoneStatusRequestErrorEvent = new PhoneStatusRequestErrorEvent();
						EventBus.getDefault().post(phoneStatusRequestErrorEvent);
					}
					else if (response.trim().indexOf("SEND_LIMIT_ERROR") > -1)
					{
						ok = false;

						SendLimitReachedEvent sendLimitReachedEvent = new SendLimitReachedEvent();
						int count = 25;
						int limit = 25;

						// Reads 'count,limit' from the first brace pair, so a reply
						// 'SEND_LIMIT_ERROR{30,25}' gives count 30 and limit 25. Missing braces, a
						// missing comma or non-numeric parts leave both values at 25.
						if (response.indexOf("{") > -1 && response.indexOf("}") > -1)
						{
							try
							{

								String limits = response.substring((response.indexOf("{") + 1), response.indexOf("}"));
								String[] parts = limits.split(",");
								count = Integer.parseInt(parts[0]);
								limit = Integer.parseInt(parts[1]);

							}
							catch (Exception e)
							{
								Log.e ("SendMessageAdapter", "sendTextToPhone - error: ", e);
							}
						}
						sendLimitReachedEvent.setCount(count);
						sendLimitReachedEvent.setLimit(limit);
						EventBus.getDefault().post(sendLimitReachedEvent);

					}
					else if (response.trim().equalsIgnoreCase("ERROR"))
					{
						errorMessage = context.getString(R.string.sendGenericError, phone_number);
					}
					else
					{
						// Any other non-OK text becomes the error message and is shown as it
						// arrived.
						errorMessage = response;
					}

				}

			}
			else
			{
				// Non-zero codes map to user strings. Connection, internet and uncaught failures
				// each have their own text; any other code gets the generic error naming the
				// number.
				if (makeCallResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION)
				{
					errorMessage = context.getString(R.string.connectionErrorMessage);
				}
				else if (makeCallResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION)
				{
					errorMessage = context.getString(R.string.internetErrorMessage);
				}
				else if (makeCallResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT)
				{
					errorMessage = context.getString(R.string.generalConnectionErrorMessage);
				}
				else
				{
					errorMessage = context.getString(R.string.sendGenericError, phone_number);
				}

			}

			//if anything in error message, stop sending messages to rest of the phone numbers
			if (errorMessage != null && errorMessage.trim().length() > 0)
			{
				ok = false;
			}

			// Stopping here means numbers after the failed one are never tried. Messages already
			// sent to earlier numbers stay sent, but only the failure callback runs, so their ids
			// are not reported.
			if (ok == false)
			{
				//break the for loop
				break;
			}

			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "sendTextToPhone - response=" + response);
			}

			if (response != null)
			{
				// This default id is added unchanged whenever the reply has no '{' and '}' pair.
				String message_id_string = "12345";
				if (response.indexOf("{") > -1 && response.indexOf("}") > -1)
				{
					// A reply 'OK{8812}' yields the id '8812'; only the first brace pair is used.
					message_id_string = response.substring((response.indexOf("{") + 1), response.indexOf("}"));

					if (Log.shouldLogToDatabase()){
						Log.db("SendMessageAdapter", "sendTextToPhone - new message id: " + message_id_string);
					}
				}

				messageIdList.add(message_id_string);

				// The JSON array sits between '<SCHEDULED_EVENT_DETAILS>:', colon included, and
				// its closing tag, and each element becomes a ScheduledEvent. A malformed block is
				// logged and skipped. The send still succeeds, keeping whatever events were added
				// before the error.
				if (response.contains("<SCHEDULED_EVENT_DETAILS>:"))
				{
					// The start index skips past the opening tag and its colon. If the closing tag
					// is missing, the end index is -1, substring throws, and the catch logs it.
					int scheduled_event_details_start = response.indexOf("<SCHEDULED_EVENT_DETAILS>:")
							+ "<SCHEDULED_EVENT_DETAILS>:".length();
					int scheduled_event_details_end = response.indexOf("</SCHEDULED_EVENT_DETAILS>");

					try
					{
						String json = response.substring(scheduled_event_details_start, scheduled_event_details_end);

						if (Log.shouldLogToDatabase()){
							Log.db("SendMessageAdapter", "sendTextToPhone - json=" + json);
						}

						JSONArray json_array = new JSONArray(json);

						JSONHelper json_helper = null;
						for (int i = 0; i < json_array.length(); i++)
						{
							json_helper = new JSONHelper(json_array.getJSONObject(i));
							ScheduledEvent event = new ScheduledEvent(json_helper);
							eventIdList_local.add(event.getEventId());
							scheduledEventList_local.add(event);
						}
					}
					catch (Exception e)
					{
						Log.e("SendMessageAdapter", "sendTextToPhone - error", e);
					}
				}

				// The tagged block holds a JSON object whose success_id object may carry
				// phone_num_clean. A missing success_id or bad JSON is logged and leaves
				// phoneNumberClean unchanged.
				if (response.contains("<MULTIPLE_GROUP_MMS>"))
				{
					int start = response.indexOf("<MULTIPLE_GROUP_MMS>")
							+ "<MULTIPLE_GROUP_MMS>".length();
					int end = response.indexOf("</MULTIPLE_GROUP_MMS>");

					try
					{
						String json = response.substring(start, end);

						if (Log.shouldLogToDatabase()){
							Log.db("SendMessageAdapter", "sendTextToPhone - json=" + json);
						}

						JSONObject json_object = new JSONObject(json);

						JSONObject success_id_object = json_object.getJSONObject("success_id");

						if (success_id_object.has("phone_num_clean"))
						{
							// phone_num_clean is read as a long and stored as its decimal string.
							// If the key is absent, the value stays empty.
							phoneNumberClean = "" + success_id_object.getLong("phone_num_clean");
						}

					}
					catch (Exception e)
					{
						Log.e("SendMessageAdapter", "sendTextToPhone - error", e);
					}
				}

			}

		}

		if (ok == false)
		{
			sendMessageButtonListener.processSendMessageFailure(errorMessage, message.getPendingID());
		}
		else
		{
			// Built only when every call in the loop succeeded.
			SendMessageSuccess sendMessageSuccess = new SendMessageSuccess();
			sendMessageSuccess.mPhoneNumberList = phoneNumberList_local;
			sendMessageSuccess.mMessageIdList = messageIdList;
			sendMessageSuccess.mMessage = messageBody_local;
			sendMessageSuccess.mMmsBlobId = mmsBlobId;
			sendMessageSuccess.mEventIdList = eventIdList_local;
			sendMessageSuccess.mScheduledEventList = scheduledEventList_local;
			sendMessageSuccess.mPhoneNumberClean = phoneNumberClean;

			//sent from draft, update draft count
			if (!TextUtils.isEmpty(draftId)){
				// Records an analytics event marking a send that started from a draft.
				Analytics.get().recordKissMetricsEvent("draft-source-send-msg");
				//a contact is being viewed, update just the contact's draft count
				Contact contact = CurrentlyViewedContact.getCurrentlyViewedContact();
				// With a viewed contact that has a number, only that contact's cached draft count
				// drops by one, so 3 becomes 2, and an UpdateDraftCountEvent names that number.
				// Otherwise DraftHelper recounts all drafts.
				if (contact != null){
					String phone = contact.getContactPhoneNumber();
					if (!TextUtils.isEmpty(phone)){
						Integer count =  DraftCache.getInstance().get(phone);
						if (Log.shouldLogToDatabase()){
							Log.db("SendMessageAdapter", "sendTextToPhone - phoneNumber=" + phone + ", count=" + count);
						}
						// A number missing from the cache counts as 0.
						if (count == null){
							count = 0;
						}
						//never let the count go negative
						if (count > 0){
							count--;
						}
						DraftCache.getInstance().add(phone, count);

						UpdateDraftCountEvent updateDraftCountEvent = new UpdateDraftCountEvent();
						updateDraftCountEvent.setPhoneNumber(phone);
						EventBus.getDefault().post(updateDraftCountEvent);
					}else{
						//no contact phone number, update all counts
						DraftHelper.getInstance().updateDraftCounts();
					}
				}else{
					//no contact being viewed, update all counts
					DraftHelper.getInstance().updateDraftCounts();
				}
			}

			if (!TextUtils.isEmpty(sendMessageSuccess.mMmsBlobId)){
				//an attachment was sent, update unseen count
				EventBus.getDefault().post(new UpdateUnseenCountEvent());
			}

			sendMessageButtonListener.processSendMessageSuccess(sendMessageSuccess, message.getPendingID());
		}

	}

	/**
	 * Sends what the composing screen currently holds: recipients, body, attachment, schedule time
	 * and draft id all come from the listener, and results go out under pendingId. The flow and
	 * parsing match the Message overload except for how replies with code 0 are judged.
	 */
	public void sendTextToPhone(final long pendingId)
	{
		ArrayList<String> phoneNumberList_local = sendMessageButtonListener.getPhoneNumberList();

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - phoneNumberList: " + phoneNumberList_local.toString());
		}

		//check if user selected send as a group option to send the entire thread as one sms
		boolean sendAsGroupMessage = sendMessageButtonListener.isGroupMessageSelected();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - sendAsGroupMessage: " + sendAsGroupMessage);
		}

		boolean phoneNumberListContainsGroup = false;
		if (sendAsGroupMessage)
		{
			String phone_number_string = "";
			if (phoneNumberList_local.size() > 1)
			{
				for (String phone_number : phoneNumberList_local)
				{
					phone_number_string += phone_number.trim() + "|";
				}
				phone_number_string = phone_number_string.substring(0, phone_number_string.length() - 1);
			}
			else
			{
				phone_number_string = phoneNumberList_local.get(0);
			}

			phoneNumberListContainsGroup = phone_number_string.contains("|");

			phoneNumberList_local = new ArrayList<String>();
			phoneNumberList_local.add(phone_number_string);
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - isGroupMms: " + phoneNumberListContainsGroup);
		}


		// Body and attachment are read from the listener at send time, so after an upload it is
		// the listener's values at that moment that get sent.
		String messageBody_local = sendMessageButtonListener.getMessage();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - message=" + messageBody_local);
		}

		MediaObject mediaObject = sendMessageButtonListener.getAttachmentObject();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - mediaObject is null =" + (mediaObject == null));
		}
		String mmsBlobId = null;
		if (mediaObject != null){
			mmsBlobId = mediaObject.getBlobId();
		}
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - mmsBlobId=" + mmsBlobId);
		}

		//nothing to send without a message body or an attachment
		if ((messageBody_local == null || messageBody_local.trim().length() == 0) && (mmsBlobId == null || mmsBlobId.trim().length() == 0)){
			sendMessageButtonListener.processSendMessageFailure(context.getString(R.string.new_message_no_content_error), pendingId);
			return;
		}

		SendAction sendAction = SendAction.SEND_SMS;
		if (phoneNumberListContainsGroup)
		{
			if (sendAsGroupMessage){
				if (!TextUtils.isEmpty(mmsBlobId)){
					sendAction = SendAction.SEND_MMS_MULTIPLE_GROUP_MMS;
				}else{
					sendAction = SendAction.SEND_SMS_MULTIPLE_GROUP_MMS;
				}
			}else{
				sendAction = SendAction.SEND_SMS_MULTIPLE_GROUP_MMS;
			}
		}
		else
		{
			if (mediaObject != null && mediaObject.getBitmap() != null){
				sendAction = SendAction.SEND_MMS;
			}
		}

		// Here the draft id comes from the listener, not from mDraft.
		String draftId = sendMessageButtonListener.getDraftId();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - draftId=" + draftId);
		}

		// A positive tss schedules the send; zero or less sends now.
		long tss = sendMessageButtonListener.getEventTriggerTimestamp();
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "sendTextToPhone - tss=" + tss);
		}

		SendSetup sendSetup = new SendSetup(sendAction);
		sendSetup.setActionData(messageBody_local);
		if (tss > 0)
		{
			sendSetup.setEventTriggerTimestamp(tss);
		}
		if (!TextUtils.isEmpty(draftId))
		{
			sendSetup.setDraftId(draftId);
		}
		if (!TextUtils.isEmpty(mmsBlobId))
		{
			sendSetup.setMmsObjectKey(mmsBlobId);
		}

		ArrayList<String> messageIdList = new ArrayList<String>();
		ArrayList<String> eventIdList_local = new ArrayList<String>();
		ArrayList<ScheduledEvent> scheduledEventList_local = new ArrayList<ScheduledEvent>();
		String phoneNumberClean = "";

		String errorMessage = "";

        boolean ok = true;
		for (String phone_number : phoneNumberList_local)
		{
			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "sendTextToPhone - sending message to phonenumber " + phone_number);
			}

			sendSetup.setPhoneNumber(phone_number);
			ServerResponse makeCallResponse = messageHelper.sendToPhone(sendSetup);

			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "sendTextToPhone - makeCallResponse: " + makeCallResponse);
			}
			String response = null;
			if (makeCallResponse.getResponseCode() == 0)
			{
				response = makeCallResponse.getJsonString();

				// Unlike the Message overload, only DEVICE_NOT_REGISTERED, SEND_LIMIT_ERROR or
				// exactly 'ERROR' count as failure here. Any other reply text is taken as success
				// and parsed for an id.
				if (response != null && response.trim().length() > 0){
					if (response.trim().indexOf ("DEVICE_NOT_REGISTERED") > -1){
						ok = false;

						PhoneStatusRequestErrorEvent phoneStatusRequestErrorEvent = new PhoneStatusRequestErrorEvent();
						EventBus.getDefault().post(phoneStatusRequestErrorEvent);
					}
					else if (response.trim().indexOf("SEND_LIMIT_ERROR") > -1)
					{
						ok = false;

						SendLimitReachedEvent sendLimitReachedEvent = new SendLimitReachedEvent();
						int count = 25;
						int limit = 25;

						if (response.indexOf("{") > -1 && response.indexOf("}") > -1)
						{
							try
							{

								String limits = response.substring((response.indexOf("{") + 1), response.indexOf("}"));
								String[] parts = limits.split(",");
								count = Integer.parseInt(parts[0]);
								limit = Integer.parseInt(parts[1]);

							}
							catch (Exception e)
							{
								Log.e ("SendMessageAdapter", "sendTextToPhone - error: ", e);
							}
						}
						sendLimitReachedEvent.setCount(count);
						sendLimitReachedEvent.setLimit(limit);
						EventBus.getDefault().post(sendLimitReachedEvent);

					}
					else if (response.trim().equalsIgnoreCase("ERROR"))
					{
						ok = false;
						errorMessage = context.getString(R.string.sendGenericError, phone_number);
					}
				}

			}
			else
			{
				if (makeCallResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION)
				{
					errorMessage = context.getString(R.string.connectionErrorMessage);
				}
				else if (makeCallResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION)
				{
					errorMessage = context.getString(R.string.internetErrorMessage);
				}
				else if (makeCallResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT)
				{
					errorMessage = context.getString(R.string.generalConnectionErrorMessage);
				}
				else
				{
					errorMessage = context.getString(R.string.sendGenericError, phone_number);
				}

			}

			//if anything in error message, stop sending messages to rest of the phone numbers
			if (errorMessage != null && errorMessage.trim().length() > 0)
			{
				ok = false;
			}

			if (ok == false)
			{
				//break the for loop
				break;
			}

			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "sendTextToPhone - response=" + response);
			}

			if (response != null)
			{
				String message_id_string = "12345";
				if (response.indexOf("{") > -1 && response.indexOf("}") > -1)
				{
					message_id_string = response.substring((response.indexOf("{") + 1), response.indexOf("}"));
				}

				messageIdList.add(message_id_string);

				if (response.contains("<SCHEDULED_EVENT_DETAILS>:"))
				{
					int scheduled_event_details_start = response.indexOf("<SCHEDULED_EVENT_DETAILS>:")
							+ "<SCHEDULED_EVENT_DETAILS>:".length();
					int scheduled_event_details_end = response.indexOf("</SCHEDULED_EVENT_DETAILS>");

					try
					{
						String json = response.substring(scheduled_event_details_start, scheduled_event_details_end);

						if (Log.shouldLogToDatabase()){
							Log.db("SendMessageAdapter", "sendTextToPhone - json=" + json);
						}

						JSONArray json_array = new JSONArray(json);

						JSONHelper json_helper = null;
						for (int i = 0; i < json_array.length(); i++)
						{
							json_helper = new JSONHelper(json_array.getJSONObject(i));
							ScheduledEvent event = new ScheduledEvent(json_helper);
							eventIdList_local.add(event.getEventId());
							scheduledEventList_local.add(event);
						}
					}
					catch (Exception e)
					{
						Log.e("SendMessageAdapter", "sendTextToPhone - error", e);
					}
				}

				if (response.contains("<MULTIPLE_GROUP_MMS>"))
				{
					int start = response.indexOf("<MULTIPLE_GROUP_MMS>")
							+ "<MULTIPLE_GROUP_MMS>".length();
					int end = response.indexOf("</MULTIPLE_GROUP_MMS>");

					try
					{
						String json = response.substring(start, end);

						if (Log.shouldLogToDatabase()){
							Log.db("SendMessageAdapter", "sendTextToPhone - json=" + json);
						}

						JSONObject json_object = new JSONObject(json);

						JSONObject success_id_object = json_object.getJSONObject("success_id");

						if (success_id_object.has("phone_num_clean"))
						{
							phoneNumberClean = "" + success_id_object.getLong("phone_num_clean");
						}

					}
					catch (Exception e)
					{
						Log.e("SendMessageAdapter", "sendTextToPhone - error", e);
					}
				}

			}

		}

        if (ok == false)
		{
			sendMessageButtonListener.processSendMessageFailure(errorMessage, pendingId);
		}
		else
		{
			SendMessageSuccess sendMessageSuccess = new SendMessageSuccess();
			sendMessageSuccess.mPhoneNumberList = phoneNumberList_local;
			sendMessageSuccess.mMessageIdList = messageIdList;
			sendMessageSuccess.mMessage = messageBody_local;
			sendMessageSuccess.mMmsBlobId = mmsBlobId;
			sendMessageSuccess.mEventIdList = eventIdList_local;
			sendMessageSuccess.mScheduledEventList = scheduledEventList_local;
			sendMessageSuccess.mPhoneNumberClean = phoneNumberClean;

			//sent from draft, update draft count
			if (!TextUtils.isEmpty(draftId)){
				Analytics.get().recordKissMetricsEvent("draft-source-send-msg");
				//a contact is being viewed, update just the contact's draft count
				Contact contact = CurrentlyViewedContact.getCurrentlyViewedContact();
				if (contact != null){
					String phone = contact.getContactPhoneNumber();
					if (!TextUtils.isEmpty(phone)){
						Integer count =  DraftCache.getInstance().get(phone);
						if (Log.shouldLogToDatabase()){
							Log.db("SendMessageAdapter", "sendTextToPhone - phoneNumber=" + phone + ", count=" + count);
						}
						if (count == null){
							count = 0;
						}
						//never let the count go negative
						if (count > 0){
							count--;
						}
						DraftCache.getInstance().add(phone, count);

						UpdateDraftCountEvent updateDraftCountEvent = new UpdateDraftCountEvent();
						updateDraftCountEvent.setPhoneNumber(phone);
						EventBus.getDefault().post(updateDraftCountEvent);
					}else{
						//no contact phone number, update all counts
						DraftHelper.getInstance().updateDraftCounts();
					}
				}else{
					//no contact being viewed, update all counts
					DraftHelper.getInstance().updateDraftCounts();
				}
			}

			if (!TextUtils.isEmpty(sendMessageSuccess.mMmsBlobId)){
				//an attachment was sent, update unseen count
				EventBus.getDefault().post(new UpdateUnseenCountEvent());
			}

			sendMessageButtonListener.processSendMessageSuccess(sendMessageSuccess, pendingId);
		}

	}

	//Should be called in non-ui thread
	public static MediaObject getAttachmentObject(Context context, Uri imageUri) throws AttachmentException, FileSizeException{
		// Builds a MediaObject from an image Uri in four steps: MediaStore metadata with a size
		// check, the real file path, the orientation, then a rotated bitmap. It returns null when
		// the query yields no row. A too-large file throws FileSizeException, and a failed query
		// or a bitmap step that throws raises AttachmentException. A null context falls back to
		// the application instance.
		if (context == null){
			context = MyApp.getInstance();
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getAttachmentObject - image uri: " + imageUri.toString());
		}

		Cursor cursor = null;
		File file = null;

		int orienation = 0;
		String id = null;
		String mimeType = null;
		String fileName = null;
		String fileNameFromPath = "";
		long fileSize = 0;
		String selectedImagePath = null;
		Bitmap image = null;
		MediaObject mediaObject = null;

		try
		{
			cursor = MediaStore.Images.Media.query(context.getContentResolver(), imageUri, null);

			if (cursor != null && cursor.moveToFirst()){
				int file_size_column_index = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				if (Log.shouldLogToDatabase()){
					Log.db("SendMessageAdapter", "getAttachmentObject - file_size_column_index: " + file_size_column_index);
				}
				// The size check runs only when the SIZE column has a value. The division is
				// integer first: 3,500,000 bytes gives 3500000/1024 = 3417, then 3417/1024.0 is
				// about 3.34 MB, which is compared against the max_attachment_file_size_in_mb
				// resource.
				if (!cursor.isNull(file_size_column_index)){
					fileSize = cursor.getLong(file_size_column_index);
					float mbSize = fileSize / 1024 / 1024.0f;
					if (Log.shouldLogToDatabase()){
						Log.db("SendMessageAdapter", "getAttachmentObject - mbSize: " + mbSize);
					}

					BigDecimal max_file_size_in_mb = new BigDecimal(context.getResources().getInteger(R.integer.max_attachment_file_size_in_mb));
					BigDecimal image_file_size = new BigDecimal(mbSize);
					// Only a strictly larger size fails, so a file exactly at the limit passes.
					// The message shows the limit with no decimals.
					if (image_file_size.compareTo(max_file_size_in_mb) > 0){
						throw new FileSizeException(context.getString(R.string.fileSizeError, new DecimalFormat("#0").format(max_file_size_in_mb)));
					}

				}

				int mime_type_column_index = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				int id_column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int display_name_column_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				if (Log.shouldLogToDatabase()){
					Log.db("SendMessageAdapter", "getAttachmentObjct - mime_type_column_index: " + mime_type_column_index + ", id_column_index: "
							+ id_column_index + ", display_name_column_index: " + display_name_column_index);
				}

				// An absent column, index -1, falls back to an empty string instead of being read.
				if (mime_type_column_index >= 0){
					mimeType = cursor.getString(mime_type_column_index);
				}else{
					mimeType = "";
				}

				if (id_column_index >= 0){
					id = cursor.getString(id_column_index);
				}else{
					id = "";
				}

				if (display_name_column_index >= 0){
					fileName = cursor.getString(display_name_column_index);
				}else{
					fileName = "";
				}

				if (Log.shouldLogToDatabase()){
					Log.db("SendMessageAdapter", "getAttachmentObjct - id: " + id + ", mimeType: " + mimeType + ", display_name: " + fileName);
				}
			}else{
				return null;
			}

		}
		catch (FileSizeException ex)
		{
			// Rethrown as it is, so the caller can show the size-limit text instead of the generic
			// attachment error.
			throw ex;
		}
		catch (OutOfMemoryError oom)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
			// turned into an AttachmentException.
			Log.w("SendMessageAdapter", "getAttachmentObject - out of memory error.");
			throw new AttachmentException(context.getString(R.string.getAttachmentError));
		}
		catch (Exception e)
		{
			Log.w("SendMessageAdapter", "getAttachmentObject - error: " + e.getMessage(), e);
			throw new AttachmentException(context.getString(R.string.getAttachmentError));
		}
		finally
		{
			// Closes the cursor on every path, including the early return of null and any thrown
			// exception.
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// A failed path lookup is not fatal: the path becomes empty, and the display name from the
		// query is kept as the file name.
		try{
			selectedImagePath = FileUtility.getRealPathFromURI(context, imageUri);
		}
		catch (Exception e)
		{
			Log.w("SendMessageAdapter", "getAttachmentObject - error. ", e);
			selectedImagePath = "";
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getAttachmentObject - selectedImagePath: " + selectedImagePath);
		}

		if (!TextUtils.isEmpty(selectedImagePath)){
			try
			{
				file = new File(selectedImagePath);
				fileNameFromPath = file.getName();

			}
			catch (Exception e)
			{
				Log.w("SendMessageAdapter", "getAttachmentObject - error. ", e);
			}
		}

		//prefer the name from the file path over the display name
		if (!TextUtils.isEmpty(fileNameFromPath)){
			fileName = fileNameFromPath;
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getAttachmentObject - fileName: " + fileName);
		}

		// An orientation failure is only logged and leaves 0, which means no rotation.
		try{
			orienation = getOrientation(context, imageUri);
		}catch (Exception e)
		{
			Log.w("SendMessageAdapter", "getAttachmentObject - error getting orientation.", e);
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getAttachmentObject - orientation: " + orienation);
		}

		try{
			// getBitmapForImageUri catches its own Exceptions and returns null, so a decoding
			// failure gives a MediaObject with a null bitmap. An OutOfMemoryError still aborts
			// here with AttachmentException.
			image = getBitmapForImageUri(context, imageUri, orienation);
		}catch(OutOfMemoryError oom){
			Log.w("SendMessageAdapter", "getAttachmentObject - out of memory error.");
			throw new AttachmentException(context.getString(R.string.getAttachmentError));
		}catch(Exception e){
			Log.w("SendMessageAdapter", "getAttachmentObject - out of memory error.");
			throw new AttachmentException(context.getString(R.string.getAttachmentError));
		}

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getAttachmentObject - image is null=" + (image == null) + ", width=" + ((image != null) ? image.getWidth() : 0));
		}

        // file may be null and selectedImagePath empty when no real path was found; id, mimeType
        // and fileName come from the query or the path.
        mediaObject = new MediaObject();
		mediaObject.setId(id);
		mediaObject.setFile(file);
		mediaObject.setMimeType(mimeType);
		mediaObject.setFilePath(selectedImagePath);
		mediaObject.setBitmap(image);
		mediaObject.setFileName(fileName);
		mediaObject.setMediaObjectUri(imageUri);
		mediaObject.setFileSize(fileSize);

		return mediaObject;
	}

	/**
	 * Decodes the full image and rotates it. It returns null if decoding or rotation throws, and
	 * the unrotated bitmap for any orientation value not listed.
	 */
	private static Bitmap getBitmapForImageUri(Context context, Uri imageUri, int orienation) {
		Bitmap result = null;

		try
		{
			result = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);

			//orientation may be an EXIF value or a rotation in degrees
			Matrix matrix = new Matrix();
			// EXIF code 3 and 180 degrees both mean a half turn, while 6/90 and 8/270 map to
			// rotations of 90 and 270 degrees. Values such as 0, 1 (normal) or the mirrored EXIF
			// codes leave the image as decoded.
			if (orienation == 3 || orienation == 180){
				matrix.postRotate(180);
				// createBitmap returns a new rotated copy with filtering; width and height swap
				// for 90 and 270.
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
			} else if (orienation == 6 || orienation == 90){
				matrix.postRotate(90);
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
			} else if (orienation == 8 || orienation == 270){
				matrix.postRotate(270);
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
			}

		}
		catch (Exception e)
		{
			Log.e("SendMessageAdapter", "getBitmapForImageUri - error", e);
		}

		return result;
	}

	/**
	 * Returns either an EXIF orientation code or a degree value from MediaStore, which is why
	 * getBitmapForImageUri accepts both. 0 means no rotation.
	 */
	private static int getOrientation(Context context, Uri photoUri) {
		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getOrientation - uri: " + photoUri);
		}

		// On these versions EXIF is read straight from an opened file descriptor, which works for
		// content Uris. Any failure drops through to the final return of 0.
		if (MyApp.hasNougatOrAbove()){
			try{
				ParcelFileDescriptor image = context.getContentResolver().openFileDescriptor(photoUri, "r");
				FileDescriptor fileDescriptor = image.getFileDescriptor();

				ExifInterface exifInterface = new ExifInterface(fileDescriptor);
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				return orientation;
			}catch (Exception e){
				//fall back to no rotation
			}
		}else{
			// Otherwise content Uris use the MediaStore orientation column, in degrees, unless the
			// authority is excluded, and file Uris use ExifInterface on the Uri string. Other
			// schemes return 0.
			if ("content".equalsIgnoreCase(photoUri.getScheme())) {
				if (!isUriOrientationCanBeRetrievedFor(photoUri)) {
					return 0;
				}

				return getOrientationColumn(context, photoUri, null, null);
			} else if ("file".equalsIgnoreCase(photoUri.getScheme())) {
				try {
					ExifInterface ei = new ExifInterface(photoUri.toString());
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					return orientation;
				} catch (Exception e) {
					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * Queries only the ORIENTATION column and reads the first row. No row, a missing column or any
	 * query error yields 0. selection and selectionArgs go straight to the content resolver and
	 * may be null.
	 */
	public static int getOrientationColumn(Context context, Uri uri, String selection,String[] selectionArgs) {

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "getOrientationColumn - uri: " + uri);
		}

		String[] cursorProjection = { MediaStore.Images.Media.ORIENTATION };

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, cursorProjection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int orientationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
				return cursor.getInt(orientationColumnIndex);
			}
		} catch (Exception e) {
			if (Log.shouldLogToDatabase()){
				Log.e("SendMessageAdapter", "getOrientationColumn - error getting column orientation for uri: " + uri, e);
			}
		}finally{
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * Returns false for two listed content-provider authorities, so getOrientation skips the
	 * column query for them and returns 0. Every other authority, including a null one, returns
	 * true.
	 */
	private static boolean isUriOrientationCanBeRetrievedFor(Uri uri) {
		String authority = uri.getAuthority();
		boolean shouldRetrieveOrientation = !("com.google.android.apps.photos.content".equalsIgnoreCase(authority) ||
				"com.google.android.apps.docs.storage".equalsIgnoreCase(authority));

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "isUriOrientationCanBeRetrievedFor - authority: " + authority
					+ ", isUriOrientationCanBeRetrievedFor: " + shouldRetrieveOrientation);
		}

		return shouldRetrieveOrientation;
	}

	/**
	 * Takes the Uri from a picker result Intent and uses this adapter's context; a null context
	 * falls back to the application instance inside the static method.
	 */
	public MediaObject getAttachmentObject(Intent data) throws AttachmentException, FileSizeException
	{
		Uri imageUri = data.getData();

		return getAttachmentObject(context, imageUri);
	}

	/**
	 * Returns an error text, or an empty string when the body is acceptable. A null or empty body
	 * fails. Otherwise the trimmed length must not exceed the max_message_length resource, so
	 * leading and trailing spaces don't count.
	 */
	private String validateMessage()
	{
		String messageError = "";
		String message = sendMessageButtonListener.getMessage();

		if (TextUtils.isEmpty(message))
		{
			messageError = context.getString(R.string.validateMessageNothing);
		}
		else
		{

			int max_message_length = context.getResources().getInteger(R.integer.max_message_length);

			if (message.trim().length() > max_message_length)
			{
				messageError = context.getString(R.string.validateMessageTooShort, max_message_length);
			}
		}

		return messageError;
	}

	/**
	 * An empty recipient list fails first; otherwise the recipient count check runs.
	 */
	private String validatePhoneNumbers()
	{
		String validatePhoneNumbers = "";

		List phoneNumberList_local = sendMessageButtonListener.getPhoneNumberList();

		if (Log.shouldLogToDatabase()){
			Log.db("SendMessageAdapter", "validatePhoneNumbers - phoneNumberList size: " + phoneNumberList_local.size());
		}

		if (phoneNumberList_local.size() == 0)
		{
			validatePhoneNumbers = context.getString(R.string.validatePhoneNumbersNone);
		}
		else
		{
			validatePhoneNumbers = validateNumberOfRecipients(phoneNumberList_local);
		}

		return validatePhoneNumbers;
	}

	/**
	 * Fails only when the list is larger than MAXNUMBERS: with the non-premium value of 10, ten
	 * recipients pass and eleven fail.
	 */
	private String validateNumberOfRecipients(List phoneNumberList_local)
	{
		String validateNumberOfRecipients = "";

		if (phoneNumberList_local.size() > MAXNUMBERS)
		{
			validateNumberOfRecipients = context.getString(R.string.validatePhoneNumbersToMany, MAXNUMBERS);
		}

		return validateNumberOfRecipients;
	}

	/**
	 * Checks the schedule only when the listener gives a positive time; an immediate send skips
	 * the check.
	 */
	private String validateScheduledMessage()
	{
		String validateScheduledMessage = "";

		long tss = sendMessageButtonListener.getEventTriggerTimestamp();
		if (tss > 0)
		{
			validateScheduledMessage = validateScheduledMessage(tss);
		}

		return validateScheduledMessage;
	}

	/**
	 * Static, so callers can check a time directly. The time must be at least five minutes after
	 * now: at 10:00, a time of 10:04 fails and 10:05 passes, because the comparison is >=. The
	 * error text comes from the application instance, since no adapter context is available here.
	 */
	public static String validateScheduledMessage(long tss)
	{
		String validateScheduledMessage = "";

		if (tss > 0)
		{
			Calendar testCalendar = Calendar.getInstance(Locale.getDefault());
			testCalendar.add(Calendar.MINUTE, 5); // Set time to 5 minutes ahead
			Calendar scheduledCalendar = Calendar.getInstance(Locale.getDefault());
			scheduledCalendar.setTimeInMillis(tss);

			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "validateScheduledMessage - testCalendar={" + testCalendar.getTime() + "}, scheduledCalendar={" + scheduledCalendar.getTime() + "}");
			}

			boolean isGreater = (scheduledCalendar.getTime().getTime() >= testCalendar.getTime().getTime());

			if (Log.shouldLogToDatabase()){
				Log.db("SendMessageAdapter", "validateScheduledMessage - isGreater=" + isGreater);
			}

			if (isGreater == false)
			{
				validateScheduledMessage = MyApp.getInstance().getString(R.string.scheduledMessageError);
			}
		}

		return validateScheduledMessage;
	}

	/**
	 * Runs the checks in a fixed order and returns the first error found, or an empty string when
	 * all pass. A message error therefore hides any recipient or schedule error.
	 */
	public String validate()
	{
		String validate = "";

		//check message
		validate = validateMessage();
		if (!TextUtils.isEmpty(validate)){
			return validate;
		}

		//check phone numbers
		validate = validatePhoneNumbers();
		if (!TextUtils.isEmpty(validate)){
			return validate;
		}

		//check scheduled message
		validate = validateScheduledMessage();
		if (!TextUtils.isEmpty(validate)){
			return validate;
		}

		return "";
	}

	/**
	 * Kept across sends until replaced. A null value means the Message overload sends without a
	 * draft id and skips the draft-count update.
	 */
	public void setDraft(Draft draft){
		mDraft = draft;
	}

	public void setSendMessageButtonListener(SendMessageButtonListener sendMessageButtonListener)
	{
		this.sendMessageButtonListener = sendMessageButtonListener;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Thrown by getAttachmentObject when the image exceeds the size limit; its message is ready to
	 * show to the user.
	 */
	public static class FileSizeException extends Exception {
		private static final long serialVersionUID = 1L;

		public FileSizeException(String message) {
		        super(message);
		    }
	}

	/**
	 * Thrown by getAttachmentObject for other failures to read or decode the image, carrying the
	 * getAttachmentError text.
	 */
	public static class AttachmentException extends Exception {
		private static final long serialVersionUID = 1L;

		public AttachmentException(String message) {
		        super(message);
		    }
	}
}

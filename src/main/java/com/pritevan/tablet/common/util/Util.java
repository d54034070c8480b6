/*
 * Builds, updates and clears the app's status-bar notifications for incoming messages, calls and
 * app notices, alongside sound, dialog, bitmap, unit-conversion and diagnostics helpers. Pending
 * messages are kept in AppPreferences as a JSON array of per-message JSON strings.
 * generateNotification reads that list, drops any entry with the same message ID, appends the new
 * message, saves the list with updateNotificationCollection and passes it to
 * updateNotificationArea. updateNotificationArea looks only at the newest, last entry to choose
 * the group path or the non-group path. Each path turns a phone number or author into one
 * notification ID, used as both tag and ID for notify and cancel and as the request code of its
 * PendingIntents; clearNotificationsForNumber derives the same ID to cancel the notification and
 * prune the saved list.
 */
package com.pritevan.tablet.common.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.view.ViewCompat;

import com.pritevan.library.util.DateUtils;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.tablet.common.cache.TestAccountsCache;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.helpers.StatsReportingUtil;
import com.pritevan.tablet.common.ui.GenericNotificationTapActivity;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.messenger.ui.QuickReplyPopupActivity;
import com.pritevan.tablet.scheduler.receivers.ScheduleNotificationClearReceiver;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Util {
	
	/**
	 * Built from the Java package of this class, not the installed app's package, so the action
	 * reads "com.pritevan.tablet.common.util.UPDATE_UI".
	 */
	public static final String UPDATE_UI_INTENT = Util.getPackageName() + ".UPDATE_UI";
	public static final String CONNECTION_STATUS = "connectionStatus";
	public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";
    public static final String CONNECTING = "connecting";
    public static final String ACCOUNT_NAME = "accountName";
	public static final String DEVICE_REGISTRATION_ID = "deviceRegistrationID";
	
	public static final float IN_CONVERSATION_NOTIFICATION_VOLUME = 0.5f;

	/**
	 * Guard for playInThreadNotificationSound: set while a sound plays, cleared by the player's
	 * finish callback or by the five-second stop runnable, whichever runs first.
	 */
	private static boolean notificationSoundPlaying = false;
	
	/**
	 * Created when the class is initialized, so it posts to the looper of whichever thread first
	 * touches Util; it only runs the delayed stop of in-conversation sounds.
	 */
	private static Handler sHandler = new Handler();

	private static final Map URL_MAP = new HashMap();
	
	/**
	 * Resets the stored notification counters and the stored message string to zero and null, then
	 * commits them together so readers never see a partial reset.
	 */
	public static void clearNotificationCount(Context context,
			int currentNotificationID) {
		AppPreferences appPreferences = AppPreferences.getInstance(context);
		appPreferences.setNotificationCount(0);
		appPreferences.setNotificationsUsed(0);
		appPreferences.setNotificationMessage(null);
		appPreferences.commit();
	}

	/**
	 * Cancels the notification for one number or group author and removes that number's messages
	 * from the saved list, so the next redraw does not bring them back.
	 */
	public static void clearNotificationsForNumber(Context context, final String phoneNumber) {
		int currentNotificationID;

		try {
			// Uses the same ID rule as the update paths: "5551234" parses to 5551234, while an
			// author name, or a number too long for an int such as "15551234567", falls back to
			// its hashCode. A group author keyed by Integer.toString(author.hashCode()) therefore
			// gets the same ID whether this is passed the hash string or the author name.
			currentNotificationID = Integer.parseInt(phoneNumber);
		} catch (Exception e) {
			// if clearing notifs for gm, phoneNumber is actually author's name,
			// get hashcode
			currentNotificationID = phoneNumber.hashCode();
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag must be the ID as a string, matching the pair used by notify; cancelling by ID
		// alone would not remove a tagged notification.
		notificationManager.cancel(Integer.toString(currentNotificationID), currentNotificationID);
		
		List<IncomingMessage> existingNotificationMessages = getUnprocessedNotificationMessages();
		
		List<IncomingMessage> newNotificationMessages = new ArrayList<IncomingMessage>();
		for (IncomingMessage existingNotificationMessage : existingNotificationMessages) {
			// Matching is exact on the cleaned number, so the caller must pass the cleaned form
			// for the entries to be pruned.
			if (!existingNotificationMessage.getContactPhoneNumberClean().equals(phoneNumber)) {
				newNotificationMessages.add(existingNotificationMessage);
			}
		}
		
		// Rewrites the whole saved list, so any message stored by another thread between the read
		// above and this write is lost from it.
		updateNotificationCollection(newNotificationMessages);
	}

	/**
	 * Parses the saved JSON array of message JSON strings back into IncomingMessage objects,
	 * keeping their saved order, oldest first.
	 */
	private static List<IncomingMessage> getUnprocessedNotificationMessages() {
		List<IncomingMessage> existingNotificationMessages = new ArrayList<IncomingMessage>();
		
		String messageJsonStringArrayString = AppPreferences.getInstance(MyApp.getInstance()).getNotificationMessages();
		
		JSONArray messageJsonStringArray = new JSONArray();
		
		// An empty stored string yields an empty list; a malformed one is logged and also treated
		// as empty rather than throwing.
		if (messageJsonStringArrayString.length() > 0) {
			try {
				messageJsonStringArray = new JSONArray(messageJsonStringArrayString);
			} catch (JSONException e) {
				Log.e("Util", "getUnprocessedNotificationMessages - error", e);
			}
		}
		
		if (messageJsonStringArray.length() > 0) {
			MessageHelper messageHelper = MessageHelper.getInstance();
			
			for (int i = 0; i < messageJsonStringArray.length(); i++) {
				IncomingMessage notificationMessage = new IncomingMessage(); 
			
				try {
					// If one element fails to parse, the blank IncomingMessage created above is
					// kept instead; any entry whose cleaned number is blank after trimming is
					// dropped below, so broken or numberless entries fall out of the list.
					notificationMessage = messageHelper.getIncomingMessage(messageJsonStringArray.getString(i));
				} catch (Exception e) {
					Log.e("Util", "getUnprocessedNotificationMessages - error", e);
				} 
				
				// if no number, discard the entire notification message
				if (notificationMessage.getContactPhoneNumberClean().trim().length() > 0) {
					existingNotificationMessages.add(notificationMessage);
				}
			}
		}
		return existingNotificationMessages;
	}
	
	public static void generateNotification(Context context, Bundle extras) {
		
		// The incoming bundle must carry the message as JSON under "MSG_JSON".
		String messageJsonString = extras.getString("MSG_JSON");

		IncomingMessage incomingMessage = MessageHelper.getInstance().getIncomingMessage(messageJsonString);

		Util.generateNotification(context, incomingMessage);
		
	}
	
	/**
	 * Adds a message to the saved list and redraws the notification area with sound, unless the
	 * user turned notifications off.
	 */
	public static void generateNotification(final Context context, final IncomingMessage incomingMessage) {
		
		AppPreferences appPreferences = AppPreferences.getInstance(context);
		
		boolean showNotifications = appPreferences.getShowNotifications();
		
		// The preference is checked on the calling thread; when it is off, the message is not even
		// saved to the list.
		if (!showNotifications) return;
		
		Runnable doNotification = new Runnable() { public void run() {
			List<IncomingMessage> existingNotificationMessages = getUnprocessedNotificationMessages();
			
			List<IncomingMessage> newNotificationMessages = new ArrayList<IncomingMessage>();
			for (IncomingMessage existingNotificationMessage : existingNotificationMessages) {
				// Drops any saved copy with the same message ID, so a repeated delivery replaces
				// the old entry instead of adding a duplicate line.
				if (!incomingMessage.getMessageID().equals(existingNotificationMessage.getMessageID())) {
					newNotificationMessages.add(existingNotificationMessage);
				}
			}
			
			// Appending last matters: updateNotificationArea and both update paths treat the last
			// element as the newest message.
			newNotificationMessages.add(incomingMessage);
			
			updateNotificationCollection(newNotificationMessages);
			
			updateNotificationArea(context, newNotificationMessages, true);
		}};
		
		// The list read, save and redraw all run on a new background thread, so this method
		// returns before the notification is shown.
		Thread thread = new Thread(doNotification);
		thread.start();
		
	}

	/**
	 * Redraws from a full message list; a null list does nothing, an empty one removes every
	 * notification this app has posted.
	 */
	public static void updateNotificationArea(final Context context,
			final List<IncomingMessage> incomingMessageList, final Boolean playSound) {
		if (incomingMessageList == null) return;
		
		if (incomingMessageList.size() > 0) {
			
			// Only the newest message's group flag picks the path, so a list mixing group and
			// non-group messages is drawn as whichever kind arrived last.
			IncomingMessage lastIncomingMessage = incomingMessageList.get(incomingMessageList.size()-1);
			
			if (lastIncomingMessage.isGroupMessage()) {
				// The group path runs on yet another thread; the non-group path runs on the
				// calling thread, which is already a background thread when called from
				// generateNotification.
				Thread thread = new Thread(new Runnable() { public void run() {
					updateGroupNotification(context, incomingMessageList, playSound);
				}});
				thread.start();
			} else {
				updateNonGroupNotification(context, incomingMessageList, playSound);
			}
			
		} else {
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll clears all of this app's notifications, not only message ones.
			mNM.cancelAll(); //clear floating area
		}
	}

	/**
	 * Posts or replaces one notification for the newest group message, keyed by its number or,
	 * failing that, by its author.
	 */
	private static void updateGroupNotification(Context context, List<IncomingMessage> incomingMessageList, boolean playSound) {
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		IncomingMessage notificationMessage = incomingMessageList.get(incomingMessageList.size() - 1);
		
		int smallIconId = R.drawable.ic_notif_white; // top-right corner smallIcon on right side of notification
		
		long when = System.currentTimeMillis();
		
		String phoneNumber = notificationMessage.getContactPhoneNumberClean();
		
		int currentNotificationID;
		
		String contactKey = "";
		
		boolean autoCancelTimerNeeded = false;
		
		boolean showHeadsup = false;
		
		boolean appSupportsNougatQuickReply = false; 
		
		// Without a cleaned number the author's name stands in as the key; with neither there is
		// nothing to key the notification on, so nothing is posted.
		if (TextUtils.isEmpty(phoneNumber)) {
			if (TextUtils.isEmpty(notificationMessage.getContentAuthor())) {
				return;
			}
			
			// no number: the notification is keyed by the author's name hash
			phoneNumber = Integer.toString(notificationMessage.getContentAuthor().hashCode());
			
			// Author-keyed notifications have no number to reply to, so they are scheduled to be
			// cleared automatically after posting.
			autoCancelTimerNeeded = true;
		} else {
			//phone number is present, reply is possible
			showHeadsup = true;
			
			appSupportsNougatQuickReply = true;
			
			contactKey = phoneNumber;
			
			// Contacts are looked up by the last seven digits: "15551234567" becomes "1234567",
			// while a number of seven digits or fewer is used as it is.
			if (phoneNumber.length() > 7) {
				//only need the 7 digit key for my contacts hashcache lookup
				contactKey = phoneNumber.substring(phoneNumber.length() - 7);
			}
		}

		try {
			// Same rule as clearNotificationsForNumber; for the author path phoneNumber holds the
			// author hash as a decimal string, so this parse succeeds and the ID equals that hash.
			currentNotificationID = Integer.parseInt(phoneNumber);
		} catch (Exception e) {
			currentNotificationID = phoneNumber.hashCode();				
		}

		// Removes the old notification first so the rebuilt one is posted fresh.
		mNM.cancel(Integer.toString(currentNotificationID), currentNotificationID);		
		
		String messageBody = notificationMessage.getMessageBody();
		
		String noteContactName;
		String tickerText;
		boolean triggeredByNumberReply;
		
		Contact contact = new Contact();
		
		// Stays an empty Contact for author-keyed messages, whose contactKey is empty.
		if (!TextUtils.isEmpty(contactKey)) {
			contact = ContactHelper.getInstance().getContactFromDB(contactKey);
		}
		
		//show message in the note's area 
		if (TextUtils.isEmpty(notificationMessage.getContactPhoneNumber())) {
			//notificationMessage from group triggered by number reply, need to look up the author
			
			noteContactName = contact.getDisplayName();
			
			// Falls back to the author; an all-digit author is cleaned and formatted as a phone
			// number for display.
			if (TextUtils.isEmpty(noteContactName)) {
				
				noteContactName = notificationMessage.getContentAuthor();
				
				if (TextUtils.isDigitsOnly(noteContactName)) {
					noteContactName = ContactHelper.cleanPhoneNumber(noteContactName);
					
					noteContactName = PhoneNumberUtils.formatNumber(noteContactName);
				}
			}
			
			// Picture messages and text group messages get different title strings.
			if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC) {
				tickerText = context.getString(R.string.incoming_picture_message_from, noteContactName);
			} else {
				tickerText = context.getString(R.string.incoming_group_message_from, noteContactName);
			}
			
			triggeredByNumberReply = true;
			
		} else {
			//notificationMessage from group triggered by name reply
			
			noteContactName = notificationMessage.getContactName();
			
			// When the raw number is present, the title names the conversation and the body is
			// prefixed with the author's bold display name, looked up by the author's last seven
			// characters.
			tickerText = context.getString(R.string.message_from, noteContactName);
			
			String author = notificationMessage.getContentAuthor();
			
			Log.v("Util", false, "updateGroupNotification - contentAuthor: %s", author);
			
			String authorKey = author;
			
			if (!TextUtils.isEmpty(author)) {
				
				if (author.length() > 7) {
					authorKey = author.substring(author.length() - 7);
				}
				
				Log.v("Util", false, "updateGroupNotification - contentAuthorKey: %s", authorKey);
				
				Contact contentAuthorContact = ContactHelper.getInstance().getContactFromDB(authorKey);
				
				Log.v("Util", false, "updateGroupNotification - contentAuthorContact: %s", contentAuthorContact.toString());
				
				noteContactName = contentAuthorContact.getDisplayName();
				
				messageBody = String.format("<b>%s</b>: %s", noteContactName, messageBody);
			}
			
			triggeredByNumberReply = false;
		}
		
		int maxTitleChars = 45;
		// Titles longer than 45 characters keep the first 45 plus "...", so a 50-character title
		// becomes 48 characters.
		if (tickerText.length() > maxTitleChars) tickerText = tickerText.substring(0,maxTitleChars) + "...";	

		boolean showQuickReply = AppPreferences.getInstance(context).getShowQuickReply();

		Log.v("Util", false, "updateGroupNotification - showQuickReply: %b", showQuickReply);
		
		// Heads-up needs a reply number and the quick-reply popup to be off, so the popup and the
		// heads-up banner never both show for the same group message.
		showHeadsup &= !showQuickReply;
		
		Log.v("Util", false, "updateGroupNotification - showHeadsUp: %b", showHeadsup);

		String packageName = MyApp.getInstance().getPackageName();
		
		// Heads-up notifications go to the messages channel, others to the general channel.
		NotificationCompat.Builder builder = showHeadsup ? getNotificationBuilderForMessagesChannel(context) : getNotificationBuilderForGeneralChannel(context);

		
		builder.setTicker(tickerText);
		builder.setContentTitle(tickerText);
		// The body is parsed as HTML so the bold author prefix added above renders.
		builder.setContentText(Html.fromHtml(messageBody));
		builder.setPriority(showHeadsup ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
		
		// Delete and tap intents share the ID as request code but have different actions, so they
		// remain separate PendingIntents; FLAG_CANCEL_CURRENT drops any older one so the new
		// extras are the ones delivered.
		Intent deleteIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_CLEARED");
		deleteIntent.putExtra("currentNotificationID", currentNotificationID);	
		deleteIntent.setPackage(packageName);
		
		// The notification ID serves as the request code, so each group notification keeps its
		// own delete intent.
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, currentNotificationID, deleteIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		builder.setDeleteIntent(pendingDeleteIntent);
		
		Intent messageIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_PRESSED");	
		messageIntent.putExtra("currentNotificationID", currentNotificationID);	
		messageIntent.setPackage(packageName);
		
		if (!TextUtils.isEmpty(phoneNumber)) {
			// On this path phoneNumber is never empty here, being either the cleaned number or the
			// author hash, so the extra is always added.
			messageIntent.putExtra("NUMBER_TO_SHOW", phoneNumber);
		}
		 
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, currentNotificationID, 
				messageIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(smallIconId);
		
		builder.setWhen(when);
		builder.setAutoCancel(true);
			
		// Only messages with a real number get an inline reply action.
		if (appSupportsNougatQuickReply) {
			addReplyActionToNotifiation(context, builder, currentNotificationID,
					notificationMessage, phoneNumber, noteContactName);
		}
		
		// playSound is false when the area is just being redrawn, so redraws stay silent.
		if (playSound) {
			setNotificationSound(context, builder);
		}
		
		// These fallbacks and the whitespace collapse run after setContentText, so they only shape
		// the expanded summary text built below.
		if (TextUtils.isEmpty(messageBody)) {
			if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC) {
				messageBody = "";
			} else {
				messageBody = "Incoming message\n";
			}			
		} else {
			// A newline followed by any whitespace, including more newlines, becomes one newline:
			// "a\n\n  b" turns into "a\nb".
			messageBody = messageBody.replaceAll("\\n\\s+", "\n"); 
		}
		
		// main text in entry stream
		SpannableStringBuilder summaryTextBuilder = new SpannableStringBuilder();		
		
		// The "From:" name comes from the contact found by the message's own number, not the
		// author; with no such contact the author is cleaned and formatted as a number.
		if (!TextUtils.isEmpty(notificationMessage.getContentAuthor())) {
			String contactName = contact.getDisplayName();
			
			String fromTitle;
			
			if (TextUtils.isEmpty(contactName)) {				
				fromTitle = PhoneNumberUtils.formatNumber(ContactHelper.cleanPhoneNumber(notificationMessage.getContentAuthor()));
			} else {
				fromTitle = contactName;
			}
			summaryTextBuilder.append(Html.fromHtml("<b>From:</b> " + fromTitle));
		}

		if (summaryTextBuilder.length() > 0) {
			// Two HTML line breaks separate the From line from the body, only when a From line
			// exists.
			summaryTextBuilder.append(Html.fromHtml("<br><br>"));
		}

		summaryTextBuilder.append(messageBody);

		Notification notification = null;
		
		// Always true here, since the list's last element was already read above.
		if (incomingMessageList.size() > 0) {
			
			if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC) {
				
				String messageID = notificationMessage.getMessageID();
				
				// The message image is fetched by message ID; the -1, -1 arguments are passed
				// straight to MessageHelper.
				Bitmap bitmap = MessageHelper.getInstance().getMessageImage(messageID, -1, -1);
				
				if (bitmap != null) {
					
					// With an image, the expanded view shows the picture and the From line plus
					// body as its summary; without one, it falls back to the inbox list.
					notification = new NotificationCompat.BigPictureStyle(builder).bigPicture(bitmap)
							.setSummaryText(summaryTextBuilder).build();
					
				} else {
					
					NotificationCompat.InboxStyle style = getNotificationInboxStyle(context, incomingMessageList,
							notificationMessage, maxTitleChars);
					
					builder.setStyle(style);
					
					notification = builder.build();
				}
			} else {

				// Messages whose raw number is empty get no inbox list and show only the title and
				// content text.
				if (!triggeredByNumberReply) {
					NotificationCompat.InboxStyle style = getNotificationInboxStyle(context, incomingMessageList,
							notificationMessage, maxTitleChars);
					
					builder.setStyle(style);
				}
					
				notification = builder.build();
			}
		}
		
		if (notification!=null) {
			// Tag and ID must match the pair used by cancel in this class.
			mNM.notify(Integer.toString(currentNotificationID), currentNotificationID, notification);
			if (autoCancelTimerNeeded) {
				// Schedules the clear of author-keyed notifications, passing 10 to
				// ScheduleNotificationClearReceiver.
				ScheduleNotificationClearReceiver.setCancel(context, currentNotificationID, 10);
			}
		}
	 
	}
	
	/**
	 * Adds an inline reply button whose typed text comes back to a broadcast receiver together
	 * with the recipient, notification ID and contact name.
	 */
	public static void addReplyActionToNotifiation(Context context, NotificationCompat.Builder builder, int currentNotificationID, IncomingMessage notificationMessage, String phoneNumber, String noteContactName) {
		// Below the version MyApp.hasNougatOrAbove checks for, the builder is left without a reply
		// action.
		if (MyApp.hasNougatOrAbove()) {

			Resources resources = context.getResources();
			String replyLabel = resources.getString(R.string.notif_reply_label);
			// The typed reply is returned in the RemoteInput results under "REPLY_TEXT".
			RemoteInput remoteInput = new RemoteInput.Builder("REPLY_TEXT")
					.setLabel(replyLabel)
					.build();

			String packageName = context.getPackageName();

			Intent replyIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_REPLY_INTENT");
			// Carries the raw number, which is empty for group messages keyed only by author.
			replyIntent.putExtra("REPLY_PHONENUM_LIST", notificationMessage.getContactPhoneNumber());
			replyIntent.putExtra("REPLY_NOTIFICATION_ID", currentNotificationID);
			replyIntent.putExtra("REPLY_CONTACT_NAME", noteContactName);
			replyIntent.setPackage(packageName);

			if (!TextUtils.isEmpty(phoneNumber)) {
				replyIntent.putExtra("NUMBER_TO_SHOW", phoneNumber);
			}

			// The notification ID serves as the request code, so each notification keeps its own
			// reply PendingIntent. FLAG_MUTABLE is required so the system can fill in the
			// RemoteInput result.
			PendingIntent replyPendingIntent =
					PendingIntent.getBroadcast(context,
							currentNotificationID,
							replyIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			// The reply action shares the request code with the tap and delete intents, but its
			// different action keeps it a separate PendingIntent.
			NotificationCompat.Action action =
					new NotificationCompat.Action.Builder(R.drawable.baseline_reply_white_24,
							replyLabel, replyPendingIntent)
							.addRemoteInput(remoteInput)
							.build();

			builder.addAction(action);
		}
	}
	
	/**
	 * Applies the user's chosen ringtone to the builder, or the system default notification sound.
	 */
	public static void setNotificationSound(Context context, NotificationCompat.Builder builder) {
		String notificationRingtone = AppPreferences.getInstance(context).getNotificationRingtone();
		
		// "silent" in any letter case leaves the builder without a sound at all.
		if (notificationRingtone != null && 
				notificationRingtone.equalsIgnoreCase("silent"))
			return;
		
		Uri notificationSound;
		// Null or empty means no choice was made, so the system default notification sound is
		// used.
		if (TextUtils.isEmpty(notificationRingtone)) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationSound = defaultUri;
		} else {
			notificationSound = Uri.parse(notificationRingtone);
		}
		
		builder.setSound(notificationSound);
	}

	/**
	 * Builds the expanded list of lines for the newest message's sender, newest line first.
	 */
	private static NotificationCompat.InboxStyle getNotificationInboxStyle(Context context,
																		   List<IncomingMessage> incomingMessageList,
																		   IncomingMessage latestIncomingMessage,
																		   int maxBodyChars) {
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		// The line cap comes from an integer resource.
		int maxSize = context.getResources().getInteger(R.integer.max_displayed_notifications);

		int idx = 0;
		// Walks from the end so the newest messages fill the limited lines first.
		for (int i = incomingMessageList.size() - 1; i >= 0; i--) {
			if (!incomingMessageList.get(i).getContactPhoneNumberClean()
				.equals(latestIncomingMessage.getContactPhoneNumberClean())) {
				continue;
			}

			// The cap is checked only after the sender filter, so other senders' messages never
			// use up line slots.
			if (idx >= maxSize) break;

			String messageBody = "";
			// An MMS line gets the placeholder text only when both its body and its object key are
			// blank; otherwise the line text stays empty.
			if (incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_MMS) {
				if (incomingMessageList.get(i).getMessageBody().trim().length() == 0
					&& incomingMessageList.get(i).getMmsObjectKey().trim().length() == 0) {
					messageBody = "Incoming picture message from ";
				}
			} else {
				messageBody = incomingMessageList.get(i).getMessageBody();
			}

			// Truncation happens before the call strings and author prefix below are applied, so
			// those replacements are not cut to 45 characters.
			if (messageBody.length() > maxBodyChars)
				messageBody = messageBody.substring(0, maxBodyChars) + "...";

			// Information and generic notices keep their body; call types swap the body for a
			// formatted call string naming the contact.
			if (!(incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_INFORMATION) &&
				!(incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_GENERIC_NOTIFICATION)) {
				if (incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_INCOMING_CALL) {
					messageBody = context.getString(R.string.calling_now,
													incomingMessageList.get(i).getContactName());
				} else if (incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_MISSED_CALL) {
					messageBody = context.getString(R.string.missed_call,
													incomingMessageList.get(i).getContactName());
				} else if (incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_CALL_ENDED) {
					messageBody = context.getString(R.string.call_ended,
													incomingMessageList.get(i).getContactName());
				} else if (incomingMessageList.get(i).getType() == ApplicationConstants.MESSAGE_TYPE_INCOMING_CALL_ANSWERED) {
					messageBody = context.getString(R.string.incoming_call_answered,
													incomingMessageList.get(i).getContactName());
				} else {
					String name = incomingMessageList.get(i).getContactName();

					// Group lines get the author's display name in bold before the body, looked up
					// by the author's last seven characters.
					if (incomingMessageList.get(i).isGroupMessage()) {
						String phoneNumber = incomingMessageList.get(i).getContentAuthor();

						Log.v("Util", false, "getNotificationInboxStyle - phoneNumber: %s", phoneNumber);

						String contactAuthorKey = phoneNumber;

						if (!TextUtils.isEmpty(phoneNumber)) {
							if (phoneNumber.length() > 7) {
								contactAuthorKey = phoneNumber.substring(phoneNumber.length() - 7);
							}

							Log.v("Util", false, "getNotificationInboxStyle - contactKey: %s", contactAuthorKey);

							Contact contact = ContactHelper.getInstance().getContactFromDB(contactAuthorKey);

							Log.v("Util", false, "getNotificationInboxStyle - contact: %s", contact.toString());

							name = contact.getDisplayName();
						}

						// With an empty author the prefix falls back to the message's contact
						// name.
						messageBody = String.format("<b>%s</b>: %s", name, messageBody);
					}
				}
			}

			inboxStyle.addLine(Html.fromHtml(messageBody));

			idx++;
		}

		// The title always names the newest message's contact, whichever lines were added.
		String senderName = latestIncomingMessage.getContactName();

		String contentTitle = context.getString(R.string.message_from, senderName);

		Log.v("Util", false, "getNotificationInboxStyle - contactName: %s", senderName);

		inboxStyle.setBigContentTitle(contentTitle);
		inboxStyle.setSummaryText(Texty.getAccount(context));
		return inboxStyle;
	}

	/**
	 * Posts or replaces the notification for the newest non-group message, choosing title,
	 * channel, actions and expanded style by message type.
	 */
	private static void updateNonGroupNotification(Context context, List<IncomingMessage> incomingMessageList, boolean playSound) {
		
		IncomingMessage notificationMessage = null;
		
		String infoNoteName = context.getString(R.string.information);
		
		// get the last notificationMessage that is not of type 20 or 21
		for (int i = incomingMessageList.size()-1; i >= 0; i--) {
			
			IncomingMessage tmpNotificationMessage = incomingMessageList.get(i);

			if (tmpNotificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTONLY || tmpNotificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC) continue;

			notificationMessage = tmpNotificationMessage;
			
			break;
		}

		// A list holding only group messages posts nothing on this path.
		if (notificationMessage == null) return;
		
		String phoneNumber = notificationMessage.getContactPhoneNumberClean();

		int currentNotificationID;
		
		try {
			// The ID comes from the cleaned number before the type branches, so branches that
			// later blank phoneNumber still reuse this ID.
			currentNotificationID = Integer.parseInt(phoneNumber);
		} catch (Exception e) {
			currentNotificationID = phoneNumber.hashCode();				
		}
		
		String noteContactName = "";
		String tickerText = "";
		
		int smallIconId = R.drawable.ic_notif_white; //top-right corner smallIcon on right side of notification

		long when = System.currentTimeMillis();
				
		String contactKey = phoneNumber;

		boolean showHeadsup = false;
		boolean enableReply = false;
		
		boolean autoCancelTimerNeeded = false;

		boolean alertOnlyOnce = false;

		boolean appSupportsNougatQuickReply = false;

		Bitmap largeIconBitmap = null;

		boolean isGenericContent = notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_GENERIC_NOTIFICATION;
		
		String notificationMessageStr = notificationMessage.getMessageBody();

		Log.v("Util", false, "updateNonGroupNotification - type: %d", notificationMessage.getType());
		
		// Branch order matters: types are tested first, and only an untyped message is split by
		// whether its contact name equals the localized "information" string.
		if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_LOW_BATTERY) {
			tickerText = notificationMessage.getContactName();
			
			// Blanking the number only removes the NUMBER_TO_SHOW extra from the tap intent; the
			// ID and channel logic are unaffected.
			phoneNumber = "";
		} else if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_FULL_BATTERY) {
			tickerText = notificationMessage.getContactName();
			
			phoneNumber = "";
			
			// Repeated full-battery posts under the same ID update silently instead of sounding
			// again.
			alertOnlyOnce = true;
		} else if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_INCOMING_CALL) {
			tickerText = context.getString(R.string.incoming_call_from, notificationMessage.getContactName());
			
			phoneNumber = "";
			
			// Call branches set enableReply but not appSupportsNougatQuickReply, so they never get
			// the inline reply action.
			enableReply = true;
			
			showHeadsup = true;
		} else if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_MISSED_CALL) {
			tickerText = context.getString(R.string.missed_call_from, notificationMessage.getContactName());
			
			phoneNumber = "";
		} else if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_CALL_ENDED) {
			tickerText = context.getString(R.string.call_ended_with, notificationMessage.getContactName());
			
			phoneNumber = "";
			
			enableReply = true;
		} else if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_INCOMING_CALL_ANSWERED) {
			tickerText = context.getString(R.string.call_with_answered, notificationMessage.getContactName());
			
			phoneNumber = "";
			
			enableReply = true;
		} else if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_MMS) {
			// MMS messages with no number still post when they have a content author, and are then
			// scheduled to be cleared automatically.
			phoneNumber = notificationMessage.getContactPhoneNumberClean();
			
			contactKey = phoneNumber;
			
			if (!TextUtils.isEmpty(contactKey)) {
				
				if (contactKey.length() > 7) {
					//only need the 7 digit key for my contacts hashcache lookup
					contactKey = contactKey.substring(contactKey.length() - 7);
				}	
				
			} else {
				//without a number there is nothing to show unless there is a content author
				if (TextUtils.isEmpty(notificationMessage.getContentAuthor())) return;
				
				autoCancelTimerNeeded = true;
			}
			
			Contact contact = new Contact();
			
			if (!TextUtils.isEmpty(contactKey)) {
				contact = ContactHelper.getInstance().getContactFromDB(contactKey);
			}
			
			noteContactName = contact.getDisplayName();
			
			if (TextUtils.isEmpty(noteContactName)) noteContactName = notificationMessage.getContactName();
			
			// A picture message with neither text nor an object key gets the "incoming picture"
			// title; otherwise the "picture from" title.
			if (notificationMessage.getMessageBody().trim().length() == 0
				&& notificationMessage.getMmsObjectKey().trim().length() == 0) {
				tickerText = context.getString(R.string.incoming_pic_from, noteContactName);			
			} else {
				tickerText = context.getString(R.string.pic_from, noteContactName);			
			}
			
			// Loads the sender's avatar, which can block until the image loads from cache or
			// network.
			largeIconBitmap = getContactAvatar(context, notificationMessage);
			
			enableReply = true;			
			
			showHeadsup = true;

			appSupportsNougatQuickReply = true;
		} else if (!notificationMessage.getContactName().equalsIgnoreCase(infoNoteName)) {
			
			// Ordinary messages from a named sender get the avatar, heads-up eligibility and
			// inline reply.
			phoneNumber = notificationMessage.getContactPhoneNumberClean();
				
			noteContactName = notificationMessage.getContactName();
			
			tickerText = context.getString(R.string.message_from, noteContactName);
			
			largeIconBitmap = getContactAvatar(context, notificationMessage);
			
			enableReply = true;
			
			showHeadsup = true;

			appSupportsNougatQuickReply = true;
		} else {
			//such as if a group message failed to be handled and posted instead the error.	
			tickerText = context.getString(R.string.app_name);
			
			phoneNumber = "";
		}
		
		int maxTitleChars = 45;
		// The content text shows at most 45 characters of the body plus "...".
		if (notificationMessageStr.length() > maxTitleChars) notificationMessageStr = notificationMessageStr.substring(0,maxTitleChars) + "...";	

		boolean showQuickReply = AppPreferences.getInstance(context).getShowQuickReply();

		Log.v("Util", false, "updateNonGroupNotification - showQuickReply: %b", showQuickReply);

		// With quick reply on, an SMS loses heads-up while an incoming call keeps it; any message
		// whose additional info contains "permission_error" gets heads-up even from a branch that
		// never set it.
		showHeadsup = (showHeadsup &&
				(!showQuickReply ||
				 notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_INCOMING_CALL)) ||
			notificationMessage.getAdditionalInfo().contains("permission_error");

		Log.v("Util", false, "updateNonGroupNotification - showHeadsUp: %b", showHeadsup);

		// Heads-up notifications go to the messages channel, others to the general channel.
		NotificationCompat.Builder builder = showHeadsup ? getNotificationBuilderForMessagesChannel(context) : getNotificationBuilderForGeneralChannel(context);

		Log.v("Util", false, "updateNonGroupNotification - title: %s, notificationMessage: %s", tickerText, notificationMessageStr);
		
		builder.setTicker(tickerText);
		builder.setContentTitle(tickerText);
		// The content text is the plain body, not parsed as HTML, unlike the group path.
		builder.setContentText(notificationMessageStr);
		builder.setPriority(showHeadsup ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

		//==============================Start: OnCLick and clear listeners============================
		Intent deleteIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_CLEARED");
		// Delete and tap intents share the ID as request code but differ in action, so they are
		// distinct PendingIntents.
		deleteIntent.putExtra("currentNotificationID", currentNotificationID);
		deleteIntent.setPackage(context.getPackageName());
		
		// Here too the delete intent uses the notification ID as its request code.
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, currentNotificationID, deleteIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		builder.setDeleteIntent(pendingDeleteIntent);
		
		Intent messageIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_PRESSED");
		messageIntent.putExtra("currentNotificationID", currentNotificationID);
		messageIntent.setPackage(context.getPackageName());
		
		if (!TextUtils.isEmpty(phoneNumber)) {
			messageIntent.putExtra("NUMBER_TO_SHOW", phoneNumber);
		}
		
		 
		// Unlike the group path, UPDATE_CURRENT is used. If a PendingIntent with the same ID
		// already exists, its extras are replaced with the current ones.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, currentNotificationID, 
				messageIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		// The same PendingIntent backs both the tap and the "View" button.
		builder.setContentIntent(contentIntent);
		builder.addAction(-1, context.getString(R.string.view), contentIntent);
		//==============================End: OnCLick and clear listeners==============================
		
		builder.setSmallIcon(smallIconId);
		
		if (largeIconBitmap != null) {
			builder.setLargeIcon(largeIconBitmap);
		}
		
		builder.setWhen(when);
		builder.setAutoCancel(true);
		// The badge number counts every saved message, including other senders and group messages.
		builder.setNumber(incomingMessageList.size());

		// Requires an exact match of the additional info, unlike the substring test used for
		// heads-up.
		if ("show-pro-button".equals(notificationMessage.getAdditionalInfo())) {
			Intent GoProIntent = new Intent(context, GoProActivity.class);
			GoProIntent.putExtra("extra_from_feature",
					"send-limit-reached-generic-notif-clicked");
			GoProIntent.putExtra("extra_notification_id",
					currentNotificationID);

			// Request code 0 and FLAG_UPDATE_CURRENT mean each new post rewrites the extras of the
			// one shared pending intent for this activity.
			PendingIntent goProPendingIntent = PendingIntent.getActivity(
					context, 0, GoProIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			int itemIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
				R.drawable.ic_whatshot_white_24dp : R.drawable.ic_whatshot_white_24dp;

			String text = context.getString(R.string.navbar_go_pro);

			NotificationCompat.Action action =
				new NotificationCompat.Action.Builder(itemIcon, text,
					goProPendingIntent).build();

			builder.addAction(action);

			// Tapping now opens the upgrade screen instead of broadcasting NOTIFICATION_PRESSED.
			builder.setContentIntent(goProPendingIntent);
		}

		if (playSound) {
			setNotificationSound(context, builder);
		}
		
		// Set only on the full-battery path.
		if (alertOnlyOnce) {
			builder.setOnlyAlertOnce(true);
		}
		
		NotificationCompat.Style style = null;
		
		// Call-type messages skip the expanded list and picture; only an "information" notice gets
		// expanded text.
		if (incomingMessageList.size() > 0 && !notificationMessage.isCallType()) {
			
			if (notificationMessage.getType() == ApplicationConstants.MESSAGE_TYPE_MMS) {
				
				String messageID = notificationMessage.getMessageID();
				
				// The bitmap may be null, and the picture style is used anyway, unlike the group
				// path, which falls back to an inbox list.
				Bitmap bitmap = MessageHelper.getInstance().getMessageImage(messageID, -1, -1);
				
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder).setSummaryText(
						notificationMessage.getMessageBody()).bigPicture(bitmap);
				
				style = bigPictureStyle;
				
			} else {
					
				// An "information" notice shows its full body as expanded text instead of an inbox
				// list.
				if (notificationMessage.getContactName().equalsIgnoreCase(infoNoteName)) {
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notificationMessage.getMessageBody());
			
					style = bigTextStyle;	
				} else {
					
					NotificationCompat.InboxStyle inboxStyle = getNotificationInboxStyle(context, incomingMessageList,
							notificationMessage, maxTitleChars);
					
					style = inboxStyle;
				}
			}
		} else {
			
			if (notificationMessage.getContactName().equalsIgnoreCase(infoNoteName)) {
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(notificationMessage.getMessageBody());
		
				style = bigTextStyle;
			}
		}

		// The reply action is added only when a style was chosen and the message took the MMS or
		// named-sender branch, the only ones that set both flags.
		if (style != null) {
			if (enableReply && appSupportsNougatQuickReply) {
				addReplyActionToNotifiation(context, builder, currentNotificationID, notificationMessage, phoneNumber, noteContactName);
			}
			builder.setStyle(style);				
		}
		
		// Server-supplied actions with type "web_url" become buttons opening
		// GenericNotificationTapActivity with the URL and stats extras.
		if (notificationMessage.getUserActions() != null &&
			notificationMessage.getUserActions().size() > 0) {
			
			List<Message.UserAction> userActions = notificationMessage.getUserActions();

			String statsEventSubType = "";

			// Only generic notices carry a stats subtype, such as "generic-notif-promo" when the
			// additional info is "promo"; other types send an empty subtype.
			if (isGenericContent) {
				if (!TextUtils.isEmpty(notificationMessage.getAdditionalInfo())) {
					statsEventSubType =
							String.format("generic-notif-%s", notificationMessage.getAdditionalInfo());
				} else {
					statsEventSubType = "generic-notif";
				}
			}
			
			// A single action becomes both a button and the tap target.
			if (userActions.size() == 1) {
				//use the message tap action if there is only one
				Message.UserAction userAction = userActions.get(0);
				
				String website_url_type = userAction.getType();
				
				String website_args = userAction.getCall_to_action();
				
				if ("web_url".equalsIgnoreCase(website_url_type)) {
					String actionButtonUrl = userAction.getUser_click_or_tap_action_content();
					
					Intent intent = new Intent(context, GenericNotificationTapActivity.class);
					intent.putExtra("web_url", actionButtonUrl);
					intent.putExtra("stats_event_type", "notif-tapped");
					intent.putExtra("stats_event_subtype", statsEventSubType);
					intent.setPackage(context.getPackageName());

					// Request code 0 with FLAG_UPDATE_CURRENT means the latest post's URL replaces
					// that of any earlier notification using the same pending intent.
					PendingIntent urlPendingIntent = PendingIntent.getActivity(
							context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

					builder.addAction(-1, website_args, urlPendingIntent);
					// This overrides both the default tap intent and the upgrade tap intent set
					// above.
					builder.setContentIntent(urlPendingIntent);
				}
			} else {
				// With several actions each becomes a button and the tap target stays unchanged.
				for (int a = 0; a < userActions.size(); a++) {
					Message.UserAction userAction = userActions.get(a);
					
					String website_url_type = userAction.getType();
					
					String website_args = userAction.getCall_to_action();
					
					// Actions of any other type are skipped without a button.
					if ("web_url".equalsIgnoreCase(website_url_type)) {									
						String actionButtonUrl = userAction.getUser_click_or_tap_action_content();
						
						Intent intent = new Intent(context, GenericNotificationTapActivity.class);
						intent.putExtra("web_url", actionButtonUrl);
						intent.putExtra("stats_event_type", "notif-tapped");
						intent.putExtra("stats_event_subtype", statsEventSubType);
						intent.setPackage(context.getPackageName());
						
						// Each action uses its index as the request code, so every button keeps
						// its own PendingIntent and URL.
						PendingIntent urlPendingIntent = PendingIntent.getActivity(context, a, intent, 
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						builder.addAction(-1, website_args, urlPendingIntent);
					}
				}
			}
		}

		Notification notification = builder.build();
		
		if (notification!=null) {
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Tag and ID must match the pair used by cancel in this class.
			mNM.notify(Integer.toString(currentNotificationID), currentNotificationID, notification);
			
			if (autoCancelTimerNeeded) {
				ScheduleNotificationClearReceiver.setCancel(context, currentNotificationID, 10);
			}

			// The creation event is recorded only for generic notices that isJustReceived marks as
			// new, so redraws of the saved list do not record it again.
			if (isGenericContent && notificationMessage.isJustReceived()) {
				String statsEventSubtype;

				if (!TextUtils.isEmpty(notificationMessage.getAdditionalInfo())) {
					statsEventSubtype =
							String.format("generic-notif-%s", notificationMessage.getAdditionalInfo());
				} else {
					statsEventSubtype = "generic-notif";
				}

				StatsReportingUtil.recordGenericNotificationEvent(
						"notif-created",
						statsEventSubtype);
			}
		}
	}

	/**
	 * Returns the sender's avatar from the image cache or a blocking load, or the placeholder
	 * drawable when anything throws.
	 */
	private static Bitmap getContactAvatar(Context context, IncomingMessage notificationMessage) {
		String selectedDestinationPhoneNumber = notificationMessage.getContactPhoneNumber();
		String cleanedDestinationPhoneNumber = notificationMessage.getContactPhoneNumberClean();
		
		PicassoHelper picassoHelper = PicassoHelper.getInstance();
		
		String contactImageKey = picassoHelper.getContactImageCacheKey(selectedDestinationPhoneNumber, cleanedDestinationPhoneNumber);
		
		Bitmap bitmap;

		try {
			bitmap = picassoHelper.getContactImageFromCache(contactImageKey);
			
			// On a cache miss the image is fetched synchronously, which blocks the calling thread.
			if (bitmap == null) {
				bitmap = picassoHelper.getContactImageRequestCreator(selectedDestinationPhoneNumber, 
					cleanedDestinationPhoneNumber).get();
			}
		} catch (Exception e) {
			Log.e("Util", "getContactAvatar - error", e);
			
			// Any failure in lookup or loading yields the placeholder rather than null.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mt_placeholder);
		}
		return bitmap;
	}

	/**
	 * Saves the list in order as a JSON array of strings, each element one message's JSON; the
	 * loader reads them back with getString per element.
	 */
	public static void updateNotificationCollection(
			List<IncomingMessage> incomingMessageList) {
		// save the notification message for processing on refresh
		JSONArray jsonArray = new JSONArray();
		
		// A null list is saved as an empty array, so pending messages are cleared.
		if (incomingMessageList != null) {
			for (int i = 0; i < incomingMessageList.size(); i++) {
				jsonArray.put(incomingMessageList.get(i).getJsonString());
			}
		}

		AppPreferences appPreferences = AppPreferences.getInstance(MyApp.getInstance());
		appPreferences.setNotificationMessage(jsonArray.toString());
		appPreferences.commit();
	}

	/**
	 * Opens the quick-reply popup with the caller's extras, only when the preference is on.
	 */
	public static void showQuickReply(final Context context, final Bundle extras) {
		if (!AppPreferences.getInstance(context).getShowQuickReply()) return;

		Intent quickReplyIntent = new Intent(context, QuickReplyPopupActivity.class);
		// NEW_TASK lets this start an activity from a context that is not an activity, such as a
		// receiver or service.
		quickReplyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		quickReplyIntent.putExtras(extras);
		context.startActivity(quickReplyIntent);
	}
	
	/**
	 * Returns the Java package of this class, used only to build UPDATE_UI_INTENT.
	 */
	private static String getPackageName() {
		return Util.class.getPackage().getName();
	}
	
	/**
	 * Requests a configured URL once, until it succeeds, and follows its redirect by hand; the
	 * success flag stops later calls from requesting it again.
	 */
	public static void makeGoogleAnalyticsDummyCall() {	
		try {
			
			final AppPreferences appPreferences = AppPreferences.getInstance(MyApp.getInstance());
			
			if (!appPreferences.getHasOpenedBefore()) {
				
				new AsyncTask<String, Void, Boolean>() {
					
					@Override
					protected Boolean doInBackground(String... params) {
						String urlString = params[0];
						
						boolean response = false;
						
						try {
							URL url = new URL(urlString);
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							// Redirects are not followed automatically, so the Location header of
							// the first response can be read.
							connection.setInstanceFollowRedirects(false);
							connection.setRequestProperty(
					                "User-Agent",
					                "Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
							
							// Reading a header sends the request; if the response has no Location
							// header, building the URL below throws and the call counts as failed.
							String connectionUrlString = connection.getHeaderField("location");
							
							URL connectionUrl = new URL(connectionUrlString);
							// openConnection only creates the connection object for the redirect
							// target; no request is sent to it here.
							connectionUrl.openConnection();
							
							response = true;
						} catch (Exception e) {
							Log.e("Util", "error", e);
						}
						
						return response;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						// The flag is saved only on success, so a failed attempt is retried on the
						// next call.
						if (result) {
							appPreferences.setHasOpenedBefore(true);
							
							appPreferences.commit();
						}
					}
					
				}.execute(MyApp.getInstance().getResources().getString(R.string.googleAnalyticsDummyUrl));
			}
		} catch (Exception e) {
			Log.e("Util", "error", e);
		}
	}
	
	/**
	 * Asks a log-upload receiver, through the app's broadcast manager, to send trace logs tagged
	 * with the account, app version and country.
	 */
	public static void sendLogsToServer() {	
		
		Intent intent = new Intent("com.pritevan.tablet.receivers.SEND_TRACELOG_RECEIVER");
		intent.putExtra("application", "pritevan-tablet");
		intent.putExtra("identifier",
			AppPreferences.getInstance(MyApp.getInstance()).getAccountName());
		intent.putExtra("application-version",
			MyApp.getInstance().getVersionName());
		intent.putExtra("country-iso",
			MyApp.getInstance().getCurrentCountryIso());
		MyApp.getBroadcastManager().sendBroadcast(intent);
				
	}
	
	/**
	 * Multiplies by the display density and rounds half up: 10.3 at density 1.5 gives 15.45, plus
	 * 0.5 is 15.95, truncated to 15.
	 */
	public static int convertPixelsToDensity(float pixels) {
		DisplayMetrics displayMetrics = MyApp.getInstance()
				.getApplicationContext().getResources().getDisplayMetrics();

		float density = displayMetrics.density;
		float densityPixels = (pixels * density);
		
		return (int) (densityPixels + 0.5);
    }
	
	/**
	 * Scales by the horizontal dpi over 160 and rounds: at 320 xdpi, 10 becomes 20.
	 */
	public static int convertDensityToPixels(int densityPixels) {		
		DisplayMetrics displayMetrics = MyApp.getInstance().getResources().getDisplayMetrics();
		
		float xdpi = displayMetrics.xdpi;
		float scale = xdpi / 160.0f;
		int px = Math.round(densityPixels * scale);
		return px;
    }

	/**
	 * Integer division by 1048576, which is 2^20 bytes, floors to whole mebibytes: 3145728000
	 * bytes gives 3000.
	 */
	private static long getAvailableMegs() {
		ActivityManager activityManager =
				(ActivityManager) MyApp.getInstance().getSystemService(
						Context.ACTIVITY_SERVICE);

		MemoryInfo memInfo = new MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		return memInfo.availMem / 1048576L;
	}

	/**
	 * Logs at error level through android.util.Log with the current free memory appended.
	 */
	public static void printAvailableMegs(String tag, String msg) {
		final String event_text = msg + " - availableMegs=" + Util.getAvailableMegs();
		android.util.Log.e(tag, event_text);
	}
	
	/**
	 * Clickable buttons are fully opaque; others are dimmed to 0.55 alpha.
	 */
	public static void setMessageActionButtonAlpha(ImageView actionButton, boolean clickable) {
		 if (clickable) {
			ViewCompat.setAlpha(actionButton, 1.0f);
		 } else {
			ViewCompat.setAlpha(actionButton, (float) 0.55);
		 }
	}
	
	/**
	 * Shows a dialog with an OK button; when the message contains web or email links, a TextView
	 * with tappable links replaces the plain message.
	 */
	public static void showMessage(Context context, String title, String message) {
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle(title);

		    final SpannableString s = new SpannableString(message);
		    
		    // Only web URLs and email addresses are turned into links.
		    Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		    
		    URLSpan[] spans =  s.getSpans(0, s.length(), URLSpan.class);

		    if (spans.length > 0) {
		    	//Spannable linkified message will show links.
		    	
		    	TextView textView = new TextView(context);
		    	
		    	// setPadding takes raw pixels and setTextSize scaled sp units, so the padding does
		    	// not scale with density.
		    	textView.setPadding(15, 15, 15, 20);
			    textView.setTextSize(18);

			    textView.setText(s);
			    textView.setMovementMethod(LinkMovementMethod.getInstance());
			    builder.setView(textView);
			    
		    } else {
		    	builder.setMessage(message);
		    }
			
		    
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			// Failures such as a context that cannot host a dialog are logged, not thrown.
			Log.e("Util", "showFatalMessage - error", e);
		}
	}

	/**
	 * Makes the i-th underlined range of the text clickable with the i-th given span, in the order
	 * getSpans returns the underlines.
	 */
	public static void addClickableSpanToUnderlinedArea(TextView textView,
			Spanned spannedString,
			ClickableSpan[] clickableSpans) {

		UnderlineSpan[] spans =
				spannedString.getSpans(0, spannedString.length(), UnderlineSpan.class);

		SpannableString spannableString = new SpannableString(spannedString);

		for (int i=0; i<spans.length; i++) {

			UnderlineSpan urlSpan = spans[i];

			int start = spannedString.getSpanStart(urlSpan);
			int end = spannedString.getSpanEnd(urlSpan);

			// Underlines beyond the supplied spans stay plain, and extra clickable spans are
			// ignored.
			if (clickableSpans.length-1 >= i) {
				spannableString.setSpan(clickableSpans[i], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(spannableString);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Returns the selector width resource as whole pixels.
	 */
	public static int getSelectorWindowWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.selector_width);
	}
	
	/**
	 * Returns the selector height resource as whole pixels.
	 */
	public static int getSelectorWindowHeight(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.selector_height);
	}
	
	/**
	 * Formats how long ago a message was sent, relative to the given current time.
	 */
	public static String getTimestampString(Context context, long messageTs, long currentTs) {
		String messageTimestampRelativeString;
		// This is the message's age. The relative string is used only for messages at least one
		// second old.
		long diff = currentTs - messageTs;
		// Any gap under one second, including a message timestamp later than currentTs, reads
		// "just now"; 1500 ms goes to the relative formatter with one-second resolution and
		// abbreviated units.
		if (diff < 1000L) {
			messageTimestampRelativeString = context.getResources().getString(R.string.just_now);
		} else {
			messageTimestampRelativeString = DateUtils.getRelativeTimeSpanString(context, messageTs,
					currentTs, 1000L, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
		return messageTimestampRelativeString;
	}

	/**
	 * Plays the notification sound at the given volume during a conversation, at most one at a
	 * time; synchronized makes the check-and-set of the flag atomic across callers.
	 */
	public static synchronized void playInThreadNotificationSound(Context context, float volume) {
		// A call while a sound is still playing is dropped, not queued.
		if (notificationSoundPlaying) return;

		notificationSoundPlaying = true;

		AppPreferences appPreferences = AppPreferences.getInstance(context);

		String notificationRingtone = appPreferences.getNotificationRingtone();

		// No chosen ringtone means the system default; unlike setNotificationSound, "silent" is
		// not special-cased here and is parsed as a URI.
		if (TextUtils.isEmpty(notificationRingtone)) {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationRingtone = defaultUri.toString();
		}

		if (!TextUtils.isEmpty(notificationRingtone)) {

			Uri notificationSound = Uri.parse(notificationRingtone);

			final NotificationPlayer player = new NotificationPlayer("Util");

			// Clears the guard when playback ends on its own.
			player.setOnMediaFinishedListener(new NotificationPlayer.OnMediaFinishedListener() {
				@Override
				public void onMediaFinished() {
					notificationSoundPlaying = false;
				}
			});

			player.play(context, notificationSound, false, AudioManager.STREAM_NOTIFICATION, volume);

			// Stops playback after five seconds so a long ringtone cannot hold the guard
			// indefinitely.
			sHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					player.stop();
					notificationSoundPlaying = false;
				}
			}, 5000L);
		}
	}
	
	/**
	 * Scales so the longer side equals maxDimension and the aspect ratio is kept: 400x200 with 100
	 * gives 100x50; 200x400 gives 50x100; a square gives maxDimension on both sides.
	 */
	public static Bitmap getResizedBitmap(Bitmap originalImage, int maxDimension) {
		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside our
		// bounding box AND either x/y axis touches it.  
		float ratioX = (float) originalImage.getWidth() /  originalImage.getHeight();

		int fixedImageHeight = maxDimension;
		int fixedImageWidth = maxDimension;
		
		if (ratioX > 1) {
			fixedImageHeight = (int) (maxDimension / ratioX);
		} else {
			fixedImageWidth = (int) (maxDimension * ratioX);
		}
		
		return Bitmap.createScaledBitmap(originalImage, 
				fixedImageWidth, 
				fixedImageHeight, 
				true);
	}

	/**
	 * True only when an account name is set and TestAccountsCache lists it as a test account.
	 */
	public static boolean isAdminUser(Context context) {
		AppPreferences appPreferences = AppPreferences.getInstance(context);

		String accountName = appPreferences.getAccountName();

		if (!TextUtils.isEmpty(accountName)) {
			TestAccountsCache tcache = TestAccountsCache.getInstance();
			if (tcache.isTestAccount(accountName)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Both builders differ only in channel ID; heads-up notifications use the messages channel.
	 */
	public static NotificationCompat.Builder getNotificationBuilderForGeneralChannel(Context context) {
		return new NotificationCompat.Builder(context, "general_notif_channel");
	}

	public static NotificationCompat.Builder getNotificationBuilderForMessagesChannel(Context context) {
		return new NotificationCompat.Builder(context, "messages_notif_channel");
	}

	/**
	 * Broadcasts through the app's broadcast manager so any open quick-reply popups can close
	 * themselves.
	 */
	public static void closeQuickReply() {
		Log.v("Util", false, "closeQuickReply - called");

		Intent intent1
				= new Intent("com.pritevan.tablet.receivers.CLOSE_ALL_QUICKREPLY");

		MyApp.getBroadcastManager().sendBroadcast(intent1);
	}
}

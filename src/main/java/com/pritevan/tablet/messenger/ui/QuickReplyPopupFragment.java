/*
 * Shows one incoming message in a quick-reply panel and lets the user compose a reply with text,
 * an image attachment, a scheduled send time, a template or a saved draft. The message arrives as
 * JSON in the fragment arguments and is parsed in onCreateView; each onResume then fills the
 * header, body, MMS thumbnail and contact badge. User actions are forwarded to the hosting
 * activity through QuickReplyButtonsListener, which the activity must implement, and the activity
 * hands results back through the public setters and process methods. Send and save-draft button
 * states are recomputed from the reply text and uploadObject whenever either changes. Draft-count
 * events arrive over EventBus between onStart and onStop.
 */
package com.pritevan.tablet.messenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.data.ProFeatureList.ProFeature;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.common.util.CircleTransform;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.UpdateDraftCountEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.adapters.SendMessageAdapter;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.data.SelectedDateTime;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.scheduler.helpers.EventHelper;
import com.pritevan.tablet.templates.ui.TemplateSelectorActivity;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One instance serves one incoming message, and its host activity must implement
 * QuickReplyButtonsListener.
 */
public class QuickReplyPopupFragment extends Fragment {

    /**
     * Maximum entry count passed to the LruCache created in populateViews.
     */
    private final int BITMAP_CACHE_SIZE = 8;

    private final int CONTACT_IMAGE_SIZE = 45;

    /**
     * Application resources, taken from the app singleton in onCreateView and used to pick the
     * badge size by orientation.
     */
    private Resources resources;

    private RelativeLayout mainLayout;

    private ContactHelper contactHelper;

    private MessageHelper messageHelper;

    private ImageHelper imageHelper;

    private PicassoHelper mPicassoHelper;

    /**
     * Parsed from the JSON argument in onCreateView. The saved-state keys and the listener
     * callbacks read its message ID or phone number, so they depend on onCreateView having run.
     */
    private IncomingMessage incomingMessage;

    /**
     * Text field for the reply message.
     */
    private EditText contentReplyMessage;

    private TextView fromTextView;

    private TextView timestampTextView;

    private TextView messageTextView;

    private SimpleDateFormat utcSdf;

    private ImageView contactBadge;

    /**
     * Send reply button
     */
    private ImageView sendButton;

    /**
     * Closes all open messages.
     */
    private ImageView closeReplyButton;

    /**
     * Launches the main app.
     */
    private ImageView launchMainApp;

    private ImageButton mRemoveImageButton;

    private QuickReplyButtonsListener mButtonsListener;

    private RelativeLayout messageImageView;

    private ProgressBar messageImageProgress;

    private ImageView messageImagePlaceholder;

    private ImageView newAttachmentButton;

    private RelativeLayout attachedImageWrapper;

    private ImageView responseMessageImageView;

    /**
     * Attachment of the reply being composed; null means none. The send and save-draft buttons
     * count it only when hasAttachment() is true, and its URI is what a state save keeps.
     */
    private MediaObject uploadObject;
    /**
     * Created in onCreate, so it posts to the main thread's queue, and posted runnables run after
     * the current call returns.
     */
    private Handler mHandler;

    /**
     * Text restored from saved state. It is reset to empty in onCreate and at the start of each
     * restore.
     */
    private String savedReplyMessage;


    private LinearLayout mScheduledDateWrapper;
    private ImageView mNewScheduledMessageButton;
    private ImageButton mScheduledRemovedButton;
    private TextView mScheduledDateTextView;
    private TextView mNewMessageScheduleButton;

    private ImageButton mSaveDraftButton;
    private ImageView mDraftIcon;
    private TextView mDraftCountBadge;

    /**
     * Draft that was loaded or last saved for this contact. It is cleared when the draft count
     * drops to zero, and its ID is what getDraftId returns.
     */
    private Draft mPendingDraft;
    /**
     * Cleared by each text change through the TextWatcher and set true after a draft is loaded or
     * saved, so it stays true only until the next edit.
     */
    private boolean mDraftSaved;


    /**
     * If set to true, then ignore TextWatcher updates
     * while we're populating the views.
     */
    private boolean mPopulatingView = false;


    /**
     * Stores the message as its JSON string in the arguments, and onCreateView parses it back, so
     * the fragment can be rebuilt from its arguments alone.
     */
    public static QuickReplyPopupFragment newInstance(IncomingMessage resultMessage){
        QuickReplyPopupFragment quickReplyPopupFragment = new QuickReplyPopupFragment();
        Bundle args = new Bundle();
        args.putString("msg_json", resultMessage.getJsonString());
        quickReplyPopupFragment.setArguments(args);
        return quickReplyPopupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The analytics session opened here is closed in onDestroy, pairing the two over the
        // fragment's life.
        Analytics.get().startGoogleAnalyticsSession();
        this.contactHelper = ContactHelper.getInstance();
        this.messageHelper = MessageHelper.getInstance();
        this.imageHelper = ImageHelper.getInstance();
        mPicassoHelper = PicassoHelper.getInstance();

        savedReplyMessage = "";
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Analytics.get().stopGoogleAnalyticsSession();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Cleared first so that a restore without saved state leaves no text behind from an
        // earlier restore.
        savedReplyMessage = "";
        if(savedInstanceState != null) {
            // Keys carry the message ID, matching the keys written in onSaveInstanceState, so each
            // message keeps its own entries. This callback runs after onCreateView, which has
            // already set incomingMessage.
            Uri uploadObjectUri = savedInstanceState.getParcelable("uploadObjectUri-" + incomingMessage.getMessageID());
            if(uploadObjectUri != null) {
                try {
                    // The attachment is rebuilt from its URI alone. If that fails, the error is
                    // logged and the reply is left without an attachment.
                    uploadObject = SendMessageAdapter.getAttachmentObject(getActivity(), uploadObjectUri);
                    displayAttachmentSection();
                } catch (Exception e) {
                    Log.e("QuickReplyPopupFragment", "onViewStateRestored - error", e);
                }
            }

            savedReplyMessage = savedInstanceState.getString("replyMessageText-" + incomingMessage.getMessageID(), "");
            // Setting the text fires the TextWatcher, which clears mDraftSaved and recomputes the
            // button states.
            getReplyMessageField().setText(savedReplyMessage);
        }

        // Runs even with no saved state, so the buttons match the empty field on first display.
        updateButtonStates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        resources = MyApp.getInstance().getResources();

        // Premium flag decides below whether the schedule and save-draft buttons are shown at all.
        boolean force = MyApp.getInstance().isPremiumEnabled();

        String messageJson = args.getString("msg_json");
        incomingMessage = messageHelper.getIncomingMessage(messageJson);

        View view = inflater.inflate(R.layout.tablet_quick_reply_fragment, container, false);

        mainLayout = (RelativeLayout) view.findViewById(R.id.popupMessageMainlayout);
        contactBadge = (ImageView) view.findViewById(R.id.contactBadge);
        fromTextView = (TextView) view.findViewById(R.id.fromTextView);
        timestampTextView = (TextView) view.findViewById(R.id.timestampTextView);
        messageTextView = (TextView) view.findViewById(R.id.messageTextView);

        contentReplyMessage = (EditText) view.findViewById(R.id.replyMessageText);
        contentReplyMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit marks the text as differing from the last loaded or saved draft.
                mDraftSaved = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every change so that send and save-draft follow the text. For
                // example, deleting the last character while there is no attachment disables both.
                updateButtonStates();
            }
        });

        sendButton = (ImageView) view.findViewById(R.id.messengerResponseButton);
        // Starts disabled; updateButtonStates enables it once there is text or an attachment.
        Util.setMessageActionButtonAlpha(sendButton, false);
        sendButton.setEnabled(false);
        closeReplyButton = (ImageView) view.findViewById(R.id.closeReplyButton);
        launchMainApp = (ImageView) view.findViewById(R.id.launchMainApp);
        messageImageView = (RelativeLayout) view.findViewById(R.id.messageImageView);
        messageImageProgress = (ProgressBar) view.findViewById(R.id.messageImageProgress);
        messageImagePlaceholder = (ImageView) view.findViewById(R.id.messageImagePlaceholder);

        newAttachmentButton = (ImageView) view.findViewById(R.id.messengerAttach);
        newAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().addData("action", "attach").recordKissMetricsEvent("msg-composer-action");
                Analytics.get().logIntercomEvent("msg-composer-action-attach");
                // Picking the media is left to the host activity.
                mButtonsListener.showAttachmentSelector();
            }
        });

        attachedImageWrapper = (RelativeLayout) view.findViewById(R.id.attachedImageWrapper);
        responseMessageImageView = (ImageView) view.findViewById(R.id.attachedImage);

        mRemoveImageButton = (ImageButton) view.findViewById(R.id.remove_image_button);
        mRemoveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAttachmentSection();
            }
        });


        mNewScheduledMessageButton = (ImageView) view.findViewById(R.id.messengerSchedule);
        mNewScheduledMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pro-feature gate: the picker opens only when the host is an AppFragmentActivity
                // that reports the scheduler as enabled.
                ProFeature scheduler = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.SCHEDULER);
                if(isPremiumFeaturesEnabledForUser(scheduler) == true) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp",
                            "DateTimePickerButton",
                            "Clicked",
                            1);

                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.MINUTE, 5);

                    int minutes = 5;
                    while(now.get(Calendar.MINUTE) % minutes != 0){
                        now.add(Calendar.MINUTE, 1);
                    }

                    Analytics.get().addData("action", "schedule").recordKissMetricsEvent("msg-composer-action");
                    Analytics.get().logIntercomEvent("msg-composer-action-schedule");
                    // Null gives the host no preset date, unlike the scheduled-date wrapper below,
                    // which passes the time shown in the current label.
                    mButtonsListener.displayDateTimePicker(null);
                }
            }
        });

        mNewScheduledMessageButton.setVisibility(force?View.VISIBLE:View.GONE);

        mScheduledDateTextView = (TextView) view.findViewById(R.id.scheduledDate);

        mScheduledDateWrapper = (LinearLayout) view.findViewById(R.id.scheduledWrapper);
        mScheduledDateWrapper.setVisibility(View.GONE);
        mScheduledDateWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProFeature scheduler = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.SCHEDULER);
                if(isPremiumFeaturesEnabledForUser(scheduler) == true) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp",
                            "DateTimePickerButton",
                            "Clicked",
                            1);

                    // The preset is parsed back from the displayed label; if the label does not
                    // parse, no picker is shown.
                    Calendar calendar = EventHelper.getScheduledMessageCalendar(mScheduledDateTextView.getText().toString());
                    if (calendar != null) {
                        mButtonsListener.displayDateTimePicker(calendar.getTime());
                    }
                }
            }
        });

        mScheduledRemovedButton = (ImageButton) view.findViewById(R.id.scheduledRemove);
        mScheduledRemovedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null calendar clears the label and brings back the normal send and schedule
                // buttons.
                setScheduledMessageDate(null);
            }
        });

        mNewMessageScheduleButton = (TextView) view.findViewById(R.id.newMessageScheduleButton);
        mNewMessageScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp",
                        "ScheduleMessageButton",
                        "Clicked",
                        1);

                // A scheduled reply goes through the same sendReply callback as an immediate one;
                // the chosen time can be read from getEventTriggerTimestamp.
                mButtonsListener.sendReply();
            }
        });

        mSaveDraftButton = (ImageButton)view.findViewById(R.id.saveDraftButton);
        mSaveDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProFeature drafts = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.DRAFTS);
                if(isPremiumFeaturesEnabledForUser(drafts) == true) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp",
                            "SaveDraftButton",
                            "Clicked",
                            1);
                    mButtonsListener.saveDraft();
                }
            }
        });
        // Disabled until there is text or an attachment, the same rule the send button follows.
        Util.setMessageActionButtonAlpha(mSaveDraftButton, false);
        mSaveDraftButton.setEnabled(false);
        mSaveDraftButton.setVisibility(force ? View.VISIBLE : View.GONE);

        mDraftCountBadge = (TextView) view.findViewById(R.id.draftCountBadge);
        // Shown only after a positive count arrives through updateDraftCount.
        mDraftCountBadge.setVisibility(View.GONE);
        mDraftIcon = (ImageView) view.findViewById(R.id.draftsIcon);
        mDraftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the conversation's phone number and contact name to the host's draft
                // selector.
                mButtonsListener.showDraftSelector(incomingMessage.getContactPhoneNumber(), incomingMessage.getContactName());
            }
        });

        mTemplateIcon = (ImageView) view.findViewById(R.id.templateIcon);
        mTemplateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonsListener.showTemplateSelector();
            }
        });


        //Icons
        newAttachmentButton.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_attach_file));
        mSaveDraftButton.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_save));
        mDraftIcon.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_drafts));
        mTemplateIcon.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_description));
        mNewScheduledMessageButton.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_access_time));
        mScheduledRemovedButton.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_clear, Color.WHITE, 36));
        launchMainApp.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_exit_to_app, Color.WHITE, 36));
        closeReplyButton.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_close, Color.WHITE, 36));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; any other activity fails to attach
            // with a ClassCastException.
            mButtonsListener = (QuickReplyButtonsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement SmsPopupButtonsListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so draft-count events sent while the fragment is stopped
        // are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are refilled on every resume, which also reattaches the click listeners and reruns
        // the draft-count query.
        populateViews();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the media URI is saved, not the bitmap; the restore path rebuilds the object from
        // it.
        if(uploadObject != null) {
            Uri uploadObjectUri = uploadObject.getMediaObjectUri();
            outState.putParcelable("uploadObjectUri-" + incomingMessage.getMessageID(), uploadObjectUri);
        }
        // Text is saved every time, even when it is empty.
        outState.putString("replyMessageText-" + incomingMessage.getMessageID(), getReplyMessageField().getText().toString());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        // Only views whose tag starts with "new-attachment" get the menu, and
        // displayAttachmentSection sets exactly that tag on the attached image.
        if(v.getTag() != null && ((String) v.getTag()).startsWith("new-attachment")) {
            menu.setHeaderTitle("Action");
            inflater.inflate(R.menu.new_attachment, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Deleting from the context menu does the same as the remove button.
        if (itemId == R.id.attachmentNewDelete) {
            resetAttachmentSection();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Reads the schedule back from the label instead of a stored Calendar. It returns 0 whenever
     * the label does not parse to a calendar.
     */
    public long getEventTriggerTimestamp(){
        Calendar calendar = EventHelper.getScheduledMessageCalendar(mScheduledDateTextView.getText().toString());
        if(calendar == null){
            return 0;
        }else {
            return calendar.getTimeInMillis();
        }
    }

    public void resetAttachmentSection() {
        uploadObject = null;
        // Clearing the image and resetting its layout are posted, while the visibility changes
        // below happen at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                responseMessageImageView.setImageBitmap(null);
                responseMessageImageView.setLayoutParams(rlp);
            }
        });
        attachedImageWrapper.setVisibility(View.GONE);
        newAttachmentButton.setVisibility(View.VISIBLE);
        // Recomputed so that send and save-draft turn off unless text remains.
        updateButtonStates();
    }

    private void populateViews() {
        // Returns early when the fragment is no longer attached, since the views and resources
        // used below depend on it.
        if(!isAdded()){
            return;
        }

        String messageBody = incomingMessage.getMessageBody();
        final String mmsObjectKey = incomingMessage.getMmsObjectKey();
        String contactName = "";
        String fromNumber = incomingMessage.getContentAuthor();
        // The author is looked up only when there is one and the conversation's phone number
        // contains '|'. Otherwise contactName stays empty and no prefix is added.
        if(TextUtils.isEmpty(fromNumber) == false && incomingMessage.getContactPhoneNumber().contains("|")){
            fromNumber = ContactHelper.cleanPhoneNumber(fromNumber);
            // The lookup uses at most the last seven characters: an 11-digit cleaned number keeps
            // its last 7, and a 5-digit one is used whole. When there is no display name, the code
            // falls back to the formatted number.
            String lastSeven = fromNumber.length() > 7 ? fromNumber.substring(fromNumber.length() - 7) : fromNumber;
            Contact contact = ContactHelper.getInstance().getContactFromDB(lastSeven);
            if(contact != null && !TextUtils.isEmpty(contact.getDisplayName())){
                contactName = contact.getDisplayName();
            }else{
                contactName = PhoneNumberUtils.formatNumber(fromNumber);
            }
        }

        if (messageBody != null && messageBody.trim().length() > 0) {
            String finalMessage = messageBody;
            if(TextUtils.isEmpty(contactName) == false){
                // Adds a bold sender prefix; for example, name X and body Hi give "<b>X:</b> Hi".
                finalMessage = "<b>" + contactName + ":</b> " + messageBody;
            }

            messageTextView.setVisibility(View.VISIBLE);
            // Newlines become <br> because Html.fromHtml treats raw newlines as plain whitespace.
            String htmlString = finalMessage.replaceAll("\n", "<br>");
            messageTextView.setText(Html.fromHtml(htmlString));
        } else {
            // A null, empty or whitespace-only body hides the text view, for example in an
            // image-only message.
            messageTextView.setVisibility(View.GONE);
        }

        // If the message contains an image, show the container
        if(mmsObjectKey != null && mmsObjectKey.trim().length() > 0) {
            messageImageView.setVisibility(View.VISIBLE);

            messageImagePlaceholder.setTag("image-" + mmsObjectKey);
            messageImagePlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewImageDialogFragment newFragment = new ViewImageDialogFragment();
                    newFragment.setImageType(ImageHelper.IMAGE_TYPES.MMS);
                    // The viewer gets the message ID as its key, not the MMS object key.
                    newFragment.setImageKey(incomingMessage.getMessageID());
                    newFragment.show(getFragmentManager(), "image_viewer");
                }
            });

            String messageId = incomingMessage.getMessageID();
            mPicassoHelper = PicassoHelper.getInstance();
            String imageUri = mPicassoHelper.getMmsImageUri(messageId);
            // The cache lookup key is the image URI followed by a newline.
            String key = imageUri + "\n";

            Bitmap image = mPicassoHelper.getMmsImageFromCache(key);
            if(image != null) {
                // Cache hit: the image is shown at once and sized from the bitmap's own
                // dimensions.
                setImage(image, image.getWidth(), image.getHeight());
            } else {
                // Cache miss: the spinner stays visible until the load callback hides it on
                // success or on error.
                messageImageProgress.setVisibility(View.VISIBLE);

                PicassoHelper.getInstance().setMmsImageToView(messageId, messageImagePlaceholder, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        messageImageProgress.setVisibility(View.GONE);
                        // On success the drawable is read back as a bitmap, so the view can be
                        // sized to the loaded image.
                        BitmapDrawable iconBitmapDrawable = (BitmapDrawable)messageImagePlaceholder.getDrawable();
                        Bitmap bitmap = iconBitmapDrawable.getBitmap();
                        adjustMmsImageViewSize(bitmap.getWidth(), bitmap.getHeight());
                    }

                    @Override
                    public void onError() {
                        messageImageProgress.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            messageImageView.setVisibility(View.GONE);
        }

        // Click listeners are set here rather than in onCreateView, so each resume replaces them.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonsListener.sendReply();
            }
        });

        closeReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonsListener.closeAllMessages();
            }
        });

        launchMainApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonsListener.goToMainApp(true);
            }
        });

        // The name, the time and the badge all open the main app through the same callback.
        fromTextView.setText(incomingMessage.getContactName());
        fromTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonsListener.goToMainApp(true);
            }
        });

        // With the US locale, a time of 13:05 is shown as "1:05 PM".
        utcSdf = new SimpleDateFormat("h:mm a", Locale.US);
        Date date = incomingMessage.getServerTimeStamp();
        String dateString = utcSdf.format(date);
        timestampTextView.setText(dateString);

        String phoneNumber = incomingMessage.getContactPhoneNumber();
        String phoneNumberClean = incomingMessage.getContactPhoneNumberClean();
        // A cached badge image is used directly. Otherwise it is loaded and cropped to a circle,
        // and the placeholder covers both loading and failure.
        String key = mPicassoHelper.getContactImageCacheKey(phoneNumber, phoneNumberClean);
        Bitmap contactImage = mPicassoHelper.getContactImageFromCache(key);
        if(contactImage != null) {
            contactBadge.setImageBitmap(contactImage);
        } else {
            PicassoHelper.getInstance().getContactImageRequestCreator(phoneNumber, phoneNumberClean)
                    .transform(new CircleTransform())
                    .noFade()
                    .placeholder(R.drawable.mt_placeholder)
                    .error(R.drawable.mt_placeholder)
                    .into(contactBadge);
        }

        contactBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonsListener.goToMainApp(true);
            }
        });

        // Sized after the image is set; resizeLayout calls this too.
        resizeContactBadge();

        // Built once and kept across resumes.
        if(mBitmapCache == null){
            mBitmapCache = new LruCache(BITMAP_CACHE_SIZE);
        }

        // Fetches the contact's draft list on a background thread.
        displayDraftCount(incomingMessage.getContactPhoneNumber());
    }

    /**
     * EventBus delivers this on the main thread. Events for other contacts are ignored, because
     * the phone numbers must match exactly.
     */
    public void onEventMainThread(UpdateDraftCountEvent event) {
        //Check if the phone number matches the current contact
        if (event.getPhoneNumber().equals(incomingMessage.getContactPhoneNumber())) {
            updateDraftCount(event.getPhoneNumber());
        }
    }

    private void updateDraftCount(String phoneNumber) {
        if (!isAdded()) {
            return;
        }
        // A missing cache entry counts as zero drafts.
        Integer draftCount = DraftCache.getInstance().get(phoneNumber);
        updateDraftCount(draftCount == null?0:draftCount);
    }

    private void updateDraftCount(final int count) {
        // Zero drafts drop the pending draft at once, so getDraftId returns an empty string until
        // another draft is loaded or saved.
        if(count == 0) {mPendingDraft = null;}

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(count > 0) {
                    // The badge is capped at two characters: 3 shows "3", and 12 shows "9+".
                    String countStr = (count > 9) ? "9+" : (count + "");

                    mDraftCountBadge.setText(countStr);
                    if (mDraftCountBadge.getVisibility() == View.GONE) {
                        mDraftCountBadge.setVisibility(View.VISIBLE);
                    }

                    if(mDraftIcon.getVisibility() == View.GONE) {mDraftIcon.setVisibility(View.VISIBLE);}
                    Util.setMessageActionButtonAlpha(mDraftIcon, true);
                }else{
                    if (mDraftCountBadge.getVisibility() == View.VISIBLE) {
                        mDraftCountBadge.setVisibility(View.GONE);
                    }

                    // With no drafts, both the icon and its badge are hidden.
                    if(mDraftIcon.getVisibility() == View.VISIBLE) {mDraftIcon.setVisibility(View.GONE);}
                    Util.setMessageActionButtonAlpha(mDraftIcon, false);
                }
            }
        });
    }

    private void setImage(Bitmap image, int imageWidth, int imageHeight) {
        try {
            messageImagePlaceholder.setImageBitmap(image);
            messageImagePlaceholder.setVisibility(View.VISIBLE);
            // A zero or negative size leaves the layout size as it was.
            if (imageWidth > 0 && imageHeight > 0) {
                adjustMmsImageViewSize(imageWidth, imageHeight);
            }
        } catch (OutOfMemoryError e) {
            Log.e("QuickReplyPopupFragment", "setImage: out of memory: ", new Exception(e));
        }
    }

    /**
     * Fits the MMS image inside a square of mms_thumbnail_size while keeping its aspect ratio;
     * smaller images keep their own size. If that dimension is 200 px, an 800x400 image gets a
     * scale of 200/800 = 0.25 and becomes 200x100, while a 150x120 image stays 150x120.
     */
    private void adjustMmsImageViewSize(int width, int height) {
        if(!isAdded()){
            return;
        }

        float layoutDimension = getResources().getDimensionPixelSize(R.dimen.mms_thumbnail_size);
        if (width > layoutDimension || height > layoutDimension) {
            float scale;
            if (width > height) {
                scale = layoutDimension / (float) width;
            } else {
                scale = layoutDimension / (float) height;
            }

            messageImagePlaceholder.getLayoutParams().height = (int) (height * scale);
            messageImagePlaceholder.getLayoutParams().width = (int) (width * scale);
        } else {
            messageImagePlaceholder.getLayoutParams().height = height;
            messageImagePlaceholder.getLayoutParams().width = width;
        }
    }

    /**
     * Landscape and portrait use different dimension resources; any other orientation value falls
     * through to the portrait size.
     */
    private void resizeContactBadge() {
        float resizeDimens;
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resizeDimens = resources.getDimension(R.dimen.contact_landscape_thumbnail_size);
        } else {
            resizeDimens = resources.getDimension(R.dimen.contact_portrait_thumbnail_size);
        }

        // getDimension already gives pixels; that one size is applied as the badge's width and
        // height, so the badge stays square.
        int size = (int) resizeDimens;

        LayoutParams lp = contactBadge.getLayoutParams();
        lp.height = size;
        lp.width = size;
        contactBadge.setLayoutParams(lp);
    }

    /**
     * Applies the given width to the main layout and sizes the badge again for the current
     * orientation.
     */
    public void resizeLayout(int width, int height) {
        resizeContactBadge();

        LayoutParams lp = mainLayout.getLayoutParams();
        lp.width = width;
        mainLayout.setLayoutParams(lp);
    }

    /**
     * The <code>EditText</code> field where the user
     * types the reply.
     */
    public EditText getReplyMessageField() {
        return contentReplyMessage;
    }

    public MediaObject getUploadObject() { return uploadObject; }

    /**
     * Null goes to resetAttachmentSection. A non-null object is recorded in analytics and then
     * shown.
     */
    public void setUploadObject(MediaObject uploadObject) {
        this.uploadObject = uploadObject;
        if(uploadObject != null) {
            Analytics.get().recordKissMetricsEvent("attach-mms-upload").logIntercomEvent("attach-mms-upload");
            displayAttachmentSection();
        }else{
            resetAttachmentSection();
        }

        // Button states follow in both cases.
        updateButtonStates();
    }

    private void displayAttachmentSection() {
        // Needs uploadObject to be set; its callers assign it first.
        Bitmap bitmap = uploadObject.getBitmap();
        // The height is fixed at Util.convertPixelsToDensity(100), and the width follows the
        // image.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.convertPixelsToDensity(100));
        attachedImageWrapper.setVisibility(View.VISIBLE);
        responseMessageImageView.setDrawingCacheEnabled(true);

        responseMessageImageView.setLayoutParams(rlp);

        responseMessageImageView.setImageBitmap(bitmap);
        responseMessageImageView.setTag("new-attachment");
        // The tag and this registration together make a long press open the delete menu handled in
        // onContextItemSelected.
        registerForContextMenu(responseMessageImageView);
        // The attach button is hidden while an attachment is shown, which limits the reply to one
        // attachment at a time.
        newAttachmentButton.setVisibility(View.GONE);
    }

    public void setMessageScheduledDateTime(SelectedDateTime selectedDateTime) {
        // Seconds and milliseconds are not set here, so they keep the current time's values. MONTH
        // uses Calendar's zero-based numbering.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, selectedDateTime.mSelectedYear);
        calendar.set(Calendar.MONTH, selectedDateTime.mSelectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, selectedDateTime.mSelectedDay);
        calendar.set(Calendar.HOUR_OF_DAY, selectedDateTime.mSelectedHourOfDay);
        calendar.set(Calendar.MINUTE, selectedDateTime.mSelectedMinute);

        // An empty error string means the time passed validation.
        final String errorMessage = SendMessageAdapter.validateScheduledMessage(calendar.getTimeInMillis());
        if(TextUtils.isEmpty(errorMessage)) {
            Analytics.get().recordKissMetricsEvent("scheduled-msg-time-selected").logIntercomEvent("pro-scheduled-time-selected");
            setScheduledMessageDate(calendar);
        }else{
            // A rejected time leaves any earlier schedule in place and shows the error through the
            // host.
            mButtonsListener.showMessage(getString(R.string.error), errorMessage);
        }
    }

    private void setScheduledMessageDate(Calendar calendar){
        // Without premium the call does nothing, so even a request to clear the schedule is
        // ignored.
        if(!MyApp.getInstance().isPremiumEnabled()){
            //No schedule for free version
            return;
        }

        String scheduledDateString = "";
        if(calendar != null) {
            scheduledDateString = EventHelper.getFormatedScheduleString(calendar);
        }

        mScheduledDateTextView.setText(scheduledDateString);

        // An empty string, from a null calendar, hides the schedule label and the schedule-send
        // button and shows the normal send and schedule buttons. A set date does the reverse.
        int schedulerVisibility = TextUtils.isEmpty(scheduledDateString) ? View.GONE : View.VISIBLE;
        mScheduledDateWrapper.setVisibility(schedulerVisibility);
        mNewMessageScheduleButton.setVisibility(schedulerVisibility);
        mNewScheduledMessageButton.setVisibility(TextUtils.isEmpty(scheduledDateString) ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(TextUtils.isEmpty(scheduledDateString) ? View.VISIBLE : View.GONE);
    }

    /**
     * Buttons listener for the quick reply panel.
     */
    public interface QuickReplyButtonsListener {
        /**
         * Close all the messages.
         */
        void closeAllMessages();

        /**
         * Sends the text as a reply.
         */
        void sendReply();

        /**
         * Launches the main application.
         */
        void goToMainApp(Boolean finishActivity);

        /**
         * Show the Template Selector
         */
        void showTemplateSelector();

        /**
         * Show the Draft Selector
         */
        void showDraftSelector(String phoneNumber, String contactName);

        /**
         * Shows a titled message; it is used for schedule validation errors and for the
         * save-without-schedule notice.
         */
        void showMessage(String title, String message);

        /**
         * Show the attachment selector
         */
        void showAttachmentSelector();
        /**
         * Asks the host to save the current reply as a draft; the save-draft button calls it after
         * the pro check.
         */
        void saveDraft();

        /**
         * Opens a date-time picker; null means there is no preset date.
         */
        void displayDateTimePicker(Date scheduleDate);
    }

    private void displayDraftCount(final String phoneNumber) {
        // Skipped when the conversation has no phone number.
        if(!TextUtils.isEmpty(phoneNumber)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The returned list is not used here.
                    DraftHelper.getInstance().getDraftList(phoneNumber, 0, 10, true);
                    return null;
                }
            }.execute();
        }
    }

    public void processTemplateResult(Intent data){
        // Delegates to TemplateSelectorActivity, passing it the handler and the reply field to
        // which the chosen template is applied.
        TemplateSelectorActivity.processTemplateResult(getActivity(), data, mHandler, contentReplyMessage);
    }

    /**
     * Returns an empty string, never null, when no draft is pending.
     */
    public String getDraftId() {
        return mPendingDraft != null ? mPendingDraft.getDraftId() : "";
    }

    public Draft getPendingDraft() { return mPendingDraft; }

    private ImageView mTemplateIcon;

    /**
     * A null draft extra clears mPendingDraft and changes nothing else. Any exception is logged,
     * and the button states are refreshed either way.
     */
    public void processDraftResult(Intent data) {
        try{
            Draft draft = data.getParcelableExtra("result_draft");
            mPendingDraft = draft;
            if(draft != null) {
                // Stops the TextWatcher's update during setText below from posting a save-draft
                // state change while the draft loads; the final updateButtonStates recomputes it.
                mPopulatingView = true;

                // The draft body is appended after a space to any existing text, so "ok" plus the
                // body "see you" gives "ok see you", and an empty field gives a leading space.
                StringBuilder message = new StringBuilder(contentReplyMessage.getText()).append(" ").append(mPendingDraft.getBody());
                contentReplyMessage.setText(message);
                contentReplyMessage.setSelection(contentReplyMessage.length());
                // Set after setText, because the TextWatcher clears it on that change.
                mDraftSaved = true;

                String mmsObjectKey = mPendingDraft.getMmsObjectKey();
                if (!TextUtils.isEmpty(mmsObjectKey)) {
                    // A fresh MediaObject is built from the draft's blob ID and cached thumbnail,
                    // replacing any attachment that was already there.
                    uploadObject = new MediaObject();
                    uploadObject.setBlobId(mmsObjectKey);

                    String draftId = mPendingDraft.getDraftId();
                    Bitmap attachmentImage = ImageHelper.getInstance().getCachedSmallMMSImage(draftId);
                    uploadObject.setBitmap(attachmentImage);

                    displayAttachmentSection();
                }

                mPopulatingView = false;
            }
        }catch (Exception e) {
            Log.e("QuickReplyPopupFragment", "processDraftResult - error", e);
        }

        updateButtonStates();
    }

    /**
     * Runs after the host reports a successful save. It marks the text as saved, refreshes the
     * badge count and disables save-draft until the next edit.
     */
    public void processSaveDraftSuccess(Draft draft, final boolean newDraft){
        mDraftSaved = true;
        mPendingDraft = draft;
        //Update draft count
        updateDraftCount(incomingMessage.getContactPhoneNumber());

        enableSaveDraftButton(false);

        // When a scheduled date is showing, the saveDraftWithoutSchedule message is shown in place
        // of the toast.
        Calendar calendar = EventHelper.getScheduledMessageCalendar(mScheduledDateTextView.getText().toString());
        if (calendar != null) {
            mButtonsListener.showMessage(getString(R.string.saveDraftWithoutScheduleTitle), getString(R.string.saveDraftWithoutScheduleMessage));
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // newDraft picks draft_saved; otherwise draft_updated is shown.
                    Toast.makeText(getActivity(), newDraft?R.string.draft_saved:R.string.draft_updated, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns false when the host is not an AppFragmentActivity, including when the fragment is
     * detached and getActivity() returns null.
     */
    private boolean isPremiumFeaturesEnabledForUser(ProFeature proFeature){
        if(getActivity() instanceof AppFragmentActivity){
            return ((AppFragmentActivity) getActivity()).isPremiumFeaturesEnabledForUser(proFeature);
        }

        return false;
    }

    private LruCache mBitmapCache;


    //Activate or disable the send and save draft button
    private void updateButtonStates(){
        // The send state changes at once, while the save-draft state is posted through
        // enableSaveDraftButton.
        updateSendButtonState();
        updateDraftButtonState();
    }

    private void updateSendButtonState() {
        // emptyMessage is true when the field has text. Send is disabled only when there is no
        // text and no attachment whose hasAttachment() is true.
        boolean emptyMessage = !TextUtils.isEmpty(contentReplyMessage.getText().toString());

        if(!emptyMessage && ( uploadObject == null ||  !uploadObject.hasAttachment())){
            Util.setMessageActionButtonAlpha(sendButton, false);
            sendButton.setEnabled(false);
        }else{
            Util.setMessageActionButtonAlpha(sendButton, true);
            sendButton.setEnabled(true);
        }
    }

    /**
     * Same rule as the send button: text, or an attachment whose hasAttachment() is true, enables
     * saving.
     */
    private void updateDraftButtonState() {
        boolean enabledButton = false;
        if(!TextUtils.isEmpty(contentReplyMessage.getText().toString())){
            enabledButton = true;
        }else{
            if(uploadObject != null && uploadObject.hasAttachment()){
                enabledButton = true;
            }
        }


        enableSaveDraftButton(enabledButton);
    }

    /**
     * Skipped while detached and while a draft is being loaded into the views. The change is
     * posted, so it takes effect after the current event.
     */
    private void enableSaveDraftButton(final boolean enable){
        if (!isAdded()) return;

        if(!mPopulatingView && mSaveDraftButton != null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Util.setMessageActionButtonAlpha(mSaveDraftButton, enable);
                    mSaveDraftButton.setEnabled(enable);
                }
            });
        }
    }
}

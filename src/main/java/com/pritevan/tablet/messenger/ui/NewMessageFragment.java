package com.pritevan.tablet.messenger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.db.ContactSQLiteOpenHelper;
import com.pritevan.tablet.contacts.db.ContactTableColumns;
import com.pritevan.tablet.contacts.events.ContactGroupsRetrievedEvent;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;
import com.pritevan.tablet.contacts.model.CurrentlyViewedContact;
import com.pritevan.tablet.contacts.tasks.GetContactGroupsAsyncTask;
import com.pritevan.tablet.contacts.ui.ContactAutoCompleteAdapter;
import com.pritevan.tablet.contacts.ui.ContactListSelectorActivity;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.ui.DraftListPopupActivity;
import com.pritevan.tablet.ex.chips.RecipientEditTextView;
import com.pritevan.tablet.ex.chips.RecipientEntry;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.helpers.MediaHelper;
import com.pritevan.tablet.messenger.adapters.SendMessageAdapter;
import com.pritevan.tablet.messenger.data.SelectedDateTime;
import com.pritevan.tablet.messenger.helpers.DateTimePickerHelper;
import com.pritevan.tablet.messenger.helpers.DateTimePickerListener;
import com.pritevan.tablet.scheduler.helpers.EventHelper;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.ui.TemplateSelectorActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The Fragment for the New Message Screen
 *
 */
public class NewMessageFragment extends AppFragment implements SendMessageAdapter.SendMessageButtonListener, DateTimePickerListener {

    /**
     * Log tag for every Log call in this fragment.
     */
    public static final String TAG = "NewMessageFragment";

    /**
     * Argument key for a Parcelable ContactGroup; onActivityCreated reads it to prefill the
     * recipients when no recognised intent action applies.
     */
    public static final String EXTRA_CONTACTGROUP = "extra_contactgroup";

    private ContactSQLiteOpenHelper mContactsSQLHelper;
    private AppFragmentActivity mAppActivity;
    private SendMessageAdapter mSendMessageAdapter;

    private RecipientEditTextView mComposeNewContacts;
    private EditText mComposeNewMessage;
    private ImageView mComposeNewSendButton;
    private ImageView mNewAttachmentButton;
    private ImageButton mCloseReplyButton;
    private ImageView mNewScheduledMessageButton;
    private TextView mScheduledDateTextView;
    private LinearLayout mScheduledDateWrapper;
    private ImageButton mScheduledRemovedButton;
    private TextView mNewMessageScheduleButton;
    private Spinner mSendAs;
    private LinearLayout mSendAsWrapper;
    private ImageView mSendAsHelp;
    /**
     * Raw list of RecipientEntry items that backs the autocomplete. onCreateView fills it
     * synchronously with contact rows, and onEventMainThread appends group entries to it later.
     */
    private List mFullContactList;
    private ImageButton mSaveDraftButton;
    private TextView mDraftCountBadge;
    private ImageView mDraftIcon;
    private ImageView mTemplateIcon;
    private ImageView mAttachedImage;
    private RelativeLayout mAttachedImageWrapper;
    private ImageButton mRemoveImageButton;
    private ImageView mContactGroupIcon;
    /**
     * The draft being edited. It is set from the launching intent, from the draft picker result or
     * from a successful save, and getDraftId and getPendingDraft expose it to the adapter.
     */
    private Draft mPendingDraft;

    /**
     * Set to true before the spinner selection is changed by code, so that the next onItemSelected
     * call clears the flag instead of enabling the save-draft button.
     */
    private boolean mPopulatingSendAs;
    private boolean mFromForward;
    private boolean mFromShare;
    /**
     * True while code is filling the fields. enableSaveDraftButton ignores calls while it is set,
     * the text watchers skip enabling the draft button, and displayAttachment copies its value
     * into mDraftSaved.
     */
    private boolean mPopulatingView;
    /**
     * When true, hasAddedData returns false, so closing the screen skips the confirmation dialog.
     * Any text change in the message or the recipients clears it.
     */
    private boolean mDraftSaved;
    /**
     * Recipient limit for this instance, set in onCreate to 10, or 25 for a premium user; the
     * recipient listeners compare the token count against it.
     */
    private int MAX_RECIPIENTS;
    /**
     * Created in onCreate on the main thread; results from other threads are posted through it so
     * the view work runs there.
     */
    private Handler mHandler;
    private ContactGroup mContactGroup;
    /**
     * Kept so that the learn-pro link inside the dialog can dismiss the dialog it belongs to.
     */
    private AlertDialog mMaxRecipientsDialog = null;
    /**
     * Set only by the save-as-draft choice in the close dialog; processSaveDraftSuccess calls it
     * so the screen closes once the save completes.
     */
    private ThreadListFragment.OnDraftSaveCompleteListener mDraftSaveCompleteListener;

    /**
     * Themed inflater from onCreateView, reused for the autocomplete adapters and the
     * max-recipients dialog.
     */
    private LayoutInflater mInflater;
    /**
     * The current attachment, or null when there is none. The adapter reads it through
     * getAttachmentObject, and the button-state checks treat a non-null value as content.
     */
    private MediaObject mUploadObject;

    /**
     * Host check: dialogs, loading indicators, network checks and premium checks all go through
     * mAppActivity, so any other activity type is rejected at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Check to be sure container activity implements callback
        if (!(activity instanceof AppFragmentActivity)) {
            throw new ClassCastException(activity.toString() + " must implement AppFragmentActivity");
        }
        mAppActivity = (AppFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the per-screen helpers; the recipient limit is fixed here once and is not
        // recomputed if the user's status changes later.
        super.onCreate(savedInstanceState);

        mFromShare = false;

        // Starts an analytics session and records the page view; onDestroy stops the session.
        Analytics.get().startGoogleAnalyticsSession().trackGoogleAnalyticsPageView("ComposeNew");

        mContactsSQLHelper = new ContactSQLiteOpenHelper(getActivity());
        // The adapter is shared through getInstance, so onResume must point its context and
        // listener back at this fragment.
        mSendMessageAdapter = SendMessageAdapter.getInstance();
        mHandler = new Handler();

        // The default limit of 10 stays in place when no user info is available; only a premium
        // user raises it to 25.
        MAX_RECIPIENTS = 10;

        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if (userInfo != null && userInfo.isPremiumUser()) {
            MAX_RECIPIENTS = 25;
        }
    }

    /**
     * Builds the view tree and wires the listeners that don't depend on resume. Buttons for
     * pro-only features are hidden up front, and the send and save buttons start disabled.
     */
    @Override
    public View onCreateView(LayoutInflater container, ViewGroup viewgroup, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        boolean isPro = MyApp.getInstance().isPremiumEnabled();

        // Clones the inflater with the new-message theme so that every view this fragment
        // inflates, including autocomplete rows, uses that theme.
        mInflater = container.cloneInContext(new ContextThemeWrapper(getActivity(),
                ThemeUtils.getTheme(ThemeUtils.Screen.NEW_MESSAGE)));
        View rootView = mInflater.inflate(R.layout.new_message, viewgroup, false);

        // Reads the contacts table synchronously on this thread and also starts the asynchronous
        // group fetch, whose result extends this same list.
        mFullContactList = getContactList();

        mPopulatingSendAs = false;

        // Position 0 of send_as_array means group sending; isGroupMessageSelected depends on that
        // order.
        SendAsSpinnerAdapter spinnerAdapter = new SendAsSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.send_as_array));

        mSendAs = (Spinner) rootView.findViewById(R.id.sendAs);
        mSendAs.setAdapter(spinnerAdapter);
        mSendAsWrapper = (LinearLayout) rootView.findViewById(R.id.sendAsWrapper);
        mSendAsHelp = (ImageView) rootView.findViewById(R.id.sendAsHelp);

        mSendAsHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendAsHelpMessage();
            }
        });

        mContactGroupIcon = (ImageView) rootView.findViewById(R.id.contactGroupIcon);
        // Opens the contact-list picker only when the CONTACT_LIST feature is allowed; request
        // code 5 routes the result to processGetContactsResult.
        mContactGroupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProFeatureList.Features contactListFeature = ProFeatureList.Features.CONTACT_LIST;
                ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(contactListFeature);

                if (isPremiumFeaturesEnabledForUser(proFeature)) {
                    Intent contactListIntent = new Intent(getActivity(), ContactListSelectorActivity.class);
                    startActivityForResult(contactListIntent, 5);
                }
            }
        });

        mComposeNewContacts = (RecipientEditTextView) rootView.findViewById(R.id.newMessageContacts);
        mComposeNewContacts.setOnFocusListShrinkRecipients(false);
        // The Rfc822 tokenizer must match getPhoneNumberList, which splits the field text with the
        // same tokenizer to count recipients.
        mComposeNewContacts.setTokenizer(new Rfc822Tokenizer());
        mComposeNewContacts.setAdapter(new ContactAutoCompleteAdapter(mInflater, mFullContactList));

        mComposeNewMessage = (EditText) rootView.findViewById(R.id.newMessage);
        mComposeNewSendButton = (ImageView) rootView.findViewById(R.id.messengerResponseButton);
        // The send button stays dim and disabled until updateSendButtonState finds a recipient,
        // text or an attachment.
        Util.setMessageActionButtonAlpha(mComposeNewSendButton, false);
        mComposeNewSendButton.setEnabled(false);

        mNewAttachmentButton = (ImageView) rootView.findViewById(R.id.messengerAttach);
        mCloseReplyButton = (ImageButton) rootView.findViewById(R.id.closeReplyButton);
        mNewScheduledMessageButton = (ImageView) rootView.findViewById(R.id.messengerSchedule);
        mScheduledDateTextView = (TextView) rootView.findViewById(R.id.scheduledDate);
        mScheduledDateWrapper = (LinearLayout) rootView.findViewById(R.id.scheduledWrapper);
        // The scheduled-date row stays hidden until setScheduledMessageDate receives a non-null
        // calendar.
        mScheduledDateWrapper.setVisibility(View.GONE);
        mScheduledRemovedButton = (ImageButton) rootView.findViewById(R.id.scheduledRemove);
        mNewMessageScheduleButton = (TextView) rootView.findViewById(R.id.newMessageScheduleButton);
        // With no schedule set, the clock button is the entry point to the date picker;
        // setScheduledMessageDate swaps it out once a date is chosen.
        mNewScheduledMessageButton.setVisibility(isPro ? View.VISIBLE : View.GONE);

        mSaveDraftButton = (ImageButton) rootView.findViewById(R.id.saveDraftButton);
        Util.setMessageActionButtonAlpha(mSaveDraftButton, false);
        // Save draft starts disabled; only updateDraftButtonState, the listeners or the draft
        // prefill enable it.
        mSaveDraftButton.setEnabled(false);
        mSaveDraftButton.setVisibility(isPro ? View.VISIBLE : View.GONE);

        mDraftCountBadge = (TextView) rootView.findViewById(R.id.draftCountBadge);
        mDraftCountBadge.setVisibility(View.GONE);
        mDraftIcon = (ImageView) rootView.findViewById(R.id.draftsIcon);
        // Opens the draft list for the contact currently being viewed, without a feature gate;
        // request code 3 routes the result to processDraftResult.
        mDraftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent draftActionIntent = new Intent(MyApp.getInstance(), DraftListPopupActivity.class);
                draftActionIntent.putExtra("phone_number", CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber());
                draftActionIntent.putExtra("display_name", CurrentlyViewedContact.getCurrentlyViewedContact().getDisplayName());
                startActivityForResult(draftActionIntent, 3);
            }
        });

        mTemplateIcon = (ImageView) rootView.findViewById(R.id.templateIcon);
        // Template selection needs the TEMPLATE feature; request code 4 hands the result to
        // TemplateSelectorActivity.processTemplateResult, which writes into the message field.
        mTemplateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProFeatureList.Features templates = ProFeatureList.Features.TEMPLATE;
                ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(templates);

                if (isPremiumFeaturesEnabledForUser(proFeature)) {
                    Intent templateIntent = new Intent(MyApp.getInstance(), TemplateSelectorActivity.class);
                    startActivityForResult(templateIntent, 4);
                }
            }
        });

        mAttachedImageWrapper = (RelativeLayout) rootView.findViewById(R.id.attachedImageWrapper);
        mAttachedImage = (ImageView) rootView.findViewById(R.id.attachedImage);
        mRemoveImageButton = (ImageButton) rootView.findViewById(R.id.remove_image_button);

        // Tints every action icon the same general way; only the remove-schedule icon uses a fixed
        // white color at size 36.
        mNewAttachmentButton.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_attach_file));
        mSaveDraftButton.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_save));
        mDraftIcon.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_drafts));
        mTemplateIcon.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_description));
        mContactGroupIcon.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_group_add));
        mSendAsHelp.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_help));
        mNewScheduledMessageButton.setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_access_time));
        mScheduledRemovedButton.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_clear, IconHelper.COLOR_WHITE, 36));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Chooses one source for prefilling: a shared text intent, a forward intent, a draft
        // intent, or failing those a contact group argument. Every path except the draft path then
        // appends the signature.
        super.onActivityCreated(savedInstanceState);

        // Determine if the fragment was opened from the share menu;
        // if so, prepopulate the message with the shared text
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        mFromShare = false;
        // A SEND intent fills the message only when its type is exactly text/plain; other types
        // leave the field empty but still get the signature.
        if (action != null && action.equals("android.intent.action.SEND") && type != null) {
            if ("text/plain".equals(type)) {
                // When the share did not come with the app's own flag, the viaMigtyText string
                // resource is appended after the shared text.
                boolean fromPriteVan = intent.getBooleanExtra("com.pritevan.tablet.ui.FROM_PRITEVAN", false);
                mFromShare = true;
                String sharedText = intent.getStringExtra("android.intent.extra.TEXT");

                if (sharedText != null) {
                    if (!fromPriteVan) {
                        sharedText += getString(R.string.viaMigtyText);
                    }

                    mComposeNewMessage.setText(sharedText);
                    mComposeNewMessage.setTextColor(Color.BLACK);
                }
            }
        } else if (action != null && action.equals("com.pritevan.tablet.ui.COMPOSE_NEW_FORWARD")) {
            // mFromForward is passed to the success broadcast as ResultFromForward.
            mFromForward = true;
            String forwardedObject = intent.getExtras().getString(
                    "com.pritevan.tablet.ui.FORWARDED_OBJECT");
            try {
                MediaHelper mediaHelper = MediaHelper.getInstance();

                // The forwarded extra is JSON that MediaHelper turns into a MediaObject. A parse
                // failure is only logged and leaves the screen without an attachment.
                JSONObject jObj = new JSONObject(forwardedObject);
                JSONHelper jParser = new JSONHelper(jObj);
                MediaObject tempMediaObject = mediaHelper.createMediaObjectFromJSONObject(jParser);
                // mUploadObject is assigned before the 500 by 500 image load, so if the load
                // throws, the object stays attached but no preview is shown.
                mUploadObject = tempMediaObject;
                int desiredWidth = 500;
                int desiredHeight = 500;

                tempMediaObject.setBitmap(mediaHelper.getMediaImage(tempMediaObject.getId(), desiredWidth, desiredHeight));
                displayAttachment(mUploadObject.getBitmap());
            } catch (Exception e) {
                Log.e(TAG, "error", e);
            }
        } else if (action != null && (action.equals("com.pritevan.tablet.ui.EDIT_DRAFT") || action.equals("com.pritevan.tablet.ui.COMPOSE_NEW_FROM_DRAFT"))) {
            // Both draft actions read the Draft from the DRAFT extra. A null draft leaves the
            // screen empty but still skips the signature.
            Parcelable parcelableExtra = intent.getParcelableExtra("DRAFT");
            mPendingDraft = (Draft) parcelableExtra;

            if (mPendingDraft != null) {
                try {
                    // Setting this flag before setText stops the message watcher from enabling
                    // save-draft. The watcher still clears mDraftSaved, which is why it is set
                    // again at the end of this block.
                    mPopulatingView = true;
                    mComposeNewMessage.setText(mPendingDraft.getBody());
                    mComposeNewMessage.setTextColor(Color.BLACK);
                    mComposeNewMessage.requestFocus();
                    mComposeNewMessage.setSelection(mComposeNewMessage.length());
                    // Enables both buttons directly, because enableSaveDraftButton ignores calls
                    // while mPopulatingView is true.
                    Util.setMessageActionButtonAlpha(mComposeNewSendButton, true);
                    mComposeNewSendButton.setEnabled(true);
                    Util.setMessageActionButtonAlpha(mSaveDraftButton, true);
                    mSaveDraftButton.setEnabled(true);

                    if (!TextUtils.isEmpty(mPendingDraft.getContactPhoneNumber())) {
                        // The draft's content type is passed along so that a multi-number draft
                        // restores the matching send-as choice.
                        addContactsToContactsView(mPendingDraft.getContactPhoneNumber(), mPendingDraft.getType());
                    }

                    if (!TextUtils.isEmpty(mPendingDraft.getMmsObjectKey())) {
                        mUploadObject = new MediaObject();
                        mUploadObject.setBlobId(mPendingDraft.getMmsObjectKey());

                        // The attachment preview loads in the background; the callback checks
                        // isAdded because the fragment may be gone by the time it runs.
                        GetImageTask task = new GetImageTask(mPendingDraft, new GetImageTask.OnGetImageTaskCompleteCallback() {
                            @Override
                            public void onComplete(Bitmap bitmap) {
                                if (mUploadObject != null) {
                                    mUploadObject.setBitmap(bitmap);
                                }

                                if (isAdded()) {
                                    // Wrapping displayAttachment in the populating flag makes it
                                    // leave mDraftSaved true, so a draft that was only reopened
                                    // does not prompt on close.
                                    mPopulatingView = true;
                                    displayAttachment(bitmap);
                                    mPopulatingView = false;
                                }
                            }
                        });

                        task.execute(new Void[0]);
                    }

                    // Marks the just-loaded draft as saved after all the setText calls have
                    // cleared the flag, so closing straight away skips the confirmation.
                    mDraftSaved = true;
                    mPopulatingView = false;
                } catch (Exception e) {
                    Log.e(TAG, "error", e);
                }
            }

            // Drafts carry their own body, so no signature is appended
            return;
        } else if (getArguments() != null && getArguments().containsKey(EXTRA_CONTACTGROUP)) {
            // The group's numbers are joined with a trailing pipe, so even a single-member group
            // produces a string containing a pipe and shows the send-as row.
            mContactGroup = getArguments().getParcelable(EXTRA_CONTACTGROUP);

            if (mContactGroup != null) {
                List<ContactGroupItem> contactGroupList = mContactGroup.getContactGroupList();

                if (contactGroupList.size() > 0) {
                    StringBuilder phoneNumbers = new StringBuilder();
                    for (ContactGroupItem item : contactGroupList) {
                        // Example: members 5551 and 5552 give "5551|5552|". String.split drops the
                        // trailing empty piece, so PopulateRecipientsAsyncTask still creates
                        // exactly two chips.
                        phoneNumbers.append(item.getPhoneNumber()).append("|");
                    }

                    String phoneNumbersStr = phoneNumbers.toString();
                    if (!TextUtils.isEmpty(phoneNumbersStr)) {
                        addContactsToContactsView(phoneNumbersStr, 0);
                    }
                } else {
                    // A group with no members shows an error naming the group, and no recipients
                    // are added.
                    mAppActivity.showMessage(getString(R.string.error), getString(R.string.contact_list_no_contacts, mContactGroup.getName()));
                }
            }
        }

        // The signature is appended after any prefilled text, and the buttons are updated to
        // match.
        retrieveSignature();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lets onEventMainThread receive the group list; it is removed in onStop, so
        // events posted while the fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        // Listeners are attached on every resume, and the shared adapter is pointed back at this
        // fragment so its sends and saves call back here.
        super.onResume();

        initializeListeners();
        mSendMessageAdapter.setContext(getActivity());
        mSendMessageAdapter.setSendMessageButtonListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Appends the signature template body to the end of whatever the field already holds; nothing
     * happens if no template exists or its body is empty.
     */
    private void retrieveSignature() {
        Template signatureTemplate = MyApp.getInstance().getSignatureTemplate();
        if (signatureTemplate != null && !TextUtils.isEmpty(signatureTemplate.getBody())) {
            mComposeNewMessage.append(signatureTemplate.getBody());
            updateButtonStates();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with null data is ignored whatever its result code. Codes 2 to 5 match the
        // pickers this fragment starts: image, draft, template and contact list.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 2:
                    processNewAttachmentResult(data);
                    break;
                case 3:
                    processDraftResult(resultCode, getActivity(), data);
                    break;
                case 4:
                    TemplateSelectorActivity.processTemplateResult(getActivity(), data, mHandler, mComposeNewMessage);
                    break;
                case 5:
                    processGetContactsResult(data);
                    break;
            }
        }
    }

    private void processGetContactsResult(Intent data) {
        // Joins the chosen items with pipes and then drops the last pipe. Example: one item 5551
        // becomes "5551|" and then "5551", which has no pipe, so the send-as row stays hidden. Two
        // items become "5551|5552".
        ArrayList<ContactGroupItem> resultContactGroupItems = data.getParcelableArrayListExtra("result_contactgroupitems");

        if (resultContactGroupItems != null && resultContactGroupItems.size() > 0) {
            StringBuilder phoneNumbers = new StringBuilder();

            for (ContactGroupItem item : resultContactGroupItems) {
                phoneNumbers.append(item.getPhoneNumber()).append("|");
            }

            //Remove last |
            String phoneNumbersStr = phoneNumbers.substring(0, phoneNumbers.length() - 1);
            addContactsToContactsView(phoneNumbersStr, 0);
        }
    }

    /**
     * Starts the chip lookup and sets the send-as row before the chips arrive. A pipe in the
     * string means several numbers; the row is then shown and preselected from the draft type.
     */
    private void addContactsToContactsView(String contactPhoneNumber, int type) {
        PopulateRecipientsAsyncTask task = new PopulateRecipientsAsyncTask(getActivity(), mComposeNewContacts, contactPhoneNumber);

        if (contactPhoneNumber.contains("|")) {
            // Set even when the type matches neither branch; the spinner listener clears it on the
            // next selection callback.
            mPopulatingSendAs = true;
            mSendAsWrapper.setVisibility(View.VISIBLE);

            // A group MMS type selects position 0 (group) and the SMS variant selects position 1.
            // Other types, including the 0 passed by the contact pickers, keep the current
            // selection.
            if (type == Draft.CONTENT_TYPE_MMS_MULITPLE_GROUP_MMS) {
                mSendAs.setSelection(0);
            } else if (type == Draft.CONTENT_TYPE_SMS_MULTIPLE_GROUP_MMS) {
                mSendAs.setSelection(1);
            }
        } else {
            mSendAsWrapper.setVisibility(View.GONE);
        }

        task.execute();
    }

    /**
     * Null checks let this method run safely on every resume. It wires the schedule, close,
     * send-as, recipient, message, attachment and draft controls.
     */
    private void initializeListeners() {
        if (mScheduledDateWrapper != null) {
            // Tapping the shown date parses it back into a Calendar and reopens the picker at that
            // time; if the text cannot be parsed, the tap does nothing.
            mScheduledDateWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProFeatureList.Features features = ProFeatureList.Features.SCHEDULER;
                    ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(features);

                    if (isPremiumFeaturesEnabledForUser(proFeature)) {
                        String todaysDate = mScheduledDateTextView.getText().toString();
                        Calendar calendar = EventHelper.getScheduledMessageCalendar(todaysDate);

                        if (calendar != null) {
                            displayDateTimePicker(calendar.getTime());
                        }
                    }
                }
            });
        }

        if (mNewScheduledMessageButton != null) {
            // Starts scheduling with no preset date, after the SCHEDULER feature check and the
            // analytics events.
            mNewScheduledMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProFeatureList.Features features = ProFeatureList.Features.SCHEDULER;
                    ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(features);

                    if (isPremiumFeaturesEnabledForUser(proFeature)) {
                        Analytics.get()
                                .addData("action", "schedule")
                                .recordKissMetricsEvent("msg-composer-action");

                        Analytics.get().logIntercomEvent("msg-composer-action-schedule");

                        displayDateTimePicker(null);
                    }
                }


            });
        }

        if (mCloseReplyButton != null) {
            mCloseReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCloseCheck();
                }
            });
        }

        if (mSendAs != null) {
            mSendAs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // A selection made by the user enables save-draft; the first callback after a
                    // selection made by code only clears the flag.
                    if (!mPopulatingSendAs) {
                        enableSaveDraftButton(true);
                    } else {
                        mPopulatingSendAs = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    //Do nothing
                }

            });
        }

        if (mComposeNewContacts != null) {
            mComposeNewContacts.setTextWatcherListener(new RecipientEditTextView.TextWatcherListener() {
                @Override
                public void beforeTextChangedComplete() {
                    // Do nothing
                }

                @Override
                public void afterTextChangedComplete() {
                    // Recipient edits enable save-draft unless the chips are being added by code.
                    if (!mPopulatingView) {
                        enableSaveDraftButton(true);
                    }
                }

                @Override
                public void onTextChangedComplete() {
                    // Any recipient change marks the work as unsaved, shows the send-as row only
                    // for two or more tokens, and warns when the token count goes past the limit.
                    mDraftSaved = false;

                    ArrayList phoneNumberList = getPhoneNumberList();
                    int phoneNumberCount = phoneNumberList.size();
                    if (phoneNumberCount > 1) {
                        if (mSendAsWrapper.getVisibility() != View.VISIBLE) {
                            mSendAsWrapper.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mSendAsWrapper.getVisibility() != View.GONE) {
                            mSendAsWrapper.setVisibility(View.GONE);
                        }
                    }

                    // Example: with a limit of 10, adding an 11th recipient gives a count of 11,
                    // and the modal appears again on each later change while the count stays above
                    // 10.
                    if (phoneNumberCount > MAX_RECIPIENTS) {
                        showMaxRecipientsModal();
                    }

                    updateButtonStates();
                }
            });

            mComposeNewContacts.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                boolean focusedAlready = false;

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On any focus change, a recipient count above the limit shows a plain error
                    // naming the limit; otherwise only the focusedAlready field is updated.
                    int recipientCount = getPhoneNumberList().size();

                    if (recipientCount > MAX_RECIPIENTS) {
                        String message = String.format("%s %d %s", "You can not send a message to more than", MAX_RECIPIENTS, "recipients.");
                        mAppActivity.showMessage("Error", message);
                    } else {
                        String recipientValue = mComposeNewContacts.getText().toString();

                        if (hasFocus) {
                            if (focusedAlready && !recipientValue.equalsIgnoreCase("To")) {
                                //Do nothing
                            } else {
                                focusedAlready = true;
                            }
                        }
                    }
                }
            });
        }

        if (mComposeNewSendButton != null) {
            mComposeNewSendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.get()
                            .trackGoogleAnalyticsEvent("TabletApp", "ComposeNewSendButton", "Clicked", 1);
                    String currentNewMessageOrientation = MyApp.getInstance().getCurrentDeviceOrientation();
                    Analytics.get()
                            .addData("compose-new-send-orientation", currentNewMessageOrientation)
                            .recordKissMetricsEvent("tablet-compose-new-send-button-clicked");

                    // After the analytics events, sending goes through the same path as the
                    // scheduled send button.
                    sendMessages();
                }
            });
        }

        if (mComposeNewMessage != null) {
            mComposeNewMessage.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every message edit clears mDraftSaved, including edits made while
                    // populating, so code that fills the field must set the flag again afterwards.
                    mDraftSaved = false;

                    if (!mPopulatingView) {
                        enableSaveDraftButton(true);
                    }

                    updateButtonStates();
                }
            });
        }

        if (mNewAttachmentButton != null) {
            mNewAttachmentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.get()
                            .addData("action", "attach")
                            .recordKissMetricsEvent("msg-composer-action");

                    Analytics.get().logIntercomEvent("msg-composer-action-attach");

                    // Opens a chooser for any openable image; request code 2 routes the pick to
                    // processNewAttachmentResult.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Select a picture"), 2);
                }
            });
        }

        if (mScheduledRemovedButton != null) {
            mScheduledRemovedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove scheduled date
                    setScheduledMessageDate(null);
                }
            });
        }

        if (mNewMessageScheduleButton != null) {
            // This button is visible only while a date is set; sendMessages is shared, and the
            // adapter reads the time through getEventTriggerTimestamp.
            mNewMessageScheduleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.get()
                            .trackGoogleAnalyticsEvent("TabletApp", "ComposeNewScheduleButton", "Clicked", 1);
                    sendMessages();
                }
            });
        }

        if (mSaveDraftButton != null) {
            mSaveDraftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    ProFeatureList.Features drafts = ProFeatureList.Features.DRAFTS;
                    ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(drafts);

                    // Saving a draft needs the DRAFTS feature; saveDraft shows a loading dialog
                    // that processSaveDraftSuccess or processSaveDraftFailure dismisses.
                    if (isPremiumFeaturesEnabledForUser(proFeature)) {
                        Analytics.get()
                                .trackGoogleAnalyticsEvent("TabletApp", "SaveDraftButton", "Clicked", 1);

                        saveDraft();
                    }
                }
            });
        }

        if (mRemoveImageButton != null) {
            mRemoveImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the preview first, then drops the attachment so the button checks no
                    // longer count it.
                    displayAttachment(null);
                    mUploadObject = null;
                    updateButtonStates();
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only views tagged with a new-attachment prefix get the attachment menu; its delete item
        // is handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getTag() != null) {
            String tag = (String) v.getTag();

            if (tag.startsWith("new-attachment")) {
                menu.setHeaderTitle("Action");
                inflater.inflate(R.menu.new_attachment, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.attachmentNewDelete:
                // Deleting clears the attachment object and shows the attach button again, then
                // refreshes both buttons.
                resetAttachmentSection();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public ArrayList getPhoneNumberList() {
        // Tokenizes the trimmed recipient text and returns each token's address. Empty text gives
        // an empty list, and this count is what every limit and group check uses.
        String recipientsList = mComposeNewContacts.getText().toString().trim();

        ArrayList resultList = new ArrayList();

        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(recipientsList);

        for (Rfc822Token singleToken : tokens) {
            String nameOrNumber = singleToken.getAddress();

            resultList.add(nameOrNumber);
        }

        return resultList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the fragment also stops analytics and finishes the host activity, so the
        // screen never outlives this fragment.
        Analytics.get().stopGoogleAnalyticsSession();
        getActivity().finish();
    }

    @Override
    public String getMessage() {
        return mComposeNewMessage.getText().toString();
    }

    @Override
    public MediaObject getAttachmentObject() {
        return mUploadObject;
    }

    @Override
    public void processSendMessageSuccess(SendMessageAdapter.SendMessageSuccess sendMessageSuccess, long draftId) {
        // A send result that arrives after the fragment has detached is dropped.
        if (getActivity() == null) {
            return;
        }

        ArrayList<String> resultPhoneNumbers = sendMessageSuccess.mPhoneNumberList;
        ArrayList<String> resultMessageId = sendMessageSuccess.mMessageIdList;
        ArrayList eventIdList = sendMessageSuccess.mEventIdList;
        String resultMessage = sendMessageSuccess.mMessage;
        String resultPhoneNumberClean = sendMessageSuccess.mPhoneNumberClean;

        ArrayList<String> sendToPhoneNumberList = new ArrayList<String>();

        // For group sending, the numbers are joined into a single pipe-separated key. Example:
        // ["5551","5552"] becomes ["5551|5552"], so the message list treats them as one thread.
        if (isGroupMessageSelected()) {
            StringBuffer groupMessageNumberKey = new StringBuffer();
            for (String phoneNumber : resultPhoneNumbers) {
                if (groupMessageNumberKey.length() > 0) {
                    groupMessageNumberKey.append("|");
                }

                groupMessageNumberKey.append(phoneNumber);
            }

            sendToPhoneNumberList.add(groupMessageNumberKey.toString());
            resultPhoneNumbers = sendToPhoneNumberList;
        }

        Intent sendMessageSuccessIntent = new Intent("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST");

        sendMessageSuccessIntent.putStringArrayListExtra("ResultPhoneNumbers", resultPhoneNumbers);
        sendMessageSuccessIntent.putStringArrayListExtra("ResultMessageId", resultMessageId);
        sendMessageSuccessIntent.putExtra("ResultMessage", resultMessage);
        sendMessageSuccessIntent.putExtra("ResultFromForward", mFromForward);
        sendMessageSuccessIntent.putExtra("ResultPhoneNumberClean", resultPhoneNumberClean);
        sendMessageSuccessIntent.putExtra("ResultEventIdList", eventIdList);
        // Thread display is requested only when the send produced no event ids; a non-empty list
        // carries those ids in ResultEventIdList.
        boolean displayThread = eventIdList == null
                || eventIdList.size() == 0;
        sendMessageSuccessIntent.putExtra("ResultDisplayThread", displayThread);

        // The update goes out through the app's broadcast manager, and this screen then finishes.
        MyApp.getBroadcastManager().sendBroadcast(sendMessageSuccessIntent);

        getActivity().finish();
    }

    @Override
    public void processSendMessageFailure(String errorMessage, Long draftId) {
        //Check activity lifecycle
        if (mAppActivity == null) {
            return;
        }

        mAppActivity.dismissLoadingDialog();

        // The loading dialog is always dismissed, but an empty error text shows no message.
        if (!TextUtils.isEmpty(errorMessage)) {
            mAppActivity.showMessage(getString(R.string.error), errorMessage);
        }
    }

    /**
     * Shows the loading dialog, then on a background thread picks the cloud save with or without
     * the attachment, depending on whether the attachment has a bitmap. The outcome comes back
     * through processSaveDraftSuccess or processSaveDraftFailure.
     */
    private void saveDraft() {
        mAppActivity.showLoadingDialog();
        AsyncTask<Void, Void, Void> saveDraftTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Bitmap attachmentBitmap = (mUploadObject != null) ? mUploadObject.getBitmap() : null;

                if (attachmentBitmap != null) {
                    mSendMessageAdapter.saveDraftWithAttachmentToCloud();
                } else {
                    mSendMessageAdapter.saveDraftToCloud();
                }

                return null;
            }
        };

        saveDraftTask.execute(new Void[0]);
    }

    @Override
    protected boolean isPremiumFeaturesEnabledForUser(ProFeatureList.ProFeature feature) {
        // When detached, every premium check fails, so gated actions do nothing.
        if (mAppActivity == null) {
            return false;
        }
        return mAppActivity.isPremiumFeaturesEnabledForUser(feature);
    }

    /**
     * Checks the network, validates, then shows a sending dialog. The attachment bitmap is read on
     * a background thread, and the send call is chosen on the main thread once the read completes.
     */
    private void sendMessages() {
        if (!mAppActivity.isNetworkConnected()) {
            mAppActivity.showMessage(getString(R.string.error), getString(R.string.no_device_network));
            return;
        }

        String validateMsg = "";

        // An attachment that reports hasAttachment skips the adapter's validation entirely; every
        // other case runs validate.
        if (mUploadObject != null && (mUploadObject == null || mUploadObject.hasAttachment())) {
            //Valid
        } else {
            validateMsg = mSendMessageAdapter.validate();
        }

        // Validation passes when it returns null or only whitespace; any other text is shown as an
        // error and nothing is sent.
        if (validateMsg != null && validateMsg.trim().length() != 0) {
            mAppActivity.showMessage("Error", validateMsg);
        } else {

            mAppActivity.showLoadingDialog(getString(R.string.sending_message));

            AsyncTask<Void, Void, Bitmap> sendImageIdTask = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return (mUploadObject != null) ? mUploadObject.getBitmap() : null;
                }

                @Override
                protected void onPostExecute(Bitmap sendAttachmentBitmap) {
                    if (sendAttachmentBitmap != null) {
                        // -1L is passed as the draft id for both send paths; the adapter gets the
                        // real draft through getPendingDraft.
                        mSendMessageAdapter.sendAttachmentToPhone(-1L);
                    } else {
                        mSendMessageAdapter.sendTextToPhone(-1L);
                    }
                }
            };

            sendImageIdTask.execute(new Void[0]);
        }
    }

    /**
     * Reads every row of the contacts table sorted by name, builds a recipient entry for each, and
     * then starts the group fetch. A failure is logged and the rows read so far are returned.
     */
    private List getContactList() {
        SQLiteDatabase db = mContactsSQLHelper.getReadableDatabase();
        List contactRecipientList = new ArrayList();

        Cursor cursor = null;
        try {
            String[] dbProperties = {ContactTableColumns.CONTACTID.toString(),
                    ContactTableColumns.PHONENUMBER.toString(),
                    ContactTableColumns.PHONENUMBERCLEAN.toString(),
                    ContactTableColumns.CONTACTNAME.toString(),
                    ContactTableColumns.PHOTOURL.toString(),
                    ContactTableColumns.PHONENUMTYPE.toString()};

            String orderBy = ContactTableColumns.CONTACTNAME.toString()
                    + " ASC";

            cursor = db.query("contacts",
                    dbProperties, null, null, null,
                    null, orderBy);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The column indexes follow the order of dbProperties: 0 id, 1 number, 2 clean
                    // number, 3 name, 4 photo, 5 type.
                    String contactPhoneNumber = cursor.getString(1);
                    String type = cursor.getString(5);

                    Contact contact = new Contact();
                    contact.setContactId(cursor.getString(0));
                    contact.setContactPhoneNumber(contactPhoneNumber);
                    contact.setContactPhoneNumberClean(cursor.getString(2));
                    contact.setDisplayName(cursor.getString(3));
                    contact.setPhotoBase64String(cursor.getString(4));
                    contact.setType(type);

                    RecipientEntry recipientEntry = RecipientEntry.constructEntryFromContact(contact);
                    contactRecipientList.add(recipientEntry);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getContactList - error", e);
        } finally {
            // The cursor and the database are closed in finally whether or not the query failed.
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        getContactGroupList();

        return contactRecipientList;
    }

    private void getContactGroupList() {
        // Runs in the background; the result comes back as a ContactGroupsRetrievedEvent, which
        // onEventMainThread handles.
        GetContactGroupsAsyncTask task = new GetContactGroupsAsyncTask(getActivity(), 0);
        task.execute();
    }

    public void onEventMainThread(ContactGroupsRetrievedEvent contactGroupsRetrievedEvent) {
        // On success, adds an entry for each group that has at least one member and rebuilds the
        // autocomplete adapter over the extended list; an error string is only logged.
        if (TextUtils.isEmpty(contactGroupsRetrievedEvent.getErrorString())) {
            List<ContactGroup> contactGroupList = contactGroupsRetrievedEvent.getContactGroupList();

            if (contactGroupList != null && contactGroupList.size() > 0) {
                List<RecipientEntry> recipientGroupEntries = new ArrayList<RecipientEntry>();
                for (ContactGroup group : contactGroupList) {
                    if (group.getContactGroupList() != null && group.getContactGroupList().size() > 0) {
                        RecipientEntry groupEntry = RecipientEntry.constructEntryFromContactGroup(group);
                        recipientGroupEntries.add(groupEntry);
                    }
                }

                mFullContactList.addAll(recipientGroupEntries);
                mComposeNewContacts.setAdapter(new ContactAutoCompleteAdapter(mInflater, mFullContactList));
            }
        } else {
            Log.w(TAG, "onEventMainThread - error retrieving contact group: " + contactGroupsRetrievedEvent.getErrorString());
        }
    }

    /**
     * Adds the picked draft's body after the current text with a space between them. Example: an
     * empty field becomes a space followed by the body, and because the field was empty, the text
     * still counts as saved.
     */
    private void processDraftResult(int resultCode, Context context, Intent data) {
        try {
            Parcelable parcelableDraft = data.getParcelableExtra("result_draft");
            mPendingDraft = (Draft) parcelableDraft;

            if (parcelableDraft != null) {
                mPopulatingView = true;

                // Records whether the existing text was saved or empty before setText clears
                // mDraftSaved through the watcher, so the flag can be restored afterwards.
                boolean textWasSaved = mDraftSaved || TextUtils.isEmpty(mComposeNewMessage.getText());
                StringBuilder stringBuilder = new StringBuilder(mComposeNewMessage.getText());
                stringBuilder.append(" ").append(mPendingDraft.getBody());

                mComposeNewMessage.setText(stringBuilder);
                mComposeNewMessage.setSelection(mComposeNewMessage.length());
                mDraftSaved = textWasSaved;

                String attachmentKey = mPendingDraft.getMmsObjectKey();

                // A draft with an attachment key becomes the attachment, but its preview appears
                // only if a small image for that draft id is already cached.
                if (!TextUtils.isEmpty(attachmentKey)) {
                    MediaObject tempUploadObject = new MediaObject();
                    mUploadObject = tempUploadObject;

                    mUploadObject.setBlobId(attachmentKey);

                    //Try and get image from cache
                    String draftId = mPendingDraft.getDraftId();

                    ImageHelper imageHelper = ImageHelper.getInstance();
                    Bitmap avatar = imageHelper.getCachedSmallMMSImage(draftId);

                    if (avatar != null) {
                        displayAttachment(avatar);
                    }
                }

                // Set again because displayAttachment overwrites mDraftSaved with mPopulatingView,
                // which is still true at this point.
                mDraftSaved = textWasSaved;
                mPopulatingView = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "processDraftResult - error", e);
        }
    }

    /**
     * Shows the attach button again and drops the attachment object, then refreshes the send and
     * draft buttons.
     */
    private void resetAttachmentSection() {
        mNewAttachmentButton.setVisibility(View.VISIBLE);
        mUploadObject = null;

        updateButtonStates();
    }

    private void processNewAttachmentResult(Intent data) {
        try {
            // On a FileSizeException the method returns and leaves mUploadObject as it was. The
            // other two failures show a message and fall through to the null check below.
            mUploadObject = mSendMessageAdapter.getAttachmentObject(data);
        } catch (SendMessageAdapter.FileSizeException e) {
            mAppActivity.showMessage(getResources().getString(R.string.attachment_error), e.getMessage());
            return;
        } catch (SendMessageAdapter.AttachmentException e) {
            Log.e(TAG, "Error processing attachment result", e);
            mAppActivity.showMessage(getResources().getString(R.string.attachment_error), e.getMessage());
        } catch (OutOfMemoryError e) {
            mAppActivity.showMessage(getString(R.string.attachmentErrorMessageTitle),
                    getString(R.string.getAttachmentError));
        }

        // Continues only when an attachment object exists. After an AttachmentException or an
        // OutOfMemoryError, that is any attachment that was already set.
        if (mUploadObject == null) {
            return;
        }

        Analytics.get()
                .recordKissMetricsEvent("attach-mms-upload")
                .logIntercomEvent("attach-mms-upload");

        Bitmap avatar = mUploadObject.getBitmap();
        displayAttachment(avatar);

        updateButtonStates();
    }

    /**
     * A non-null bitmap shows the preview and a null hides it. Either way mDraftSaved becomes
     * mPopulatingView, so an image added by the user marks the work unsaved while one set by code
     * counts as saved.
     */
    private void displayAttachment(Bitmap avatar) {
        if (avatar != null) {
            try {
                mAttachedImageWrapper.setVisibility(View.VISIBLE);
                mAttachedImage.setVisibility(View.VISIBLE);
                mAttachedImage.setImageBitmap(avatar);
            } catch (Exception e) {
                Log.e(TAG, "Error processing attachment result", e);
            } catch (OutOfMemoryError oom) {
                // An out-of-memory error while setting the bitmap is only logged, and the preview
                // may stay visible without an image.
                Log.e(TAG, "displayAttachment - out of memory error");
            }
        } else {
            mAttachedImageWrapper.setVisibility(View.GONE);
            mAttachedImage.setVisibility(View.GONE);
            mAttachedImage.setImageBitmap(null);
        }

        mDraftSaved = mPopulatingView;
    }

    private void closeNewMessage() {
        getActivity().finish();
    }

    private void confirmDisplayClose(boolean hasAttachment) {
        // The dialog is only built while the host activity is alive and not finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            // We're not around anymore. Never mind.
            return;
        }

        String navigateAwayMessage = (hasAttachment) ? getString(R.string.confirmNavigateAwayFromPictureMessage)
                : getString(R.string.confirmNavigateAwayFromTextMessage);

        //Build modal to confirm
        AlertDialog.Builder modalBuilder = new AlertDialog.Builder(getActivity());
        modalBuilder.setMessage(navigateAwayMessage);
        // The yes button is registered as negative and closes without saving; the no button is
        // neutral and only dismisses the dialog.
        modalBuilder.setNegativeButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closeNewMessage();
            }
        });

        modalBuilder.setNeutralButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        boolean isPro = MyApp.getInstance().isPremiumEnabled();

        // Only premium builds offer save-as-draft. It sets the completion listener before saving,
        // so processSaveDraftSuccess closes the screen once the draft is stored.
        if (isPro) {
            modalBuilder.setPositiveButton(getString(R.string.saveAsDraft), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ProFeatureList.Features features = ProFeatureList.Features.DRAFTS;
                    ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(features);

                    if (isPremiumFeaturesEnabledForUser(proFeature)) {
                        mDraftSaveCompleteListener = new ThreadListFragment.OnDraftSaveCompleteListener() {
                            @Override
                            public void onDraftSaveCompleted() {
                                closeNewMessage();
                            }
                        };

                        saveDraft();
                    }
                }
            });
        }

        // Create alert dialog
        AlertDialog modal = modalBuilder.create();
        modal.show();
    }

    private void updateSendButtonState() {
        // Enables sending whenever there is any content at all; the detailed checks happen in
        // sendMessages.
        if (hasSomeDataForSending()) {
            Util.setMessageActionButtonAlpha(mComposeNewSendButton, true);
            mComposeNewSendButton.setEnabled(true);
        } else {
            Util.setMessageActionButtonAlpha(mComposeNewSendButton, false);
            mComposeNewSendButton.setEnabled(false);
        }
    }

    /**
     * True when there is an attachment, at least one recipient token, or non-empty text, so
     * recipients alone are enough to enable the send button.
     */
    private boolean hasSomeDataForSending() {
        String message = getMessage();
        boolean messageEmpty = TextUtils.isEmpty(message);

        int phoneNumberCount = getPhoneNumberList().size();

        return (mUploadObject != null || phoneNumberCount > 0 || !messageEmpty);
    }

    /**
     * Asks before closing only when hasAddedData finds unsaved recipients or text; the dialog
     * wording depends on whether the attachment has a bitmap.
     */
    private void doCloseCheck() {
        if (hasAddedData()) {
            boolean hasAttachment = (mUploadObject != null && mUploadObject.getBitmap() != null);
            confirmDisplayClose(hasAttachment);
        } else {
            closeNewMessage();
        }
    }

    /**
     * An attachment alone does not count. Example: an image with no recipients and no text closes
     * without asking, and saved text does not prompt.
     */
    private boolean hasAddedData() {
        String message = getMessage();
        boolean messageEmpty = TextUtils.isEmpty(message);
        int recipientCount = getPhoneNumberList().size();

        return (recipientCount > 0 || !messageEmpty) && !mDraftSaved;

    }

    @Override
    public boolean isGroupMessageSelected() {
        // Spinner position 0 is group sending
        int selectedAPIOptionValue = 1;

        int numberOfContacts = getPhoneNumberList().size();

        if (numberOfContacts > 1) {
            selectedAPIOptionValue = mSendAs.getSelectedItemPosition();
        }

        return (selectedAPIOptionValue == 0);
    }

    @Override
    public long getEventTriggerTimestamp() {
        // The scheduled time is parsed back from the shown text; when no date is shown or the text
        // cannot be parsed, it returns 0.
        String selectedDateString = mScheduledDateTextView.getText().toString();
        Calendar calendar = EventHelper.getScheduledMessageCalendar(selectedDateString);

        long timestamp = 0L;

        if (calendar != null) {
            timestamp = calendar.getTimeInMillis();
        }

        return timestamp;
    }

    /**
     * An empty text hides the date row and the schedule-send button and shows the clock and normal
     * send buttons; a date reverses all four.
     */
    private void setScheduledMessageDate(Calendar calendar) {
        String scheduledDateText = "";
        if (calendar != null) {
            scheduledDateText = EventHelper.getFormatedScheduleString(calendar);
        }

        mScheduledDateTextView.setText(scheduledDateText);
        mScheduledDateWrapper.setVisibility((TextUtils.isEmpty(scheduledDateText)) ? View.GONE : View.VISIBLE);
        mNewMessageScheduleButton.setVisibility((TextUtils.isEmpty(scheduledDateText)) ? View.GONE : View.VISIBLE);
        mNewScheduledMessageButton.setVisibility((TextUtils.isEmpty(scheduledDateText)) ? View.VISIBLE : View.GONE);
        mComposeNewSendButton.setVisibility((TextUtils.isEmpty(scheduledDateText)) ? View.VISIBLE : View.GONE);
    }

    private void setMessageScheduledDateTime(SelectedDateTime selectedDateTime) {
        // Starts from the current time, so seconds and milliseconds keep their current values
        // while year, month, day, hour and minute come from the picker.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, selectedDateTime.mSelectedYear);
        calendar.set(Calendar.MONTH, selectedDateTime.mSelectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, selectedDateTime.mSelectedDay);

        calendar.set(Calendar.HOUR_OF_DAY, selectedDateTime.mSelectedHourOfDay);
        calendar.set(Calendar.MINUTE, selectedDateTime.mSelectedMinute);

        // An empty error from validateScheduledMessage accepts the time; any other text is shown
        // and the earlier schedule stays unchanged.
        String errorMessage = SendMessageAdapter.validateScheduledMessage(calendar.getTimeInMillis());

        if (TextUtils.isEmpty(errorMessage)) {
            Analytics.get()
                    .recordKissMetricsEvent("scheduled-msg-time-selected")
                    .logIntercomEvent("pro-scheduled-time-selected");

            setScheduledMessageDate(calendar);
        } else {
            mAppActivity.showMessage(getString(R.string.error), errorMessage);
        }
    }

    @Override
    public void setSelectedDateTime(final SelectedDateTime selectedDateTime) {
        // The picker result is posted to the main-thread handler before any view is touched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setMessageScheduledDateTime(selectedDateTime);
            }
        });
    }

    private void displayDateTimePicker(Date selectedDate) {
        DateTimePickerHelper.displayDateTimePicker(getActivity(), this, selectedDate);
    }

    @Override
    public String getDraftId() {
        // Returns an empty string, never null, when no draft is pending.
        String draftId = "";

        if (mPendingDraft != null) {
            draftId = mPendingDraft.getDraftId();
        }

        return draftId;
    }

    @Override
    public Draft getPendingDraft() {
        return mPendingDraft;
    }

    @Override
    public void processSaveDraftSuccess(Draft pendingDraft, final boolean newDraft) {
        // The draft and the saved flag are stored even if the fragment has detached; only the view
        // work below depends on isAdded.
        mDraftSaved = true;
        mPendingDraft = pendingDraft;

        if (isAdded()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Disables save-draft until the next edit, then runs any close-after-save
                    // listener before choosing the feedback.
                    enableSaveDraftButton(false);

                    //Dismiss loading dialog
                    mAppActivity.dismissLoadingDialog();

                    if (mDraftSaveCompleteListener != null) {
                        mDraftSaveCompleteListener.onDraftSaveCompleted();
                    }

                    // When a schedule date is shown, a dialog using the saveDraftWithoutSchedule
                    // strings replaces the toast; otherwise the toast says the draft was saved or
                    // updated, depending on newDraft.
                    Calendar calendar = EventHelper.getScheduledMessageCalendar(mScheduledDateTextView.getText().toString());

                    if (calendar != null) {
                        mAppActivity.showMessage(getString(R.string.saveDraftWithoutScheduleTitle),
                                getString(R.string.saveDraftWithoutScheduleMessage));
                    } else {
                        int toastMessageId = (newDraft) ? R.string.draft_saved : R.string.draft_updated;
                        Toast.makeText(getActivity(), toastMessageId, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void processSaveDraftFailure(String errorMessage) {
        // Reuses the send-failure handling: it dismisses the loading dialog and shows any
        // non-empty error, with -1 as the draft id.
        processSendMessageFailure(errorMessage, new Long(-1));
    }

    private void updateButtonStates() {
        updateSendButtonState();
        updateDraftButtonState();
    }

    /**
     * Save-draft is allowed only with message text or an attachment whose hasAttachment is true;
     * recipients alone leave it disabled.
     */
    private void updateDraftButtonState() {
        boolean enabled = false;
        if (!TextUtils.isEmpty(mComposeNewMessage.getText().toString())) {
            enabled = true;
        } else if (mUploadObject != null && mUploadObject.hasAttachment()) {
            enabled = true;
        }

        enableSaveDraftButton(enabled);
    }

    private void enableSaveDraftButton(final boolean enabled) {
        // Calls made while detached or while populating are ignored. The change is posted to the
        // button's own queue, so it always runs on the UI thread.
        if (isAdded() && !mPopulatingView) {
            if (mSaveDraftButton != null) {
                mSaveDraftButton.post(new Runnable() {
                    @Override
                    public void run() {
                        Util.setMessageActionButtonAlpha(mSaveDraftButton, enabled);
                        mSaveDraftButton.setEnabled(enabled);
                    }
                });
            }
        }
    }

    /**
     * Premium users get a plain OK message. Everyone else gets a custom view whose link opens
     * GoProActivity and dismisses this dialog through the stored reference.
     */
    private void showMaxRecipientsModal() {
        boolean isPro = false;
        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if (userInfo != null) {
            isPro = userInfo.isPremiumUser();
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        if (isPro) {
            alertBuilder.setMessage(R.string.new_message_pro_max_contacts_message);
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        } else {
            View contents = mInflater.inflate(R.layout.new_message_max_contacts_non_pro, null);
            TextView learnProButton = (TextView) contents.findViewById(R.id.learnProButton);

            learnProButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent getProIntent = new Intent(getActivity(), GoProActivity.class);
                    getProIntent.putExtra("extra_from_feature", "max-recipients-link-new-message");
                    getActivity().startActivity(getProIntent);

                    if (mMaxRecipientsDialog != null) {
                        mMaxRecipientsDialog.dismiss();
                    }
                }
            });

            alertBuilder.setView(contents);
        }

        alertBuilder.setCancelable(true);

        mMaxRecipientsDialog = alertBuilder.create();
        mMaxRecipientsDialog.show();
    }

    private void showSendAsHelpMessage() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

        // The help text resource contains HTML, so it is converted with Html.fromHtml before
        // display.
        alertBuilder.setMessage(Html.fromHtml(getString(R.string.send_as_help_message)));
        alertBuilder.setPositiveButton(android.R.string.ok, null);

        AlertDialog messageDialog = alertBuilder.create();
        messageDialog.show();
    }

    /**
     * Inflates a fresh TextView for each row instead of reusing convertView. Resource id 0 is
     * passed to the superclass because both view methods are overridden and never use it.
     */
    public class SendAsSpinnerAdapter extends ArrayAdapter {
        private LayoutInflater mLayoutInflater = null;
        private String[] mOptions = null;

        public SendAsSpinnerAdapter(Context context, String[] options) {
            super(context, 0, options);
            mLayoutInflater = LayoutInflater.from(context);
            mOptions = options;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) mLayoutInflater.inflate(R.layout.send_as_spinner_dropdown_item,
                    null);

            view.setText(mOptions[position]);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) mLayoutInflater.inflate(R.layout.send_as_spinner_selected_item,
                    null);

            view.setText(mOptions[position]);
            return view;
        }

    }

    /**
     * Populate the recipients once we've loaded any expensive data we need.
     */
    private class PopulateRecipientsAsyncTask extends AsyncTask<Void, Void, List<RecipientEntry>> {
        private Context context;
        private RecipientEditTextView composeNewContacts;
        private String contactPhoneNumber;

        public PopulateRecipientsAsyncTask(Context context, RecipientEditTextView composeNewContacts, String contactPhoneNumber) {
            super();

            this.context = context;
            this.composeNewContacts = composeNewContacts;
            this.contactPhoneNumber = contactPhoneNumber;
        }

        @Override
        protected List<RecipientEntry> doInBackground(Void... params) {
            List<RecipientEntry> recipientEntries = new ArrayList<RecipientEntry>();

            // Each number is cleaned and mapped to a lookup key before the database read. Split
            // drops a trailing empty piece, so "5551|" yields one entry.
            if (contactPhoneNumber.contains("|")) {
                String[] singlePhoneNumbers = contactPhoneNumber.split("\\|");

                for (String singlePhoneNumber : singlePhoneNumbers) {
                    String cleanPhoneNumber = ContactHelper.cleanPhoneNumber(singlePhoneNumber);

                    String contactId = ContactHelper.getContactLookupKey(cleanPhoneNumber);

                    ContactHelper contactHelper = ContactHelper.getInstance();
                    Contact contact = contactHelper.getContactFromDB(contactId);

                    // A number with no stored clean value becomes a contact whose name and number
                    // are the raw input and whose clean number is the lookup key. Example: an
                    // unknown 5551 shows as a chip named 5551.
                    if (TextUtils.isEmpty(contact.getContactPhoneNumberClean())) {
                        contact.setContactPhoneNumber(singlePhoneNumber);
                        contact.setContactPhoneNumberClean(contactId);
                        contact.setDisplayName(singlePhoneNumber);
                    }

                    RecipientEntry recipientEntry = RecipientEntry.constructEntryFromContact(contact);
                    recipientEntries.add(recipientEntry);
                }
            } else {
                String cleanPhoneNumber = ContactHelper.cleanPhoneNumber(contactPhoneNumber);
                String contactId = ContactHelper.getContactLookupKey(cleanPhoneNumber);

                ContactHelper contactHelper = ContactHelper.getInstance();
                Contact contact = contactHelper.getContactFromDB(contactId);

                if (TextUtils.isEmpty(contact.getContactPhoneNumberClean())) {
                    contact.setContactPhoneNumber(contactPhoneNumber);
                    contact.setContactPhoneNumberClean(contactId);
                    contact.setDisplayName(contactPhoneNumber);
                }

                RecipientEntry recipientEntry = RecipientEntry.constructEntryFromContact(contact);
                recipientEntries.add(recipientEntry);
            }

            return recipientEntries;
        }

        @Override
        protected void onPostExecute(List<RecipientEntry> recipientEntries) {
            // Chips are appended only while attached, and the populating flag keeps these appends
            // from enabling save-draft; entries that give a null chip are skipped.
            if (isAdded()) {
                mPopulatingView = true;
                for (RecipientEntry entry : recipientEntries) {
                    entry.getDestination().length();
                    CharSequence chip = composeNewContacts.createChip(entry, false);

                    if (chip != null) {
                        composeNewContacts.append(chip);
                    }
                }
                mPopulatingView = false;
            }
        }
    }

    /**
     * Static, so the task holds no reference to the fragment; it loads the draft's small MMS image
     * by draft id and passes the result, which may be null, to the callback on the main thread.
     */
    public static class GetImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final Draft mPendingDraft;
        private final OnGetImageTaskCompleteCallback callback;

        public GetImageTask(Draft draft, OnGetImageTaskCompleteCallback callback) {
            this.mPendingDraft = draft;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            ImageHelper imageHelper = ImageHelper.getInstance();
            Bitmap avatar = imageHelper.getSmallMMSImage(mPendingDraft.getDraftId());

            return avatar;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            callback.onComplete(bitmap);
        }

        /**
         * Receives the loaded bitmap on the main thread, or null when none was found.
         */
        public static interface OnGetImageTaskCompleteCallback {
            void onComplete(Bitmap bitmap);
        }
    }
}

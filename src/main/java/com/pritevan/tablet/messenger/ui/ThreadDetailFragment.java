package com.pritevan.tablet.messenger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.common.util.CircleTransform;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.events.ContactUpdatedEvent;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.CurrentlyViewedContact;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.DraftDeletedEvent;
import com.pritevan.tablet.drafts.events.DraftUpdatedEvent;
import com.pritevan.tablet.drafts.events.UpdateDraftCountEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;
import com.pritevan.tablet.drafts.ui.DraftListPopupActivity;
import com.pritevan.tablet.media.data.MediaInfo;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.helpers.MediaHelper;
import com.pritevan.tablet.messenger.adapters.SendMessageAdapter;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.data.SelectedDateTime;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.messenger.data.ThreadDetailState;
import com.pritevan.tablet.messenger.events.GetMessagesEvent;
import com.pritevan.tablet.messenger.helpers.DateTimePickerHelper;
import com.pritevan.tablet.messenger.helpers.DateTimePickerListener;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.pritevan.tablet.scheduler.events.ScheduledEventCancelledEvent;
import com.pritevan.tablet.scheduler.helpers.EventHelper;
import com.pritevan.tablet.scheduler.tasks.CancelScheduledEventAsyncTask;
import com.pritevan.tablet.templates.ui.TemplateSelectorActivity;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the send adapter's callback interface, so SendMessageAdapter pulls the recipient,
 * text, attachment, draft and trigger time from this pane and reports send and draft-save results
 * back to it; it also implements the date-time picker callback that delivers a chosen schedule
 * time.
 */
public class ThreadDetailFragment extends AppFragment implements SendMessageAdapter.SendMessageButtonListener, DateTimePickerListener {
    public static final String TAG = "ThreadDetailFragment";

    /**
     * Argument key for a Parcelable Contact. onCreateView reads it to decide whether the draft
     * badge starts visible, and onActivityCreated opens that contact's thread when there is no
     * saved instance state.
     */
    public static final String EXTRA_CONTACT = "extra_contact";

    private MessageHelper mMessageHelper;

    private TextView gMessengerTitleView;
    private ImageView gMessengerImageView;
    private ThreadDetailListView gMessageListView;
    private EditText gResponseMessageField;
    private ImageView gNewAttachmentButton;
    private ImageView gDialFromPhoneButton;
    private ImageView gSendButton;
    private ImageView gDeleteAllButton;

    private ImageView mRefreshThreadButton;
    private ImageView mNewScheduledMessageButton;
    private LinearLayout mScheduledDateWrapper;
    private TextView mScheduledDateTextView;
    private ImageButton mScheduledRemovedButton;
    private TextView mNewMessageScheduleButton;

    /**
     * Page size for the first load and for refreshes. displayMessages asks the server for one row
     * more than the page size, so a first load requests 16 rows and the extra row only signals
     * that older messages remain.
     */
    public static int MAX_DISPLAY = 15;

    private SendMessageAdapter mSendMessageAdapter;
    /**
     * Set by each successful fetch when the server returned more rows than the page asked for;
     * passed into each new list adapter, checked by showLoadMoreButton, and kept across recreation
     * through ThreadDetailState.
     */
    private boolean mHasMore;

    private ProgressBar mThreadDetailProgressBar;

    private RelativeLayout mAttachedImageWrapper;
    private ImageView mAttachedImage;
    private ImageButton mRemoveImageButton;
    /**
     * Attachment for the next send or draft. It is set by the image picker result, a draft's blob
     * key, a failed send's pending object or restored state, and cleared by the remove button and
     * resetAttachmentSection. While it holds an attachment, an empty text field can still enable
     * send and save-draft.
     */
    private MediaObject mUploadObject;

    private ImageButton mSaveDraftButton;
    private TextView mDraftCountBadge;
    private ImageView mDraftIcon;

    private ImageView mTemplateIcon;

    /**
     * The one page fetch that may be in flight; displayMessages and setViewedContact cancel it
     * before starting another, and the isCancelled check in onPostExecute then drops its result so
     * an older contact's rows do not overwrite the new one.
     */
    private GetMessagesAsyncTask mGetMessagesAsyncTask;
    /**
     * Created in onCreate on the main thread, so runnables posted from send, draft, picker and
     * contact callbacks do their view work on the main thread.
     */
    private Handler mHandler;

    /**
     * Returned by getCurrentFirstVisiblePosition whenever the list is not scrolled to its last
     * row. It is private and is not reassigned in this class, so that position stays 0.
     */
    private int mTriggerPosition = 0;

    /**
     * True while code fills the composer itself, such as when switching contact or inserting a
     * draft; enableSaveDraftButton ignores calls while it is set, so those fills do not toggle the
     * save-draft button.
     */
    private boolean mPopulatingView = false;

    /**
     * True once the composer content matches a saved draft. The text watcher clears it on every
     * edit, and isResponseFieldActive reports a saved composer as inactive.
     */
    private boolean mDraftSaved;
    /**
     * Draft the composer was loaded from or last saved to; handed to SendMessageAdapter before a
     * send and returned through getDraftId and getPendingDraft. It is cleared when the field is
     * emptied, on a contact switch, after a successful send, and when the draft count drops to
     * zero.
     */
    private Draft mPendingDraft;

    /**
     * Optional callback from the thread list, set through saveDraft(listener) and called after a
     * successful draft save; setViewedContact(String) clears it so a later save for another
     * contact does not call it.
     */
    private ThreadListFragment.OnDraftSaveCompleteListener mDraftSaveCompleteListener;
    /**
     * Contact shown before the last switch; GetMessagesAsyncTask puts it back as the current
     * contact when the new contact's fetch fails, together with mPreviousMessageList.
     */
    private Contact mPreviousContact;
    /**
     * Copy of the rows that were showing before displayContactMessages emptied the list; rendered
     * again when the next fetch fails so the pane does not stay blank.
     */
    private List mPreviousMessageList;

    /**
     * Largest number of '|'-separated numbers allowed in a group send: 10 by default and 25 for
     * premium users. It is set in onCreate, so a change in premium status applies only to a
     * fragment created afterwards.
     */
    private int MAX_RECIPIENTS;

    /**
     * Sets up shared helpers, the main-thread handler and the recipient limit, and registers both
     * broadcast receivers; onDestroy undoes the registrations.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both helpers are shared singletons; this fragment sets itself as the send adapter's
		// listener again before each send and draft save because the same adapter instance is
		// shared.
		mMessageHelper = MessageHelper.getInstance();
		
		mSendMessageAdapter = SendMessageAdapter.getInstance();

        Analytics.get().startGoogleAnalyticsSession();

        mHandler = new Handler();

        // The limit falls back to 10 when no user info is available yet.
        MAX_RECIPIENTS = 10;
        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if (userInfo != null && userInfo.isPremiumUser()) {
            MAX_RECIPIENTS = 25;
        }

		// Priority 2 orders this receiver among the receivers of an ordered broadcast;
		// mUpdateMessageReceiver aborts the broadcast after it updates a listed row, so
		// lower-priority receivers do not get it.
		IntentFilter updateMessageFilter = new IntentFilter("com.pritevan.tablet.receivers.PROCESS_ACK");
        updateMessageFilter.setPriority(2);
        MyApp.getBroadcastManager().registerReceiver(mUpdateMessageReceiver, updateMessageFilter);

        // Scheduled-event updates use the same lifetime as the acknowledgement receiver, so both
        // are delivered while the fragment is stopped as well.
        IntentFilter updateEventFilter = new IntentFilter("com.pritevan.tablet.receivers.EVENT_UPDATE_NOTIFY");
        MyApp.getBroadcastManager().registerReceiver(mUpdateEventReceiver, updateEventFilter);
	}

    /**
     * Inflates the layout, wires every header and composer control, sets icons and initial
     * visibility, and shows the draft badge from the cached count of the argument contact.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once per view; with premium features off, the schedule and save-draft buttons stay
        // hidden for the life of this view.
        boolean premiumEnabled = MyApp.getInstance().isPremiumEnabled();
        inflateView(inflater, container, R.layout.thread_detail);

        // Tapping the title shows the member list dialog; displayContactInfo does nothing for a
        // display name without commas.
        getMessengerTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayContactInfo(CurrentlyViewedContact.getCurrentlyViewedContact());
            }
        });

        // Tapping the avatar asks for confirmation and then requests a fresh photo for this
        // contact from the phone.
        getMessengerImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "RefreshPhotoFromPhone", "Clicked", 1);
                refreshContactPhotoFromPhone();
            }
        });

        // Transcript mode plus stacking from the bottom keeps the newest row at the bottom and
        // scrolls to new rows when the user is already at the end of the list.
        getMessageListView().setDividerHeight(0);
        getMessageListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        getMessageListView().setStackFromBottom(true);

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getMessageListView());

        // Stays disabled until the text watcher or an attachment result enables it through
        // updateSendButtonState.
        getSendButton().setEnabled(false);

        // Sending immediately and sending with a schedule both end in sendSingleMessage; the
        // schedule comes from the displayed date text.
        getSendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "ReplyButton", "Clicked", 1);
                sendSingleMessage();
            }
        });

        // When the message field is updated, enable/disable the save draft button
        // and also set the draft saved flag to false
        getResponseMessageField().addTextChangedListener(mResponseFieldTextWatcher);

        getDialFromPhoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "DialFromPhoneButton", "Clicked", 1);
                dialFromPhone();
            }
        });
        getDialFromPhoneButton().setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_call, IconHelper.COLOR_TEAL, 48));

        // Refresh updates this contact's row in the thread list and then reloads the first page,
        // which also clears the composer text and any pending attachment.
        getRefreshThreadButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().addData("action", "refresh").recordKissMetricsEvent("thread-header-action");

                Contact viewedContact = CurrentlyViewedContact.getCurrentlyViewedContact();
                getThreadListFragment().refreshContactView(viewedContact);
                displayContactMessages(viewedContact);
            }
        });
        getRefreshThreadButton().setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_cached, IconHelper.COLOR_TEAL, 48));

        getDeleteAllButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "DeleteAllMessagesButton", "Clicked", 1);
                deleteAll();
            }
        });
        getDeleteAllButton().setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_delete, IconHelper.COLOR_TEAL, 48));

        // Opens a content chooser limited to images; the analytics calls only record the action.
        getNewAttachmentButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "NewAttachmentButton", "Clicked", 1);

                Analytics.get().addData("action", "attach").recordKissMetricsEvent("msg-composer-action");

                Analytics.get().logIntercomEvent("msg-composer-action-attach");

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 2 routes the chosen image to the attachment branch of
                // onActivityResult; the overridden startActivityForResult also tells the host
                // activity a result is pending.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.selectPictureChooserTitle)), 2);
            }
        });

        // Opening the picker is gated on the scheduler premium feature; when the check fails
        // nothing else happens here.
        getNewScheduledMessageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.SCHEDULER);
                if (isPremiumFeaturesEnabledForUser(proFeature)) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "DateTimePickerButton", "Clicked", 1);

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, 5);
                    while (calendar.get(Calendar.MINUTE) % 5 != 0) {
                        calendar.add(Calendar.MINUTE, 1);
                    }

                    Analytics.get().addData("action", "schedule").recordKissMetricsEvent("msg-composer-action");

                    Analytics.get().logIntercomEvent("msg-composer-action-schedule");

                    // Opens the picker with no preset date; the chosen time comes back through
                    // setSelectedDateTime.
                    displayDateTimePicker(null);
                }

            }
        });
        getNewScheduledMessageButton().setVisibility(premiumEnabled ? View.VISIBLE : View.GONE);

        // Hidden until a schedule time is set by setScheduledMessageDate.
        getScheduledDateWrapper().setVisibility(View.GONE);
        getScheduledDateWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.SCHEDULER);
                if (isPremiumFeaturesEnabledForUser(proFeature)) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "DateTimePickerButton", "Clicked", 1);

                    // The displayed text is parsed back into a Calendar so the picker reopens at
                    // the chosen time; if the text does not parse, the picker is not shown.
                    Calendar calendar = EventHelper.getScheduledMessageCalendar(getScheduledDateTextView().getText().toString());
                    if (calendar != null) {
                        displayDateTimePicker(calendar.getTime());
                    }
                }

            }
        });

        getScheduledRemovedButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the date returns the composer to normal mode with the send button and
                // schedule icon visible.
                setScheduledMessageDate(null);
            }
        });

        // Shown instead of the send button while a schedule time is set.
        getNewMessageScheduleButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "ScheduleMessageButton", "Clicked", 1);
                sendSingleMessage();
            }
        });

        // Saving a draft is gated on the drafts premium feature.
        getSaveDraftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.DRAFTS);
                if (isPremiumFeaturesEnabledForUser(proFeature)) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "SaveDraftButton", "Clicked", 1);

                    saveDraft();
                }
            }
        });

        // Disabled until there is text or an attachment; updateDraftButtonState applies that rule
        // on each edit.
        getSaveDraftButton().setEnabled(false);
        getSaveDraftButton().setVisibility(premiumEnabled ? View.VISIBLE : View.GONE);

        getDraftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3 returns the chosen draft; the list screen gets this contact's
                // number and display name.
                Intent intent = new Intent(MyApp.getInstance(), DraftListPopupActivity.class);
                intent.putExtra("phone_number", CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber());
                intent.putExtra("display_name", CurrentlyViewedContact.getCurrentlyViewedContact().getDisplayName());
                startActivityForResult(intent, 3);
            }
        });

        // Request code 4 returns a template, gated on the template premium feature.
        getTemplateIcon().setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.TEMPLATEADD);
               if (isPremiumFeaturesEnabledForUser(proFeature)) {
                   Intent intent = new Intent(MyApp.getInstance(), TemplateSelectorActivity.class);
                   startActivityForResult(intent, 4);
               }
           }
        });

        getRemoveImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the thumbnail and the attachment and re-evaluates both buttons; unlike
                // resetAttachmentSection it leaves the attach button's visibility as it is.
                showBitmap(null, null);
                mUploadObject = null;
                updateButtonStates();
            }
        });

        // General action icons share one style; the header icons above use the teal colour at size
        // 48.
        getNewAttachmentButton().setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_attach_file));
        getSaveDraftButton().setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_save));
        getDraftIcon().setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_drafts));
        getTemplateIcon().setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_description));
        getNewScheduledMessageButton().setImageDrawable(IconHelper.getGeneralActionIcon(getActivity(), MaterialIcons.md_access_time));

        getScheduledRemovedButton().setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_clear, IconHelper.COLOR_WHITE, 36));

        // The draft icon and badge start hidden and appear only when the argument contact has a
        // cached draft count above zero; onActivityCreated refreshes them later through
        // displayDraftCount.
        boolean show = false;

        if (getArguments().containsKey(EXTRA_CONTACT)) {
            Contact currentContact = getArguments().getParcelable(EXTRA_CONTACT);

            if (Log.shouldLogToDatabase()) {
                Log.db("ThreadDetailFragment","onCreateView - contact is null: " + (currentContact == null));
                Log.db("ThreadDetailFragment","onCreateView - contact phone number: " + (currentContact != null ? currentContact.getContactPhoneNumber() : ""));
            }

            // A contact without a phone number leaves the badge hidden.
            if (currentContact != null && currentContact.getContactPhoneNumber() != null) {
                Integer count = DraftCache.getInstance().get(currentContact.getContactPhoneNumber());

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "onCreateView - draftCount: " + count);
                }

                if (count != null && count > 0) {
                    show = true;
                } else {
                    show = false;
                }
            }
        }

        getDraftCountBadge().setVisibility(show ? View.VISIBLE : View.GONE);
        getDraftIcon().setVisibility(show ? View.VISIBLE : View.GONE);

        // Sets the title text size for the current contact before any content is loaded.
        doUIChangesBasedOnOrientation();

        return mView;
    }

    /**
     * Each getter below looks its view up in mView on first use and caches it; they depend on
     * mView, which onCreateView fills through inflateView, so they cannot run before the view
     * exists.
     */
    private TextView getMessengerTitleView() {
        if (gMessengerTitleView == null) {
            gMessengerTitleView = (TextView) mView.findViewById(R.id.messengerTitle);
        }
        return gMessengerTitleView;
    }

    private ImageView getMessengerImage() {
        if (gMessengerImageView == null) {
            gMessengerImageView = (ImageView) mView.findViewById(R.id.messengerImage);
        }
        return gMessengerImageView;
    }

    /**
     * The cast requires the layout's messengerMessages element to be a ThreadDetailListView.
     */
    private ThreadDetailListView getMessageListView() {
        if (gMessageListView == null) {
            gMessageListView = (ThreadDetailListView) mView.findViewById(R.id.messengerMessages);
        }
        return gMessageListView;
    }

    private EditText getResponseMessageField() {
        if (gResponseMessageField == null) {
            gResponseMessageField = (EditText) mView.findViewById(R.id.messengerResponseText);
        }
        return gResponseMessageField;
    }

    private ImageView getNewAttachmentButton() {
        if (gNewAttachmentButton == null) {
            gNewAttachmentButton = (ImageView) mView.findViewById(R.id.messengerAttach);
        }
        return gNewAttachmentButton;
    }

    private ImageView getDialFromPhoneButton() {
        if (gDialFromPhoneButton == null) {
            gDialFromPhoneButton = (ImageView) mView.findViewById(R.id.messengerCall);
        }
        return gDialFromPhoneButton;
    }

    private ImageView getSendButton() {
        if (gSendButton == null) {
            gSendButton = (ImageView) mView.findViewById(R.id.messengerResponseButton);
        }
        return gSendButton;
    }

    private ImageView getDeleteAllButton() {
        if (gDeleteAllButton == null) {
            gDeleteAllButton = (ImageView) mView.findViewById(R.id.messengerThreadDelete);
        }
        return gDeleteAllButton;
    }

    private ImageView getRefreshThreadButton() {
        if (mRefreshThreadButton == null) {
            mRefreshThreadButton = (ImageView) mView.findViewById(R.id.messengerRefresh);
        }
        return mRefreshThreadButton;
    }

    private ImageView getNewScheduledMessageButton() {
        if (mNewScheduledMessageButton == null) {
            mNewScheduledMessageButton = (ImageView) mView.findViewById(R.id.messengerSchedule);
        }
        return mNewScheduledMessageButton;
    }

    private LinearLayout getScheduledDateWrapper() {
        if (mScheduledDateWrapper == null) {
            mScheduledDateWrapper = (LinearLayout) mView.findViewById(R.id.scheduledWrapper);
        }
        return mScheduledDateWrapper;
    }

    private TextView getScheduledDateTextView() {
        if (mScheduledDateTextView == null) {
            mScheduledDateTextView = (TextView) mView.findViewById(R.id.scheduledDate);
        }
        return mScheduledDateTextView;
    }

    private ImageButton getScheduledRemovedButton() {
        if (mScheduledRemovedButton == null) {
            mScheduledRemovedButton = (ImageButton) mView.findViewById(R.id.scheduledRemove);
        }
        return mScheduledRemovedButton;
    }

    private TextView getNewMessageScheduleButton() {
        if (mNewMessageScheduleButton == null) {
            mNewMessageScheduleButton = (TextView) mView.findViewById(R.id.newMessageScheduleButton);
        }
        return mNewMessageScheduleButton;
    }

    private ImageButton getSaveDraftButton() {
        if (mSaveDraftButton == null) {
            mSaveDraftButton = (ImageButton) mView.findViewById(R.id.saveDraftButton);
        }
        return mSaveDraftButton;
    }

    private TextView getDraftCountBadge() {
        if (mDraftCountBadge == null) {
            mDraftCountBadge = (TextView) mView.findViewById(R.id.draftCountBadge);
        }
        return mDraftCountBadge;
    }

    private ImageView getDraftIcon() {
        if (mDraftIcon == null) {
            mDraftIcon = (ImageView) mView.findViewById(R.id.draftsIcon);
        }
        return mDraftIcon;
    }

    private ImageView getTemplateIcon() {
        if (mTemplateIcon == null) {
            mTemplateIcon = (ImageView) mView.findViewById(R.id.templateIcon);
        }
        return mTemplateIcon;
    }


    private ProgressBar getThreadDetailProgressBar() {
        if (mThreadDetailProgressBar == null) {
            mThreadDetailProgressBar = (ProgressBar) mView.findViewById(R.id.threadDetailProgressBar);
        }
        return mThreadDetailProgressBar;
    }

    private RelativeLayout getAttachedImageWrapper() {
        if (mAttachedImageWrapper == null) {
            mAttachedImageWrapper = (RelativeLayout) mView.findViewById(R.id.attachedImageWrapper);
        }
        return mAttachedImageWrapper;
    }

    private ImageView getAttachedImage() {
        if (mAttachedImage == null) {
            mAttachedImage = (ImageView) mView.findViewById(R.id.attachedImage);
        }
        return mAttachedImage;
    }

    private ImageButton getRemoveImageButton() {
        if (mRemoveImageButton == null) {
            mRemoveImageButton = (ImageButton) mView.findViewById(R.id.remove_image_button);
        }
        return mRemoveImageButton;
    }

    /**
     * Clones the current LayoutInflater into the new theme.
     *
     * @return the cloned layout inflater
     */
    public LayoutInflater getClonedLayoutInflater() {
        // Clone the inflator using custom theme
        LayoutInflater inflater = super.getLayoutInflater()
                .cloneInContext(new ContextThemeWrapper(getActivity(),
                        ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES)));
        // A fresh themed inflater is built on every call; updateMessageList and
        // displayContactMessages pass one to every new adapter so rows use the messages theme.
        return inflater;
    }

    /**
     * Decides what to show first. The order is: saved instance state, then an explicit contact
     * argument, then a phone-number argument, then the retained ThreadDetailState, and finally
     * whatever contact is already current.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onActivityCreated - savedInstanceState is null=" + (savedInstanceState == null));
        }

        Bundle args = getArguments();
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onActivityCreated - args is null=" + (args == null));
        }
        // Missing arguments become an empty Bundle so the containsKey checks below need no null
        // test.
        if (args == null) {
            args = new Bundle();
        }

        // The retained state is only used when none of the three branches before it applies.
        ThreadDetailState state = MyApp.getInstance().getThreadDetailState();
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onActivityCreated - state is null=" + (state == null));
        }

        // After recreation, only the clean phone number is read back here; this branch resets the
        // current contact and the draft badge and starts no fetch.
        if (savedInstanceState != null) {
            String phoneNumberClean = savedInstanceState.getString("phone_number_clean");

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - phoneNumberClean=" + phoneNumberClean);
            }

            if (!TextUtils.isEmpty(phoneNumberClean)) {

                // The contact is taken from the thread list's header for that number; if none is
                // found the previous current contact stays.
                Contact contact = getThreadListFragment().getThreadHeader(phoneNumberClean);
                if (contact != null) {
                    CurrentlyViewedContact.setCurrentlyViewedContact(contact);
                }
            }

            displayDraftCount(CurrentlyViewedContact.getCurrentlyViewedContact());

        } else if (args.containsKey(EXTRA_CONTACT) && args.getParcelable(EXTRA_CONTACT) != null) {
            Contact contact = args.getParcelable(EXTRA_CONTACT);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - contact phone number clean: " + contact.getContactPhoneNumberClean());
            }

            // setViewedContact cancels any fetch, replaces the current contact, resets the
            // composer and loads the first page.
            setViewedContact(contact);

        } else if (args.containsKey("phone_number_clean") && !TextUtils.isEmpty(args.getString("phone_number_clean"))) {
            String phoneNumberClean = args.getString("phone_number_clean");
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - phoneNumberClean=" + phoneNumberClean);
            }
            // An empty number is handled inside setViewedContact(String), which sends the thread
            // list back to its previous selection.
            setViewedContact(phoneNumberClean);
        } else if (state != null) {
            // restore thread state from thread state cache

            mHasMore = state.isRetainedHasMore();
            // The header is drawn from the current contact before the rows, and the group flag it
            // uses is also passed to the new adapter.
            setThreadInfo();

            List retainedList = state.getRetainedMessageList();
            String firstVisibleMessageId = state.getFirstVisibleMessageId();
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - firstVisible: " + firstVisibleMessageId);
            }

            // Rows are restored with the saved first-visible message id so the list reopens on the
            // row the user was reading.
            if (retainedList != null && retainedList.size() > 0) {
                renderMessageListView(retainedList, firstVisibleMessageId);
            }

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - media object is null: " + (state.getRetainedMediaObject() == null));
            }

            // The attachment thumbnail is redrawn from the retained object's bitmap and the
            // buttons are re-evaluated, so send stays enabled for an attachment without text.
            if (state.getRetainedMediaObject() != null) {
                mUploadObject = state.getRetainedMediaObject();
                Bitmap bitmap = mUploadObject.getBitmap();
                showBitmap(getActivity(), bitmap);
                updateButtonStates();
            }

            // The cursor moves to the end of the restored text and the field takes focus so typing
            // continues where it stopped.
            if (!TextUtils.isEmpty(state.getRetainedMessageText())) {
                getResponseMessageField().setText(state.getRetainedMessageText());
                getResponseMessageField().setSelection(state.getRetainedMessageText().length());
                getResponseMessageField().requestFocus();
            }

            // A trigger time of 0 means no schedule; a positive value is turned back into a
            // Calendar and the composer switches to scheduled mode.
            if (state.getEventTriggerTimestamp() > 0) {
                Calendar c = Calendar.getInstance(Locale.getDefault());
                c.setTimeInMillis(state.getEventTriggerTimestamp());
                setScheduledMessageDate(c);
            }

            displayDraftCount(CurrentlyViewedContact.getCurrentlyViewedContact());

        } else if (CurrentlyViewedContact.getCurrentlyViewedContact() != null) {

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - viewedContact is not null");
            }

            // Last fallback: reload whatever contact the shared holder already has.
            setViewedContact(CurrentlyViewedContact.getCurrentlyViewedContact());
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered with priority 1 between onStart and onStop, so fetch-more, cancel, draft and
        // contact events are handled only while the fragment is started; onEventMainThread
        // handlers run on the main thread.
        EventBus.getDefault().register(this, 1);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Copies everything needed to rebuild the pane into a new ThreadDetailState stored in MyApp:
     * current contact, has-more flag, every adapter row, the first visible message id, the
     * attachment, typed text and trigger time. onActivityCreated's state branch reads it back.
     */
    private void saveState() {
        ThreadDetailState state = new ThreadDetailState();
        state.setRetainedContact(CurrentlyViewedContact.getCurrentlyViewedContact());
        state.setRetainedHasMore(mHasMore);

        // Rows are copied out of the adapter into a new list, so later adapter changes do not
        // alter the saved list.
        List messageList = new ArrayList();
        ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();
        if (sendMessageAdapter != null) {
            for (int i = 0; i < sendMessageAdapter.getCount(); i++) {
                messageList.add(sendMessageAdapter.getItem(i));
            }
        }

        state.setRetainedMessageList(messageList);

        // With no list view both positions fall back to 0.
        int fvp = getMessageListView() != null ? getMessageListView().getFirstVisiblePosition() : 0;
        int lvp = getMessageListView() != null ? getMessageListView().getLastVisiblePosition() : 0;

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onSaveInstanceState - firstVisiblePosition: "  + fvp + ", lastVisiblePosition: " + lvp);
        }

        int count = getMessageListView().getCount();
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onSaveInstanceState -messagelistViewCount: "  + count);
        }

        // The first visible id is saved only when the last row is out of view. Example: 30 rows,
        // first visible 12 and last visible 20 gives 29 > 20, so row 12's id is saved; with last
        // visible 29 the id stays unset and the restored list sits at the bottom.
        if (count > 0 && count > fvp && count - 1 > lvp) {
            state.setFirstVisibleMessageId(getMessageListViewAdapter().getItem(fvp).getMessageID());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onSaveInstanceState - mUploadObject is null: " + (mUploadObject == null));
        }

        if (mUploadObject != null) {
            state.setRetainedMediaObject(mUploadObject);
        }

        // Empty text is not stored, so a restore leaves the field untouched.
        String responseMessage = getResponseMessageField().getText().toString();
        if (!TextUtils.isEmpty(responseMessage)) {
            state.setRetainedMessageText(responseMessage);
        }

        // Parsed from the displayed date text; 0 when nothing is scheduled.
        state.setEventTriggerTimestamp(getEventTriggerTimestamp());

        // Replaces any earlier state as a whole; fields not set above keep their defaults in the
        // new object.
        MyApp.getInstance().setThreadDetailState(state);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Puts only the clean phone number into the Bundle; the rows, text and attachment go into
     * MyApp through saveState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (CurrentlyViewedContact.getCurrentlyViewedContact() != null) {
            outState.putString("phone_number_clean", CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean());
        }
        saveState();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mThreadDetailFragmentListener.setWaitingForActivityResult(true);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles the three request codes started from this pane: 2 for an image attachment, 3 for a
     * chosen draft and 4 for a template.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results that arrive after the fragment left its activity are ignored.
        if (!isAdded()) {
            return;
        }

        // A null Intent is dropped before the request code is looked at, so the default branch
        // also never sees one.
        if (data == null) {
            return;
        }

        switch(requestCode) {
            case 2:
                try {

                    // Builds the attachment from the picked content; the adapter enforces the size
                    // limit.
                    mUploadObject = mSendMessageAdapter.getAttachmentObject(data);

                } catch (SendMessageAdapter.FileSizeException e) {
                    showMessage(getString(R.string.attachmentErrorMessageTitle), e.getMessage());
                    // An oversized file shows the adapter's own message and leaves the composer
                    // unchanged.
                    return;

                } catch (SendMessageAdapter.AttachmentException | OutOfMemoryError e) {
                    // Other attachment failures and out-of-memory show a generic error, then fall
                    // through to the null check with mUploadObject as it was before.
                    showMessage(getString(R.string.attachmentErrorMessageTitle), getString(R.string.getAttachmentError));
                }

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "processNewAttachmentResult - mUploadObject is null: " + (mUploadObject == null));
                }

                // With no attachment object the composer stays as it is.
                if (mUploadObject == null) {
                    return;
                }

                Analytics.get().recordKissMetricsEvent("attach-mms-upload").logIntercomEvent("attach-mms-upload");

                Bitmap bitmap = mUploadObject.getBitmap();
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "processNewAttachmentResult - image is null: " + (bitmap == null));
                }

                // Show a thumbnail of what will be sent to the server
                showBitmap(getActivity(), bitmap);
                // Enables send and save-draft now that an attachment is present, even with an
                // empty text field.
                updateButtonStates();

                break;

            case 3:
                // Draft insertion is posted to the handler so it runs on the main thread after
                // result delivery has returned.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mPendingDraft = data.getParcelableExtra("result_draft");

                            if (Log.shouldLogToDatabase()) {
                                Log.db(TAG, "onActivityResult - mPendingDraft=" + mPendingDraft.getDraftId());
                            }

                            // A result without a draft leaves the composer unchanged.
                            if (mPendingDraft == null) {
                                return;
                            }

                            // Set while the draft is inserted so the text-watcher calls caused by
                            // setText cannot enable the save-draft button.
                            mPopulatingView = true;

                            // The draft body is appended after the current text and one space:
                            // 'Hi' plus draft 'see you' gives 'Hi see you', and an empty field
                            // gives ' see you'.
                            boolean textWasSaved = mDraftSaved || TextUtils.isEmpty(getResponseMessageField().getText());
                            String current = getResponseMessageField().getText() + " ";
                            StringBuilder message = new StringBuilder(current);
                            message.append(mPendingDraft.getBody());

                            getResponseMessageField().setText(message);
                            // Places the cursor at the end of the combined text.
                            getResponseMessageField().setSelection(getResponseMessageField().length());

                            // Unless unsaved text was already typed, the composer now matches a
                            // saved draft, so isResponseFieldActive reports false until the next edit.
                            mDraftSaved = textWasSaved;
                            String mmsObjectKey = mPendingDraft.getMmsObjectKey();
                            if (Log.shouldLogToDatabase()) {
                                Log.db(TAG, "onActivityResult - message (mmsObjectKey): " + mPendingDraft.getBody() + "(" + mmsObjectKey + ")");
                            }

                            // A draft with an image carries only its blob key; the composer gets a
                            // MediaObject holding that key and no bitmap, so sendSingleMessage
                            // sends it by the text path instead of uploading again.
                            if (!TextUtils.isEmpty(mmsObjectKey)) {
                                mUploadObject = new MediaObject();
                                mUploadObject.setBlobId(mmsObjectKey);


                                String draftId = mPendingDraft.getDraftId();
                                // The thumbnail is shown only if the small image for this draft id
                                // is already in the image cache.
                                Bitmap messageImage = ImageHelper.getInstance().getCachedSmallMMSImage(draftId);
                                if (Log.shouldLogToDatabase()) {
                                    Log.db(TAG, "onActivityResult - mmsObjectKey/message image is null: " + mmsObjectKey + "/" + (messageImage == null));
                                }

                                if (messageImage != null) {
                                    showBitmap(getActivity(), messageImage);
                                }

                            }

                            mPopulatingView = false;

                        } catch (Exception e) {
                            // Any error while applying the draft is only logged.
                            Log.e(TAG, "processDraftResult - error", e);
                        }
                    }
                });
                break;

            case 4:
                // Template insertion is left to the template screen's static helper, which
                // receives the handler and the field to fill.
                TemplateSelectorActivity.processTemplateResult(getActivity(), data, mHandler, getResponseMessageField());
                break;

            // Unknown request codes go to the framework handler.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Sizes the thumbnail box so its longer side equals the mms_attach_size dimension while
     * keeping the aspect ratio; images already within the limit keep their own size. With a 200 px
     * limit, 800x400 gives ratio 0.25 and a 200x100 box, 100x300 gives ratio about 0.67 and a
     * 66x200 box, and 150x120 stays 150x120.
     */
    private void adjustMmsImageViewSize(int width, int height) {
        int defaultSize = getResources().getDimensionPixelSize(R.dimen.mms_attach_size);
        if (width <= defaultSize && height <= defaultSize) {
            getAttachedImage().getLayoutParams().height = height;
            getAttachedImage().getLayoutParams().width = width;
        } else {
            float scaleRatio;
            // A square image above the limit takes the height branch; both sides then scale to the
            // limit.
            if (width > height) {
                scaleRatio = (float) defaultSize / (float) width;
            } else {
                scaleRatio = (float) defaultSize / (float) height;
            }

            // The int casts truncate, so a side can end up one pixel short of the exact ratio.
            getAttachedImage().getLayoutParams().height = (int) ((float) height * scaleRatio);
            getAttachedImage().getLayoutParams().width = (int) ((float) width * scaleRatio);
        }

    }

    /**
     * Shows or hides the attachment thumbnail and resizes the text field around it. A bitmap makes
     * the wrapper visible and applies the mms_show line limits; null hides the wrapper, clears the
     * image and applies the mms_hide limits.
     */
    private void showBitmap(Context context, Bitmap bitmap) {
        try {
            if (bitmap != null) {
                int defaultSize = getResources().getDimensionPixelSize(R.dimen.mms_attach_size);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                Bitmap resizedBitmap;
                // Only bitmaps larger than the limit on either side are downscaled for display;
                // the box size below still comes from the original width and height.
                if (width > defaultSize || height > defaultSize) {
                    resizedBitmap = Util.getResizedBitmap(bitmap, defaultSize);
                } else {
                    resizedBitmap = bitmap;
                }

                getAttachedImageWrapper().setVisibility(View.VISIBLE);
                getAttachedImage().setVisibility(View.VISIBLE);
                getAttachedImage().setImageBitmap(resizedBitmap);

                // Zero width or height leaves the box at its previous size.
                if (width > 0 && height > 0) {
                    adjustMmsImageViewSize(width, height);
                }

                // With a thumbnail showing, the field uses the mms_show line range so image and
                // text share the space.
                getResponseMessageField().setMaxLines(getResources().getInteger(R.integer.mms_show_input_maxlines));
                getResponseMessageField().setMinLines(getResources().getInteger(R.integer.mms_show_input_minlines));
            } else {
                getAttachedImageWrapper().setVisibility(View.GONE);
                getAttachedImage().setVisibility(View.GONE);
                getAttachedImage().setImageBitmap(null);

                getResponseMessageField().setMaxLines(getResources().getInteger(R.integer.mms_hide_input_maxlines));
                getResponseMessageField().setMinLines(getResources().getInteger(R.integer.mms_hide_input_minlines));
            }

        } catch (Exception e) {
            Log.e(TAG, "Error processing attachment result", e);
        }

    }

    /**
     * The host activity must implement ThreadDetailFragmentListener; otherwise attaching fails
     * with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mThreadDetailFragmentListener = (ThreadDetailFragmentListener) activity;
        } catch (ClassCastException ce) {
            throw new ClassCastException(activity.toString() + " must implement ThreadDetailListFragment.OnSelectedThreadDetailListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach the do-nothing listener answers setWaitingForActivityResult, so
        // startActivityForResult needs no null test.
        mThreadDetailFragmentListener = mDummyListener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ends the analytics session and removes both receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Analytics.get().stopGoogleAnalyticsSession();

        MyApp.getBroadcastManager().unregisterReceiver(mUpdateMessageReceiver);
        MyApp.getBroadcastManager().unregisterReceiver(mUpdateEventReceiver);
    }

    /**
     * Builds the long-press menu. For a message row it inflates the full row menu and removes what
     * does not apply to that message; for a view tagged as a new attachment it shows the
     * attachment menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = new MenuInflater(getActivity());

        // Only the message list uses adapter positions; other views are checked by tag below.
        if (v.getId() == R.id.messengerMessages) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

            ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();

            // An empty or missing adapter gives no menu items.
            if (sendMessageAdapter == null || sendMessageAdapter.getCount() == 0) {
                return;
            }

            Message message = sendMessageAdapter.getItem(position);

            menu.setHeaderTitle(getString(R.string.menu_title));

            inflater.inflate(R.menu.messagerow_menu, menu);

            ScheduledEvent scheduledEvent = message.getScheduledScheduledEvent();
            // A message with an event id whose event is DEVICE_SCHEDULED_CONFIRMED can be
            // cancelled but not deleted.
            if (!TextUtils.isEmpty(message.getEventId()) && scheduledEvent.getStatus() == ScheduledEvent.DEVICE_SCHEDULED_CONFIRMED) {
                menu.removeItem(R.id.messageRowDelete);
            }

            // The cancel item stays only for messages with an event id whose event is confirmed on
            // the device.
            if (TextUtils.isEmpty(message.getEventId()) || (scheduledEvent != null && scheduledEvent.getStatus() != ScheduledEvent.DEVICE_SCHEDULED_CONFIRMED)) {
                menu.removeItem(R.id.messageRowCancel);
            }

            // Null and empty object keys both mean a plain text message, so view-image is removed.
            if (message.getMmsObjectKey() == null) {
                menu.removeItem(R.id.messageRowViewImage);
            } else if (message.getMmsObjectKey().length() == 0) {
                menu.removeItem(R.id.messageRowViewImage);
            }

        } else if (v.getTag() != null && ((String) v.getTag()).startsWith("new-attachment")) {
            // The attachment menu's delete item is handled in onContextItemSelected through
            // resetAttachmentSection.
            menu.setHeaderTitle(getString(R.string.menu_title));

            inflater.inflate(R.menu.new_attachment, menu);
        }
    }

    /**
     * Dispatches a chosen menu item using the adapter position from the menu info; the cancel and
     * copy branches check that position against the adapter count before reading the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = info.position;

        int itemId = item.getItemId();

        // Delete first finds out whether the image is shared, which decides the confirmation text.
        if (itemId == R.id.messageRowDelete) {
            checkIfMessageIsShared(info);
            return true;
        } else if (itemId == R.id.messageRowCancel) {
            ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();

            if (sendMessageAdapter == null || sendMessageAdapter.getCount() == 0) {
                return true;
            }

            if (position < sendMessageAdapter.getCount()) {
                Message message = sendMessageAdapter.getItem(position);
                confirmCancelSingleMessage(message);
            }

            return true;
        } else if (itemId == R.id.messageRowCopy) {
            ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();

            if (sendMessageAdapter == null || sendMessageAdapter.getCount() == 0) {
                return true;
            }

            if (position < sendMessageAdapter.getCount()) {
                Message message = sendMessageAdapter.getItem(position);
                // Copies only the message body text.
                copyTextToClipboard(message.getMessageBody());

            }

            return true;
        } else if (itemId == R.id.messageRowViewImage) {
            ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();

            if (sendMessageAdapter == null || sendMessageAdapter.getCount() == 0) {
                return true;
            }

            // The image viewer is keyed by the message id with the MMS image type.
            Message message = sendMessageAdapter.getItem(position);
            String messageId = message.getMessageID();
            ViewImageDialogFragment vidf = new ViewImageDialogFragment();
            vidf.setImageKey(messageId);
            vidf.setImageType(ImageHelper.IMAGE_TYPES.MMS);

            vidf.show(getFragmentManager(), "image_viewer");

            return true;

        } else if (itemId == R.id.attachmentNewDelete) {
            // Clears the composer attachment and shows the attach button again.
            resetAttachmentSection();

            return true;

        }

        // Items not listed here go to the framework handler.
        return super.onContextItemSelected(item);
    }

    // Attachment has been deleted, reset the attachment section
    private void resetAttachmentSection() {
        // Drops the pending attachment and restores the attach button; displayMessages calls this
        // on every fetch, so a contact switch, refresh or load-more page also discards a chosen
        // image.
        showBitmap(null, null);

        getNewAttachmentButton().setVisibility(View.VISIBLE);

        mUploadObject = null;

        updateButtonStates();
    }

    /**
     * Resolves the long-pressed row through the list view and passes it to the sharing check;
     * returns early when isNetworkConnected reports no connection.
     */
    private void checkIfMessageIsShared(AdapterView.AdapterContextMenuInfo info) {
        if (!isNetworkConnected()) {
            return;
        }

        int position = info.position;
        Message message = (Message) getMessageListView().getItemAtPosition(position);

        checkIfMessageIsShared(message);
    }

    /**
     * Deciding whether an MMS is shared takes a /media request, made in the background, and a
     * non-empty collection id marks it as shared. Plain SMS skip the request and are never treated
     * as shared.
     */
    public void checkIfMessageIsShared(final Message message) {
        // The text-message path keeps this false, so deleteSingleMessage asks for confirmation
        // only for a scheduled message.
        boolean messageIsShared = false;

        // MMS
        if (message.getMmsObjectKey() != null && message.getMmsObjectKey().trim().length() > 0) {
            // The object key is passed as the task's single argument and sent as a
            // getMediaByBlobKey request to /media.
            new AsyncTask<String, Void, ServerResponse>() {
                @Override
                protected ServerResponse doInBackground(String... blobKey) {
                    List params = new ArrayList();
                    params.add(new BasicNameValuePair("function", "getMediaByBlobKey"));
                    params.add(new BasicNameValuePair("blob-key", blobKey[0]));

                    return ServerRequestCallable.sendGetRequest("/media", params);
                }

                @Override
                protected void onPostExecute(ServerResponse serverResponse) {
                    // The reply can arrive after the fragment left its activity; a detached
                    // fragment drops it and nothing is deleted.
                    if (!isAdded()) {
                        return;
                    }

                    // A non-zero response code is shown as a connectivity error and the delete
                    // stops.
                    if (serverResponse.getResponseCode() != 0) {
                        mAppActivity.showConnectivityError(serverResponse.getResponseCode());
                        return;
                    }

                    // A non-blank collection id in the media info marks the image as shared, which
                    // selects the shared-delete warning.
                    MediaHelper mh = MediaHelper.getInstance();
                    MediaInfo mi = mh.getMediaInfoFromJsonString(serverResponse.getJsonString());

                    // this mms is shared when it has a collection id, so display warning
                    deleteSingleMessage(message, mi.getCollectionId() != null && mi.getCollectionId().trim().length() > 0);
                }
            }.execute(message.getMmsObjectKey());
            // Returns here so the text-message delete below does not also run for images.
            return;
        }
        deleteSingleMessage(message, messageIsShared);
    }

    /**
     * Asks for confirmation before cancelling a scheduled message; returns without a dialog when
     * the activity is gone or finishing.
     */
    private void confirmCancelSingleMessage(Message message) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.confirmCancelScheduled));

        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                runCancelSingleMessage(message);
            }
        });

        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the cancel request for the message's scheduled event and shows the loading dialog;
     * the outcome arrives as a ScheduledEventCancelledEvent, whose handler closes the dialog.
     */
    private void runCancelSingleMessage(Message message) {
        if (mAppActivity == null) {
            return;
        }

        Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "CancelSingleMessageConfirmButton", "Clicked", 1);

        // The event id comes from the message's scheduled event object, not from the message's own
        // event id field.
        String eventId = message.getScheduledScheduledEvent().getEventId();
        String messageId = message.getMessageID();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "runCancelSingleMessage - message id/body: " + eventId + "/" + message.getMessageBody());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "runCancelSingleMessage - message count: " + CurrentlyViewedContact.getCurrentlyViewedContact().getMessagesThreadCount());
        }

        // The dialog stays up until the cancel event handler dismisses it.
        mAppActivity.showLoadingDialog();

        CancelScheduledEventAsyncTask task = new CancelScheduledEventAsyncTask(getActivity(), eventId);
        task.execute();
    }

    /**
     * Posted when the user asks for older messages; runs on the main thread and starts the next
     * page fetch.
     */
    public void onEventMainThread(GetMessagesEvent event) {
        getMessages();
    }

    /**
     * A non-empty error string takes precedence and is shown as is; without one, a successful
     * cancel updates the row's event status and a failed one shows the generic connection error.
     */
    public void onEventMainThread(ScheduledEventCancelledEvent event) {
        dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {

            if (event.isCancelRequestSuccessful()) {
                updateMessageEventStatus(event.getEvent());
            } else {
                showMessage(getString(R.string.error), getString(R.string.generalConnectionErrorMessage));
            }
        } else {
            showMessage(getString(R.string.error), event.getErrorString());
        }
    }

    /**
     * Picks the confirmation text: a shared image gets the shared warning, otherwise a scheduled
     * message gets the scheduled warning, and other messages are deleted without a dialog. Shared
     * wins when both apply.
     */
    private void deleteSingleMessage(final Message message, boolean isShared) {
        if (!isNetworkConnected()) {
            return;
        }

        int messageStringId = 0;
        if (isShared) {
            messageStringId = R.string.smsDeleteSharedConfirmMessage;
        } else if (!TextUtils.isEmpty(message.getEventId())) {
            messageStringId = R.string.message_delete_scheduled_confirm;
        }

        // A zero string id means no warning applies.
        if (messageStringId != 0) {

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString(messageStringId));

            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    runDeleteSingleMessage(message);
                }
            });

            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "DeleteSingleMessageCancelButton", "Clicked", 1);
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // No warning needed, so the delete starts immediately.
            runDeleteSingleMessage(message);
        }
    }

    /**
     * Kept so the upgrade link inside the custom layout can dismiss the dialog it belongs to.
     */
    private AlertDialog mMaxRecipientsDialog = null;
    /**
     * Explains why a send was refused for too many recipients. Premium users get a plain message
     * with OK; others get a layout whose link opens the upgrade screen and closes this dialog.
     */
    private void showMaxRecipientsModal() {
        UserInfo userInfo = UserInfoHelper.getUserInfo();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (userInfo != null && userInfo.isPremiumUser()) {

            builder.setMessage(R.string.new_message_pro_max_contacts_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface di, final int which) {
                            di.dismiss();
                        }
                    });

        } else {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.new_message_max_contacts_non_pro, null);

            TextView mLearnProTextView = (TextView) layout.findViewById(R.id.learnProButton);
            mLearnProTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(getActivity(), GoProActivity.class);
                    // Tells the upgrade screen which feature sent the user there.
                    intent.putExtra("extra_from_feature", "max-recipients-link-thread-detail");
                    getActivity().startActivity(intent);

                    if (mMaxRecipientsDialog != null) {
                        mMaxRecipientsDialog.dismiss();
                    }
                }
            });
            builder.setView(layout);
        }

        builder.setCancelable(true);

        mMaxRecipientsDialog = builder.create();

        mMaxRecipientsDialog.show();
    }

    /**
     * Deletes one message on the server by id, then removes it from the adapter and lowers the
     * contact's thread count by one. A body of ERROR, in any letter case and ignoring surrounding
     * spaces, counts as a refused delete even with response code 0.
     */
    private void runDeleteSingleMessage(Message message) {
        Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "DeleteSingleMessageConfirmButton", "Clicked", 1);

        String messageId = message.getMessageID();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "runDeleteSingleMessage - message id/body: " + messageId + "/" + message.getMessageBody());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "runDeleteSingleMessage - message count: " + CurrentlyViewedContact.getCurrentlyViewedContact().getMessagesThreadCount());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "runDeleteSingleMessage - delete single message");
        }

        // The loading dialog covers the request and is closed in onPostExecute.
        mAppActivity.showLoadingDialog();

        new AsyncTask<String, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(String... params) {
                String messageId = params[0];
                return mMessageHelper.deleteSingleMessageForPhone(messageId);
            }

            @Override
            protected void onPostExecute(ServerResponse serverResponse) {
                // The dialog is closed before the isAdded check so it also closes if the fragment
                // left meanwhile.
                mAppActivity.dismissLoadingDialog();
                if (isAdded()) {
                    if (serverResponse.getResponseCode() == 0) {
                        Analytics.get().recordKissMetricsEvent("msg-delete");

                        String jsonString = serverResponse.getJsonString();

                        if (jsonString.trim().equalsIgnoreCase("ERROR")) {
                            showMessage(getString(R.string.smsDeleteErrorTitle), getString(R.string.smsDeleteErrorMessage));

                        } else {
                            if (Log.shouldLogToDatabase()) {
                                Log.db(TAG, "onPostExecute - json: " + jsonString);
                            }
                            // The adapter removes the same Message object that was long-pressed,
                            // so the row is found by identity.
                            getMessageListViewAdapter().remove(message);
                            CurrentlyViewedContact.getCurrentlyViewedContact().setMessagesThreadCount(CurrentlyViewedContact.getCurrentlyViewedContact().getMessagesThreadCount() - 1);

                            // check how many messages are left in the thread
                            if (getMessageListViewAdapter().getCount() > 0) {
                                // With rows remaining, any open image viewer is closed by
                                // broadcast, since the removed row may be the one it shows, and
                                // the thread's header is refreshed.
                                Intent intent = new Intent("com.pritevan.tablet.receivers.CLOSE_VIEW_IMAGE");
                                MyApp.getBroadcastManager().sendBroadcast(intent);

                                getThreadListFragment().updateThreadHeader(CurrentlyViewedContact.getCurrentlyViewedContact());
                            } else {
                                // update thread listview
                                refreshThreadListAfterThreadDelete(CurrentlyViewedContact.getCurrentlyViewedContact());
                            }

                            Toast.makeText(getActivity(), R.string.smsDeleteSuccessMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mAppActivity.showConnectivityError(serverResponse.getResponseCode());
                    }
                }
            }
        }.execute(messageId);
    }

    /**
     * Called for configuration changes the host handles itself; saving here stores the rows, text
     * and attachment in MyApp for the state branch of onActivityCreated.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        // save the state so we don't lose the message list and the response message field text
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            saveState();
        }
    }
	
	/**
	 * Send adapter callback: the one recipient entry is the current contact's number, which for a
	 * group thread is the whole '|'-joined number string.
	 */
	@Override
	public ArrayList getPhoneNumberList() {
		ArrayList list = new ArrayList();

        list.add(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber());
		
		return list;
	}

	/**
	 * Returns the composer text as typed, without trimming.
	 */
	@Override
	public String getMessage() {
		return getResponseMessageField().getText().toString();
	}

    @Override
    public MediaObject getAttachmentObject() {
        return mUploadObject;
    }

    /**
     * Turns the in-progress placeholder into the finished row after the server accepts a send. The
     * work is posted to the handler so the list is changed only on the main thread, and isAdded is
     * checked again when it runs.
     */
    @Override
	public void processSendMessageSuccess(final SendMessageAdapter.SendMessageSuccess sendMessageSuccess, final long pendingID) {
        if (!isAdded()) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                // Without an adapter there is no placeholder to update, so the thread is reloaded
                // from the server instead.
                if (getMessageListViewAdapter() == null) {
                    // need to refresh the thread
                    displayContactMessages(CurrentlyViewedContact.getCurrentlyViewedContact());
                    return;
                }

                ArrayList phoneNumberList = sendMessageSuccess.mPhoneNumberList;
                ArrayList messageIdList = sendMessageSuccess.mMessageIdList;
                ArrayList eventIdList = sendMessageSuccess.mEventIdList;
                ArrayList scheduledEventList = sendMessageSuccess.mScheduledEventList;

                String message = sendMessageSuccess.mMessage;
                String mmsBlobId = sendMessageSuccess.mMmsBlobId;

                // Only the first message id is used; this pane sends to one recipient string.
                String messageId = (String) messageIdList.get(0);
                int existingMessagePosition = getMessageListViewAdapter().getMessagePosition(messageId);
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "processSingleMessageSendSuccess - new message id: " + messageId + ", messagePosition: " + existingMessagePosition);
                }

                String phoneNumber = CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber();

                // The pending id is the millisecond time sendSingleMessage gave the placeholder.
                int pendingMessagePosition = getMessageListViewAdapter().getPendingMessagePosition(pendingID);
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "processSingleMessageSendSuccess - pendingMessagePosition=" + pendingMessagePosition);
                }

                Message m = null;

                // If a row with the new server id is already listed, that row is reused and tagged
                // with the pending id so addMessageToList can merge it with the placeholder;
                // otherwise the placeholder found by pending id is updated.
                if (existingMessagePosition > -1) {
                    m = getMessageListViewAdapter().getItem(existingMessagePosition);
                    m.setPendingID(pendingID);
                } else if (pendingMessagePosition > -1) {
                    m = getMessageListViewAdapter().getItem(pendingMessagePosition);
                }

                // Neither row is listed, for example after the user switched threads, so nothing
                // is updated.
                if (m == null) {
                    return;
                }

                // Fills the row as a finished outgoing message from the success record: progress
                // cleared, server id, phone numbers, body and attachment key set, and status text
                // emptied.
                m.setInProgress(false);
                m.setMessageID(messageId);
                m.setServerTimeStamp(null);
                m.setContactPhoneNumber(phoneNumber);
                m.setContactPhoneNumberClean(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean());

                m.setInboxOutbox(61);
                m.setIsRead(true);
                m.setIsStarred(false);
                m.setMessageBody(message);
                m.setType(0);
                m.setStatusRoute(2);
                m.setStatusText("");
                m.setMmsObjectKey(mmsBlobId);

                // Only the first event id and scheduled event are attached, matching the single
                // recipient.
                if (eventIdList != null && eventIdList.size() > 0) {
                    String eventId = (String) eventIdList.get(0);
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "processSingleMessageSendSuccess - eventId=" + eventId);
                    }
                    m.setEventId(eventId);
                }

                if (scheduledEventList != null && scheduledEventList.size() > 0) {
                    ScheduledEvent event = (ScheduledEvent) scheduledEventList.get(0);
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "processSingleMessageSendSuccess - json=" + event.getJsonString());
                    }
                    m.setScheduledScheduledEvent(event);
                }

                // addMessageToList replaces the placeholder at its position through the pending id
                // and rebuilds the adapter.
                addMessageToList(m);

                // Integer.MAX_VALUE asks the list to select past its end, which moves the view to
                // the newest rows.
                getMessageListView().setSelection(Integer.MAX_VALUE);

                // need to update threadcount
                CurrentlyViewedContact.getCurrentlyViewedContact().setMessagesThreadCount(CurrentlyViewedContact.getCurrentlyViewedContact().getMessagesThreadCount() + 1);


                if (scheduledEventList.size() == 0) {
                    // Only for messages that are not scheduled events:
                    // update the thread headers so the thread moves to the top of the list

                    Date d = new Date();
                    // The thread's timestamp is set one second before now; sending at 12:00:05
                    // stamps 12:00:04.
                    CurrentlyViewedContact.getCurrentlyViewedContact().setServerTimeStamp(new Date(d.getTime() - 1000L));
                    getThreadListFragment().updateThreadMessageList(CurrentlyViewedContact.getCurrentlyViewedContact());
                }

                // Re-evaluates the list header from the thread count and row count.
                addOrRemoveMessageListHeader();

                // The draft this send came from is now consumed.
                mPendingDraft = null;

                // Closes a loading dialog if one is open.
                mAppActivity.dismissLoadingDialog();
            }
        });

    }

    /**
     * Undoes the optimistic placeholder after a failed send: the row with the matching pending id
     * is removed and its text, attachment and schedule time go back into the composer for another
     * try. Draft-save failures pass pending id -1, which matches no row, so for them only the
     * button refresh and the error dialog run.
     */
    @Override
    public void processSendMessageFailure(final String message, final Long pendingID) {

        // Posted so list and composer changes happen on the main thread; a missing or finishing
        // activity stops it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "processSendMessageFailure - pendingID=" + String.valueOf(pendingID));
                }

                mAppActivity.dismissLoadingDialog();

                // Every row except the matching one is copied into updateList, which becomes the
                // new list.
                ThreadDetailArrayAdapter sma = getMessageListViewAdapter();
                int size = sma.getCount();

                List updateList = new ArrayList();

                Message m = null;

                for (int i = 0; i < size; i++) {
                    Message r = sma.getItem(i);

                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "processSendMessageFailure - pendingID=" + String.valueOf(pendingID) + ", m.pendingID=" + r.getPendingID());
                    }

                    // Pending ids of 0 or below never match, so a draft failure leaves the list
                    // untouched.
                    if (pendingID > 0 && pendingID.longValue() == r.getPendingID().longValue()) {
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "processSendMessageFailure - pending message found.");
                        }
                        m = r;
                        continue;
                    }

                    updateList.add(r);
                }

                // The list is rebuilt only when a placeholder was found; otherwise the rows stay
                // as they are.
                if (m != null) {
                    // update the messagelist, excluding the pending message
                    updateMessageList(updateList, "");

                    // The attachment is restored only if it still holds one; a text-only send
                    // leaves mUploadObject as it is.
                    MediaObject mediaObject = m.getPendingUploadObject();
                    if (mediaObject != null && mediaObject.hasAttachment()) {
                        // replace the attachement with the current one
                        mUploadObject = mediaObject;
                        Bitmap bitmap = mUploadObject.getBitmap();
                        showBitmap(getActivity(), bitmap);
                    }

                    if (!isResponseFieldActive()) {
                        // don't override anything in the response msg field
                        getResponseMessageField().setText(m.getMessageBody());
                    }

                    // A positive pending trigger time puts the composer back into scheduled mode
                    // at that time.
                    long eventTimestamp = m.getPendingEventTriggerTimestamp();
                    if (eventTimestamp > 0) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(eventTimestamp);

                        setScheduledMessageDate(c);
                    }
                }

                // Re-evaluates send and save-draft for the refilled composer.
                updateButtonStates();

                // An empty failure message shows no dialog.
                if (!TextUtils.isEmpty(message)) {
                    //show error message
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface di, final int which) {
                                    di.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }


        });

    }
	
	/**
	 * Callback the host activity must implement, checked in onAttach.
	 */
	public interface ThreadDetailFragmentListener {
        public void setWaitingForActivityResult(boolean value);
	}

    /**
     * Points at the host activity between onAttach and onDetach and at the do-nothing listener
     * afterwards.
     */
    private ThreadDetailFragmentListener mThreadDetailFragmentListener;

    // Create dummy event listener so we don't need to check for null before invoking
    private ThreadDetailFragmentListener mDummyListener = new ThreadDetailFragmentListener() {
        @Override
        public void setWaitingForActivityResult(boolean value) {
        }
    };

    /**
     * Group threads store every number in one phone-number string joined by '|'; with no current
     * contact or an empty number the thread counts as a single conversation.
     */
    private boolean isGroupConversation() {
        return (CurrentlyViewedContact.getCurrentlyViewedContact() != null && !TextUtils.isEmpty(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber()))
                ? CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber().contains("|")
                : false;
    }

    /**
     * Picks the title text size from the group or single dimension; getDimension returns pixels,
     * hence COMPLEX_UNIT_PX.
     */
    private void doUIChangesBasedOnOrientation() {
        float tSize = getResources().getDimension(isGroupConversation() ? R.dimen.detail_title_textsize_group : R.dimen.detail_title_textsize_single);
        getMessengerTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);
    }

    /**
     * Reloads the first page with the spinner and updates the thread's row in the thread list;
     * performDeleteAll uses it when scheduled messages survive a delete-all.
     */
    private void refreshMessageList() {
        displayMessages(CurrentlyViewedContact.getCurrentlyViewedContact(), true, 0, MAX_DISPLAY);

        // update the thread header
        getThreadListFragment().updateThreadMessageList(CurrentlyViewedContact.getCurrentlyViewedContact());
    }

    /**
     * Gets the thread messages for the specified contact.
     *
     * @param contact
     * @param start
     * @param fetchCount
     * @param showSpinner
     */
    private void displayMessages(final Contact contact, final boolean showSpinner, final int start, final int fetchCount) {
        // When offline this returns before anything changes, so the attachment and current rows
        // stay.
        if (!isNetworkConnected()) {
            // exit since we're not connected
            return;
        }

        // Any pending attachment is dropped on every fetch, load-more pages included.
        resetAttachmentSection();

        // For pages after the first, the current top row's id becomes the anchor: onPostExecute
        // appends the existing rows after the older ones and scrolls back to that row. A start of
        // 0 is a fresh load with no anchor.
        String messageId = start == 0 ? "" : getMessageListViewAdapter().getItem(0).getMessageID();
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "displayMessages - firstVisibleMessageId: "  + messageId);
        }

        // Only one fetch runs at a time; the earlier one's result is discarded through
        // isCancelled.
        if (mGetMessagesAsyncTask != null) {
            mGetMessagesAsyncTask.cancel(true);
        }

        // The task captures the contact, range and anchor now, so a later contact switch does not
        // change what this request asks for.
        mGetMessagesAsyncTask = new GetMessagesAsyncTask(contact, start, fetchCount, messageId, showSpinner);
        mGetMessagesAsyncTask.execute();
    }

    /**
     * Fetches one page of a contact's thread and renders it. It requests one row more than the
     * page size, derives mHasMore from whether that extra row came back, reverses the server's
     * order, and on failure brings back the previous contact and rows.
     */
    private class GetMessagesAsyncTask extends AsyncTask<Void, Void, ServerResponse> {
        private Contact mContact;
        private int mStart;
        private int mFetchCount;
        private boolean mShowSpinner;
        String mMessageId;

        public GetMessagesAsyncTask(Contact contact, int start, int fetchCount, String messageId, boolean showSpinner) {
            mContact = contact;
            mStart = start;
            mFetchCount = fetchCount;
            mShowSpinner = showSpinner;
            mMessageId = messageId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Load-more pages pass false so only fresh loads show the spinner.
            if (mShowSpinner) {
                getThreadDetailProgressBar().setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "GetMessagesAsyncTask#doInBackground - contact is null: " + (mContact == null));
            }

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "GetMessagesAsyncTask#doInBackground = start=" + mStart);
            }

            // With no contact no request is sent and onPostExecute takes the failure branch with a
            // null response.
            if (mContact == null) {
                return null;
            }

            String phoneNumberClean = mContact.getContactPhoneNumberClean();
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "GetMessagesAsyncTask#doInBackground - phoneNumberClean=" + phoneNumberClean);
            }

            String numberToUse = mContact.getContactPhoneNumberClean();
            // One extra row is requested so the reply tells whether older rows exist: a page of 15
            // sends num=16.
            int num = mFetchCount + 1;

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "GetMessagesAsyncTask#doInBackground - start="+mStart + ", fetchCount=" + mFetchCount + ", fetchNum=" + num + ", phoneNumberClean=" + numberToUse);
            }

            List requestParams = new ArrayList();
            // start_range is the number of rows already loaded, so the server skips those.
            requestParams.add(new BasicNameValuePair("start_range", "" + mStart));
            requestParams.add(new BasicNameValuePair("num", "" + num));

            // The clean number is URL-encoded before it is added; if encoding fails, the error is
            // logged and the unencoded number is sent.
            try {
                numberToUse = URLEncoder.encode(numberToUse, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "error", e);
            }

            requestParams.add(new BasicNameValuePair("phone_num_clean", numberToUse ));

            ServerResponse serverResponse = ServerRequestCallable.sendPostRequest("/content?function=GetMessages", requestParams);
            return serverResponse;
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "GetMessagesAsyncTask#onPostExecute - isAdded=" + isAdded());
            }

            // A detached fragment or a cancelled task skips rendering, but the spinner is still
            // hidden at the end.
            if (isAdded() && !isCancelled()) {

                if (serverResponse != null && serverResponse.getResponseCode() == 0) {
                    try {
                        List messageList = new ArrayList();
                        JSONObject jsonObject = new JSONObject(serverResponse.getJsonString());
                        JSONArray messages = jsonObject.getJSONArray("messages");
                        if (messages != null) {
                            // With a page of 15: 16 rows returned sets mHasMore true and endIndex
                            // 15, so indexes 14 down to 0 are used and index 15 is dropped; 9 rows
                            // returned sets mHasMore false and indexes 8 down to 0 are used.
                            mHasMore = messages.length() > mFetchCount;
                            int endIndex = mHasMore ? mFetchCount : messages.length();
                            // Walking the array backwards reverses the server's order before the
                            // rows are listed.
                            for (int i = endIndex - 1; i >= 0; i--) {
                                JSONObject m = messages.getJSONObject(i);
                                Message message = mMessageHelper.getMessageFromJSON(new JSONHelper(m));
                                messageList.add(message);
                            }

                            // For a load-more page the rows already shown are appended after the
                            // fetched ones, so the older rows end up above them.
                            if (!TextUtils.isEmpty(mMessageId)) {
                                ThreadDetailArrayAdapter sma = (ThreadDetailArrayAdapter) getMessageListView().getAdapter();
                                for (int i = 0; i < sma.getCount(); i++) {
                                    messageList.add(sma.getItem(i));
                                }
                            }
                        }

                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "GetMessagesAsyncTask#onPostExecute - messageList size: " + messageList.size());
                        }

                        if (messageList.size() > 0) {

                            renderMessageListView(messageList, mMessageId);

                        } else {
                            // An empty first page is reported to the thread list with true;
                            // renderMessageListView reports an empty list with false.
                            getThreadListFragment().noDataForSelectedThread(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "GetMessagesAsyncTask#onPostExecute - error", e);

                        // A reply that cannot be parsed brings back the previous contact and rows,
                        // puts the thread list selection back and shows a retrieval error.
                        if (mPreviousContact != null) {
                            // restore view to previous contact
                            CurrentlyViewedContact.setCurrentlyViewedContact(mPreviousContact);
                            setThreadInfo();

                            if (mPreviousMessageList != null && mPreviousMessageList.size() > 0) {
                                renderMessageListView(mPreviousMessageList, mMessageId);
                            }
                        }

                        getThreadListFragment().resetToPreviouslyPressedPosition();
                        showMessage(getString(R.string.genericError), getString(R.string.messagesRetrievalError));
                    }
                } else {
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "GetMessagesAsyncTask#onPostExecute - phoneNumberClean/responseCode: " + (mContact != null ? mContact.getContactPhoneNumberClean() : "") + "/" + (serverResponse != null ? serverResponse.getResponseCode() : ""));
                    }

                    // Failures, including a null response when there was no contact, bring back
                    // the previous contact and rows as well.
                    if (mPreviousContact != null) {
                        // restore view to previous contact
                        CurrentlyViewedContact.setCurrentlyViewedContact(mPreviousContact);
                        setThreadInfo();

                        if (mPreviousMessageList != null && mPreviousMessageList.size() > 0) {
                            renderMessageListView(mPreviousMessageList, mMessageId);
                        }
                    }

                    getThreadListFragment().resetToPreviouslyPressedPosition();
                    // Clears the adapter's fetching flag so the user can ask for the page again,
                    // and shows the load-more control when the top is in view.
                    showLoadMoreButton();
                    // A connectivity error is shown only when a response exists; the no-contact
                    // case fails silently.
                    if (serverResponse != null) {
                        mAppActivity.showConnectivityError(serverResponse.getResponseCode());
                    }
                }
            }

            // Runs on every path, including skipped and cancelled results, so the spinner never
            // stays on after a task ends.
            getThreadDetailProgressBar().setVisibility(View.GONE);
        }
    }

    /**
     * Draws the header for the current contact. Group threads get a title of up to two lines
     * ending in an ellipsis and no avatar or dial button; single threads get a one-line title, the
     * avatar and the dial button.
     */
    private void setThreadInfo() {
        if (CurrentlyViewedContact.getCurrentlyViewedContact() == null) {
            return;
        }

        doUIChangesBasedOnOrientation();

        getMessengerTitleView().setText(CurrentlyViewedContact.getCurrentlyViewedContact().getDisplayName());

        if (isGroupConversation()) {
            getMessengerTitleView().setMaxLines(2);
            getMessengerTitleView().setEllipsize(TextUtils.TruncateAt.END);
            getMessengerTitleView().setSingleLine(false);

            getMessengerImage().setVisibility(View.GONE);
            getDialFromPhoneButton().setVisibility(View.GONE);
        } else {
            getMessengerTitleView().setMaxLines(1);
            getMessengerTitleView().setSingleLine(true);

            getMessengerImage().setVisibility(View.VISIBLE);
            getDialFromPhoneButton().setVisibility(View.VISIBLE);

            // Only single threads load an avatar.
            updateAvatar();
        }
    }

    /**
     * Shows the cached contact image when present; otherwise starts an image request with a circle
     * transform and the same placeholder for loading and for errors. Any exception or
     * out-of-memory is recorded to crash reporting instead of being thrown.
     */
    private void updateAvatar() {
        if (isAdded()) {
            try {
                String phoneNumber = CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber();
                String phoneNumberClean = CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean();

                PicassoHelper picassoHelper = PicassoHelper.getInstance();

                // The cache key is built from both the raw and the clean number, the same pair
                // used for the request below.
                String cacheKey = picassoHelper.getContactImageCacheKey(phoneNumber, phoneNumberClean);
                Bitmap contactImage = picassoHelper.getContactImageFromCache(cacheKey);
                boolean inCache = contactImage != null ? true : false;

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "setContactImageToView - cacheKey=" + cacheKey + ", inCache=" + inCache);
                }

                if (!inCache) {
                    PicassoHelper.getInstance().getContactImageRequestCreator(phoneNumber, phoneNumberClean)
                            .transform(new CircleTransform())
                            .noFade()
                            .placeholder(R.drawable.mt_placeholder)
                            .error(R.drawable.mt_placeholder)
                            .into(getMessengerImage());
                } else {
                    getMessengerImage().setImageBitmap(contactImage);
                }
            } catch (OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Handles message acknowledgements for the thread on screen; when a listed row was updated it
     * aborts an ordered broadcast so lower-priority receivers do not also handle it.
     */
    private BroadcastReceiver mUpdateMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updated = updateMessageStatus(context, intent);

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "mUpdateMessageReceiver - onReceive messageUpdated: " + updated);
            }

            // abortBroadcast is only valid for ordered broadcasts, hence the isOrderedBroadcast
            // check.
            if (updated && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    };

    /**
     * Applies scheduled-event updates from the MSG_JSON extra, whose event_update_notify object
     * becomes a ScheduledEvent; parse failures are only logged.
     */
    private BroadcastReceiver mUpdateEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String msgJsonString = intent.getExtras().getString("MSG_JSON");

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "mUpdateEventReceiver - msg_json: " + msgJsonString);
            }

            try {
                JSONHelper jsonHelper = new JSONHelper(new JSONObject(msgJsonString));
                ScheduledEvent event = new ScheduledEvent(jsonHelper.getJSONObject("event_update_notify"));
                // The raw JSON is kept on the event alongside the parsed fields.
                event.setJsonString(msgJsonString);
                updateMessageEventStatus(event);

            } catch (Exception e) {
                Log.e(TAG, "mUpdateEventReceiver - error", e);
            }
        }

    };

    /**
     * Shows the given rows, or tells the thread list there is no data for this thread when the
     * list is empty.
     */
    private void renderMessageListView(List messageList, String firstVisibleMessageId) {
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "renderMessageListView - messageList size; " + messageList.size());
        }

        if (messageList.size() > 0) {
            updateMessageList(messageList, firstVisibleMessageId);
        } else {
            getThreadListFragment().noDataForSelectedThread(false);
        }
    }

    /**
     * On every edit the composer stops counting as a saved draft and send and save-draft are
     * re-evaluated; emptying the field also detaches the composer from its pending draft.
     */
    private final TextWatcher mResponseFieldTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The draft insertion path sets mDraftSaved again after its setText, so this reset
            // only sticks for user edits.
            mDraftSaved = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateButtonStates();

            if (mPendingDraft != null && TextUtils.isEmpty(s)) {
                mPendingDraft = null;
            }
        }
    };

    /**
     * Merges one message into the displayed rows and rebuilds the adapter. A row with the same
     * server id or pending id is replaced at its position; otherwise the message is appended. The
     * new list is also written into the retained ThreadDetailState when one exists.
     */
    public void addMessageToList(Message message) {
        String body = message.getMessageBody();

        try {
            // Server copies of outgoing new_content messages from source client 33 are dropped
            // here; any exception in this check is logged and the message goes on.
            boolean isFromTablet_outbound = ("new_content".equals(message.getJsonKey()) && message.getInboxOutbox() == ApplicationConstants.MESSAGE_INDICATOR_OUTGOING && message.getSourceClient() == Integer.parseInt("33"));
            if (isFromTablet_outbound) {
                // "new_content" message received from the server
                // but that came from the tablet, so ignore it
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "addMessageToList - outbound message from tablet received. dropping it.");
                }
                return;
            }

        } catch (Exception e) {
            Log.w(TAG, "addMessageToList - error: " + e.getMessage());
        }

        // Messages for other threads are ignored; trimmed clean numbers are compared, and a
        // current contact must exist.
        boolean isForCurrentThread = message.getContactPhoneNumberClean().trim().equals(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean().trim());

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ", message phone number clean=" + message.getContactPhoneNumberClean() + ", current contact phone number clean=" + CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean() + ", isForCurrentThread=" + isForCurrentThread);
        }

        if (!isForCurrentThread) {
            return;
        }

        // With no adapter there is nothing to merge into.
        ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();
        if (sendMessageAdapter == null) {
            return;
        }

        int messageCount = sendMessageAdapter.getCount();

        List newList = new ArrayList();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ", message messageid=" + message.getMessageID() + ", pendingid=" + message.getPendingID());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ", count=" + messageCount);
        }

        // Messages without a server id skip the id lookup and keep -1.
        int existingMessagePosition = -1;
        if (!TextUtils.isEmpty(message.getMessageID())) {
            existingMessagePosition = sendMessageAdapter.getMessagePosition(message.getMessageID());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ", existingMessagePosition: " + existingMessagePosition);
        }

        // Only positive pending ids are looked up, matching the ids sendSingleMessage creates.
        int pendingMessagePosition = -1;
        if (message.getPendingID() > 0) {
            pendingMessagePosition = sendMessageAdapter.getPendingMessagePosition(message.getPendingID());
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ", pendingMessagePosition: " + pendingMessagePosition);
        }

        // A copy of the rows is edited so the adapter keeps its rows until the rebuild.
        for (int i = 0; i < messageCount; i++) {
            newList.add(sendMessageAdapter.getItem(i));
        }

        // The insert position is computed before either removal. Rows [A,B,P,C] with the
        // placeholder P at 2 and no server-id match give insertPosition 2; removing P leaves
        // [A,B,C] and the message goes in at 2, giving [A,B,M,C].
        int insertPosition = Math.max(pendingMessagePosition, existingMessagePosition);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ", insertPosition: " + insertPosition);
        }

        if (pendingMessagePosition > -1) {
            newList.remove(pendingMessagePosition);

            // Removing the placeholder shifts later rows up by one, so a server-id match after it
            // moves down by one before its own removal.
            if (existingMessagePosition > pendingMessagePosition) {
                existingMessagePosition--;
            }
        }

        if (existingMessagePosition > -1) {
            newList.remove(existingMessagePosition);
        }

        // A position of 0, or one at or past the shortened list's end, falls back to appending at
        // the bottom.
        if (insertPosition > 0 && insertPosition < newList.size()) {
            newList.add(insertPosition, message);
        } else {
            newList.add(message);
        }

        int firstVisiblePosition = getCurrentFirstVisiblePosition();
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ",  messageList size=" + newList.size() + ", currentFirstVisiblePosition: " + firstVisiblePosition);
        }

        String firstVisibleMessageId = firstVisiblePosition >= 0 ? getMessageListViewAdapter().getItem(firstVisiblePosition).getMessageID() : "";
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "addMessageToList - body: " + body + ",  messageList size=" + newList.size() + ", firstVisibleMessageId: " + firstVisibleMessageId);
        }

        // Rebuilds without an anchor, so the list lands at its default selection.
        updateMessageList(newList, "");

        ThreadDetailState state = MyApp.getInstance().getThreadDetailState();
        if (state != null) {
            state.setRetainedMessageList(newList);
        }

        // Writes the state back even when it was null, which leaves MyApp without retained state.
        MyApp.getInstance().setThreadDetailState(state);
    }

    /**
     * Returns -1 when the list is empty or its last row is visible; otherwise returns
     * mTriggerPosition.
     */
    private int getCurrentFirstVisiblePosition() {
        if (getMessageListView() != null && getMessageListView().getCount() > 0) {
            return getMessageListView().getLastVisiblePosition() == getMessageListView().getCount() - 1  ? -1 : mTriggerPosition;
        }
        return -1;
    }

    /**
     * Rebuilds the list from scratch: a new ThreadDetailArrayAdapter is built for the given rows
     * with the current has-more flag and the group flag, then the list scrolls. With an anchor id
     * it selects that row, offset from the top by the progress wrapper height plus spacing; with
     * no anchor, or one not in the list, it selects Integer.MAX_VALUE.
     */
    private synchronized void updateMessageList(final List messageList, final String firstVisibleMessageId) {
        final ThreadDetailListView listView = getMessageListView();

        int firstVisiblePosition = Integer.MAX_VALUE;

        // Finds the first row whose message id equals the anchor; an empty anchor skips the
        // search.
        if (!TextUtils.isEmpty(firstVisibleMessageId)) {
            for (int i = 0; i < messageList.size(); i++) {
                Message message = ((Message) messageList.get(i));

                if (message.getMessageID().equals(firstVisibleMessageId)) {
                    firstVisiblePosition = i;
                    break;
                }
            }
        }

        // The offset leaves room for the load-more wrapper above the anchored row.
        int firstVisibleOffSet = -1;
        if (firstVisiblePosition != Integer.MAX_VALUE) {
            int offset = getResources().getDimensionPixelOffset(R.dimen.thread_detail_progress_wrapper_height);
            offset += getResources().getDimensionPixelOffset(R.dimen.thread_detail_spacing);
            firstVisibleOffSet = offset;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateMessageList - firstVisiblePosition: " + firstVisiblePosition + ", firstVisibleOffSet: " + firstVisibleOffSet);
        }

        ThreadDetailArrayAdapter sma = new ThreadDetailArrayAdapter(this, getActivity(), getClonedLayoutInflater(), listView, messageList, mHasMore, isGroupConversation());

        if (firstVisibleOffSet != -1) {
            listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffSet);
        } else {
            listView.setSelection(firstVisiblePosition);
        }

        addOrRemoveMessageListHeader();
    }

    private void addOrRemoveMessageListHeader() {
      int threadCount = (CurrentlyViewedContact.getCurrentlyViewedContact() != null ? CurrentlyViewedContact.getCurrentlyViewedContact().getMessagesThreadCount() : 0);

      int messageCount = (getMessageListViewAdapter() != null ? getMessageListViewAdapter().getCount() : 0);
    }

    /**
     * Loads the next older page. The adapter's fetching flag blocks repeated requests until it is
     * cleared; showLoadMoreButton clears it after a failed fetch and a new adapter starts without
     * it.
     */
    private void getMessages() {
        if (getMessageListViewAdapter().getAlreadyFetchingMore()) {
            // already fetching message so don't do it again
            return;
        }
        getMessageListViewAdapter().setAlreadyFetchingMore(true);

        Analytics.get().recordKissMetricsEvent("Click-See-More-Msgs");

        int itemCount = getMessageListView().getAdapter().getCount();
        // The page size equals the rows already loaded, capped at 500, so the loaded history
        // doubles each time: 15 rows loaded asks for 15 more from 15, 40 asks for 40, 600 asks for
        // 500; an empty list asks for MAX_DISPLAY.
        int fetchCount = itemCount == 0 ? MAX_DISPLAY : itemCount;
        fetchCount = (fetchCount > 500 ? 500 : fetchCount);

        displayMessages(CurrentlyViewedContact.getCurrentlyViewedContact(), false, itemCount, fetchCount);
    }

    private void showLoadMoreButton() {
        // Clears the fetching flag first so the user can try again.
        getMessageListViewAdapter().setAlreadyFetchingMore(false);

        ThreadDetailListView messageListView = getMessageListView();
        // The load-more control on the first child reappears only when the list is scrolled to the
        // very top and more rows exist.
        if (messageListView != null && messageListView.getFirstVisiblePosition() == 0 && mHasMore) {
            ThreadDetailItem view = (ThreadDetailItem) messageListView.getChildAt(0);
            if (view != null) {
                view.showLoadMoreView(true, false);
            }
        }
    }

    /**
     * Returns null until a ThreadDetailArrayAdapter has been set on the list.
     */
    private ThreadDetailArrayAdapter getMessageListViewAdapter() {
        return (ThreadDetailArrayAdapter) getMessageListView().getAdapter();
    }

    /**
     * Opens a thread by clean number. An empty number makes the thread list return to its previous
     * selection; otherwise the thread header with that number is passed on, and a number without a
     * header stops at the null check of the Contact overload.
     */
    private void setViewedContact(String phoneNumberClean) {
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "setViewedContact - phoneNumberClean=" + phoneNumberClean);
        }

        // A draft-save listener from the thread list belongs to the previous contact, so it is
        // dropped on switching.
        mDraftSaveCompleteListener = null;

       if (!TextUtils.isEmpty(phoneNumberClean)) {
           setViewedContact(getThreadListFragment().getThreadHeader(phoneNumberClean));
       } else {
           getThreadListFragment().restToPrevious();
       }
    }

    /**
     * Switches the pane to another contact. The old current contact is kept in mPreviousContact
     * before the shared holder is replaced, so a failed fetch can go back to it. Notifications for
     * the new number are cleared, MyApp learns which number is visible, and the composer's draft
     * and schedule are reset before the first page is fetched.
     */
    public void setViewedContact(Contact contact) {
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "setViewedContact - contact is null " + (contact == null));
        }

        if (contact != null) {

            // A fetch for the previous contact is cancelled so its result cannot fill this thread.
            if (mGetMessagesAsyncTask != null && !mGetMessagesAsyncTask.isCancelled()) {
                mGetMessagesAsyncTask.cancel(true);
            }

            // The has-more flag is reset so the new contact's first page decides it.
            mHasMore = false;
            // Set while the composer is reset so text-watcher calls cannot enable the save-draft
            // button.
            mPopulatingView = true;

            mPreviousContact = CurrentlyViewedContact.getCurrentlyViewedContact();

            Util.clearNotificationsForNumber(getActivity(), contact.getContactPhoneNumberClean());

            CurrentlyViewedContact.setCurrentlyViewedContact(contact);

            MyApp.getInstance().setVisibleCleanPhoneNumber(contact.getContactPhoneNumberClean());

            setThreadInfo();

            mPendingDraft = null;
            // A schedule chosen for the previous contact is cleared.
            setScheduledMessageDate(null);

            displayContactMessages(CurrentlyViewedContact.getCurrentlyViewedContact());
            displayDraftCount(CurrentlyViewedContact.getCurrentlyViewedContact());

            // The save-draft button is disabled only after mPopulatingView is cleared, because
            // enableSaveDraftButton ignores calls while it is set.
            mPopulatingView = false;

            enableSaveDraftButton(false);
        }
    }

    /**
     * Clears the composer text, copies the current rows into mPreviousMessageList, installs an
     * empty adapter so the old thread disappears at once, and fetches the first page with the
     * spinner.
     */
    private void displayContactMessages(final Contact contact) {
        getResponseMessageField().setText("");

        mPreviousMessageList = new ArrayList();
        ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();
        if (sendMessageAdapter != null) {
            for (int i = 0; i < sendMessageAdapter.getCount(); i++) {
                mPreviousMessageList.add(sendMessageAdapter.getItem(i));
            }
        }

        // The empty adapter is built with has-more false and the group flag of the newly current
        // contact.
        new ThreadDetailArrayAdapter(this, getActivity(), getClonedLayoutInflater(), getMessageListView(), new ArrayList(), false, isGroupConversation());

        displayMessages(contact, true, 0, MAX_DISPLAY);
    }

    /**
     * Reports unsaved composer content: text, or a visible attachment thumbnail, that does not
     * match a saved draft.
     */
    public boolean isResponseFieldActive() {
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "isResponseFieldActive - mDraftSaved=" + mDraftSaved);
        }
        return (getResponseMessageField() != null && !mDraftSaved && (!TextUtils.isEmpty(getResponseMessageField().getText()) || getAttachedImageWrapper().getVisibility() == View.VISIBLE));

    }

    /**
     * True when the attachment has a bitmap and the text, with newlines removed and then trimmed,
     * is empty; a field holding only spaces and line breaks next to an image counts as
     * picture-only.
     */
    public boolean isPictureOnly() {
        String message = getMessage().replace("\n", "");
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "isPictureOnly - message=[" + message + "]");
        }

        boolean hasPicture = false;
        // An attachment restored from a draft key has no bitmap, so it does not count here.
        if (mUploadObject != null && mUploadObject.getBitmap() != null) {
            hasPicture = true;
        }
        boolean hasMessage = !TextUtils.isEmpty(message.trim());

        boolean r = false;

        if (!hasMessage && hasPicture) {
            r = true;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "isPictureOnly - hasMessage=" + hasMessage + ", hasPicture=" + hasPicture + ", r=" + r);
        }
        return r;
    }

    /**
     * Adds the optimistic row for a send. It carries the pending id, the composer text, the
     * attachment and its bitmap, and the trigger time, which processSendMessageFailure uses to
     * refill the composer. The caller must run this before clearing the composer, since every
     * value is read from it.
     */
    private Message addInProgressMessageToList(long pendingID) {

        Message m = new Message();
        m.setPendingID(pendingID);
        m.setInboxOutbox(61);
        m.setContactPhoneNumberClean(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean());
        m.setInProgress(true);

        if (mUploadObject != null) {

            m.setPendingUploadObject(mUploadObject);

            Bitmap  bitmap = mUploadObject.getBitmap();
            m.setPendingBitmap(bitmap);

        }

        m.setMessageBody(getResponseMessageField().getText().toString());
        m.setPendingEventTriggerTimestamp(getEventTriggerTimestamp());


        // The row has no server id, so addMessageToList matches it only by pending id; as a new
        // row it is appended.
        addMessageToList(m);

        getMessageListView().setSelection(Integer.MAX_VALUE);

        return m;
    }

    /**
     * Blocks a second send while one is in flight; the scan runs from the newest row back to the
     * first in-progress row, and a dialog explains the refusal.
     */
    private boolean alreadyHasPendingMessage() {
        ThreadDetailArrayAdapter sendMessageAdapter = getMessageListViewAdapter();
        if (sendMessageAdapter == null) {
            return false;
        }

        int count = sendMessageAdapter.getCount();

        boolean hasPending = false;
        if (count > 0) {

            // Placeholders are appended at the bottom, so scanning from the end usually finds one
            // sooner.
            for (int i = count - 1; i >= 0; i--) {
                Message m = sendMessageAdapter.getItem(i);
                if (m != null && m.getInProgress()) {
                    hasPending = true;
                    break;
                }
            }

            if (hasPending) {

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.send_with_pending_error_text)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface di, final int which) {
                            di.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } catch (Exception e) {
                    Log.e(TAG, "showFatalMessage - error", e);
                }
            }
        }

        return hasPending;
    }

    /**
     * Ensures that the selected contact can support the number of recipients chosen.
     */
    private boolean isValidRecipientCount() {
        // Counts recipients by splitting on '|': 'a|b|c' gives 3, and a number without a bar
        // counts as 1. Above MAX_RECIPIENTS the limit dialog is shown and the send stops.
        int isValidRecipientCount = 1;

        if (CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber().contains("|")) {
            isValidRecipientCount = CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber().split("\\|").length;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "isValidRecipientCount - isValidRecipientCount: " + isValidRecipientCount + ", MAX_RECIPIENTS: " + MAX_RECIPIENTS);
        }

        if (isValidRecipientCount > MAX_RECIPIENTS) {
            showMaxRecipientsModal();
            return false;
        }

        return true;
    }

    /**
     * Runs the send: recipient limit, connectivity and pending-send checks first, then the shared
     * send adapter gets the draft, context and listener. On a successful validation the
     * placeholder is added, the composer is cleared, and the upload or text send runs on a
     * background thread.
     */
    private void sendSingleMessage() {
        if (!isValidRecipientCount()) {
            return;
        }

        if (!isNetworkConnected()) {
            return;
        }

        if (alreadyHasPendingMessage()) {
            return;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "sendSingleMessage - mPendingDraft:" + (mPendingDraft != null ? mPendingDraft.getDraftId() : ""));
        }
        // The adapter receives the draft even when it is null, so a draft from an earlier send is
        // not carried over.
        mSendMessageAdapter.setDraft(mPendingDraft);

        mSendMessageAdapter.setContext(getActivity());
        mSendMessageAdapter.setSendMessageButtonListener(this);

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "sendSingleMessage - mUploadObject is null ("+(mUploadObject == null)+"), hasAttachment=" + (mUploadObject != null && mUploadObject.hasAttachment()));
        }

        // Validation is skipped when an attachment is present, so an image with no text can be
        // sent.
        String error = mUploadObject != null && mUploadObject.hasAttachment() ? "" : mSendMessageAdapter.validate();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "sendSingleMessage - validationMessage: " + error);
        }

        if (TextUtils.isEmpty(error)) {

            // The current time in milliseconds becomes the pending id that the success and failure
            // callbacks use to find this row.
            Message m = addInProgressMessageToList(System.currentTimeMillis());

            // The composer, schedule and attachment are cleared only after the placeholder has
            // copied them.
            getResponseMessageField().setText("");

            setScheduledMessageDate(null);

            resetAttachmentSection();

            new AsyncTask<Message, Void, Void>() {

                @Override
                protected Void doInBackground(Message... params) {
                    Message message = params[0];

                    // A new image, with a bitmap but no blob id yet, goes through the attachment
                    // upload; an attachment that already has a blob id, such as one from a draft,
                    // is sent with the text path.
                    if (message != null && message.getPendingUploadObject() != null && TextUtils.isEmpty(message.getPendingUploadObject().getBlobId()) && message.getPendingUploadObject().getBitmap() != null) {
                        mSendMessageAdapter.sendAttachmentToPhone(message);
                    } else {
                        mSendMessageAdapter.sendTextToPhone(message);
                    }

                    return null;
                }
            }.execute(m);

        } else {
            // The adapter's validation message is shown and the composer keeps its content.
            showMessage("Error", error);

        }
    }

    /**
     * Asks whether to refresh the contact's photo from the phone; group threads, a missing contact
     * and a missing or finishing activity all return without a dialog.
     */
    private void refreshContactPhotoFromPhone() {
        if (isGroupConversation() || CurrentlyViewedContact.getCurrentlyViewedContact() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format(getString(R.string.refreshPhoneContactPhotos), CurrentlyViewedContact.getCurrentlyViewedContact().getDisplayName()));

        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                performRefreshContactPhotoFromPhone();
            }
        });

        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	/**
	 * Asks whether to dial the contact from the phone; a missing contact shows the general app
	 * error instead.
	 */
	private void dialFromPhone() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

        if (CurrentlyViewedContact.getCurrentlyViewedContact() == null) {
            MyApp.getInstance().showGeneralAppError(getActivity());
            return;
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format(getString(R.string.dialPhoneConfirmMessage), CurrentlyViewedContact.getCurrentlyViewedContact().getDisplayName()));

		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				performDialFromPhone();
			}
		});
		
		builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Requests a new photo for the number from the phone in the background, first setting MyApp's
     * photo-refresh flag, with the loading dialog shown until the request call returns.
     */
    private void performRefreshContactPhotoFromPhone() {
        if (!isNetworkConnected()) {
            return;
        }

        mAppActivity.showLoadingDialog();

        Analytics.get().recordKissMetricsEvent("refresh-single-contact-photo");

        String phoneNumber = CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "performRefreshContactPhotoFromPhone - phoneNumber:" + phoneNumber);
        }

        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                String phoneNumberClean = params[0];
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "doInBackground - phoneNumberClean:" + phoneNumberClean);
                }
                List cleanNumbers = new ArrayList();
                cleanNumbers.add(phoneNumberClean);

                MyApp.getInstance().setContactPhotoRefreshTriggered(true);
                // The request takes a list, here with one number.
                ContactHelper.getInstance().requestNewContactPhotoFromPhone(cleanNumbers);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                mAppActivity.dismissLoadingDialog();
            }

        }.execute(phoneNumber);
    }
	
	/**
	 * Sends a MAKE_AUTOMATED_CALL action for the contact's number with the current time in
	 * milliseconds as its action data. On a valid reply the thread reloads from the start with as
	 * many rows as are shown: 40 shown rows reload 40, an empty list reloads MAX_DISPLAY.
	 */
	private void performDialFromPhone() {
		if (!isNetworkConnected()) {
			return;
		}

        Analytics.get().addData("action", "dial").recordKissMetricsEvent("thread-header-action");

		mAppActivity.showLoadingDialog();

        String phoneNumber = CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber();

		if (Log.shouldLogToDatabase()) {
			Log.db(TAG, "dialFromPhone - phoneNumber:" + phoneNumber);
		}

		new AsyncTask<String, Void, ServerResponse>() {

			@Override
			protected ServerResponse doInBackground(String... params) {
				String phoneNumberClean = params[0];
				if (Log.shouldLogToDatabase()) {
					Log.db(TAG, "doInBackground - phoneNumberClean:" + phoneNumberClean);
				}

				SendSetup sendSetup = new SendSetup(SendAction.MAKE_AUTOMATED_CALL);
				sendSetup.setPhoneNumber(phoneNumberClean);
				sendSetup.setActionData("" + new Date().getTime());
                return mMessageHelper.sendToPhone(sendSetup);

            }

			@Override
			protected void onPostExecute(ServerResponse serverResponse) {
				// The dialog closes before the isAdded check so it also closes if the fragment
				// left meanwhile.
				mAppActivity.dismissLoadingDialog();
				if (isAdded()) {
					if (serverResponse.getResponseCode() == 0) {
						String jsonString = serverResponse.getJsonString();
						// A response code of 0 with a body that isValidSendToPhoneResponse rejects
						// causes no reload and no message.
						if (isValidSendToPhoneResponse(jsonString)) {

							if (Log.shouldLogToDatabase()) {
								Log.db(TAG, "onPostExecute - response: " + jsonString);
							}

							// reload the thread messages
							int messageSize = getMessageListView().getAdapter().getCount();

							int itemCount = messageSize == 0 ? MAX_DISPLAY : messageSize;
							displayMessages(CurrentlyViewedContact.getCurrentlyViewedContact(), true, 0, itemCount);
						}
					} else {
						mAppActivity.showConnectivityError(serverResponse.getResponseCode());
					}
				}
			}

		}.execute(phoneNumber);
	}
	
	/**
	 * Asks whether to delete the whole thread, naming the contact in the question.
	 */
	private void deleteAll() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(String.format(getString(R.string.deleteAllSmsConfirmMessage), CurrentlyViewedContact.getCurrentlyViewedContact().getDisplayName()));
		
		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				performDeleteAll();
			}
		});
		
		builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Deletes every message of the thread on the server by clean number. num_deleted and
	 * num_not_deleted_scheduled each default to 0 when missing or not readable; the second becomes
	 * the new thread count. Example: 12 and 2 gives count 2, an info dialog and a reload; 12 and 0
	 * gives a success toast and, with count 0, removal from the thread list; 0 and 0 only informs.
	 */
	private void performDeleteAll() {
		if (!isNetworkConnected()) {
			return;
		}

        Analytics.get().addData("action", "delete").recordKissMetricsEvent("thread-header-action");

		mAppActivity.showLoadingDialog();

		new AsyncTask<String, Void, ServerResponse>() {

			@Override
			protected ServerResponse doInBackground(String... params) {
				String phoneNumber = params[0];
                return mMessageHelper.deleteAllForPhone(phoneNumber);
            }

			@Override
			protected void onPostExecute(ServerResponse serverResponse) {
				mAppActivity.dismissLoadingDialog();
				if (isAdded()) {
					if (serverResponse.getResponseCode() == 0) {
						String jsonString = serverResponse.getJsonString();

						if (Log.shouldLogToDatabase()) {
							Log.db(TAG, "onPostExecute - jsonString: " + jsonString);
						}

						// A body of ERROR, in any letter case, counts as a refused delete even
						// with response code 0.
						if (jsonString.trim().equalsIgnoreCase("ERROR")) {
							showMessage(getString(R.string.deleteAllSmsErrorTitle), getString(R.string.deleteAllSmsErrorMessage));
						} else {

							int numDeleted = 0;
							try {
								numDeleted = new JSONObject(jsonString).getInt("num_deleted");
							} catch (Exception e) {

							}

							int numNotDeletedScheduled = 0;
							try {
								numNotDeletedScheduled = new JSONObject(jsonString).getInt("num_not_deleted_scheduled");
							} catch (Exception e) {

							}

							CurrentlyViewedContact.getCurrentlyViewedContact().setMessagesThreadCount(numNotDeletedScheduled);

							// Scheduled messages are kept by the server, so the list reloads to
							// show only those.
							if (numNotDeletedScheduled > 0) {

								// scheduled messages were not deleted
		                        showMessage(getString(R.string.info), getString(R.string.thread_not_deleted_scheduled));
                                refreshMessageList();

							} else if (numDeleted == 0) {
								// no message deleted
								showMessage(getString(R.string.info), getString(R.string.thread_not_deleted_scheduled2));
							} else if (numDeleted > 0 && numNotDeletedScheduled == 0) {
								Toast.makeText(getActivity(), R.string.thread_delete_success, Toast.LENGTH_SHORT).show();

								// update thread listview
								refreshThreadListAfterThreadDelete(CurrentlyViewedContact.getCurrentlyViewedContact());

							}
						}
					} else {
						mAppActivity.showConnectivityError(serverResponse.getResponseCode());
					}
				}
			}
		}.execute(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean());
	}

    /**
     * Looks up a row's position by server message id in the current adapter.
     */
    public int getMessagePosition(String messageId) {
        int pos = getMessageListViewAdapter().getMessagePosition(messageId);

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "getMessagePosition - messageId: " + messageId + ", pos: " + pos);
        }

        return pos;
    }
	
	/**
	 * Handles an acknowledgement for a listed message: copies the server timestamp and status
	 * route onto the row, sets the phone-sent text for route 10 and clears it for other routes,
	 * then merges the row again. Returns true only when a row was found and updated, which lets
	 * the receiver abort the broadcast.
	 */
	private synchronized boolean updateMessageStatus(Context context, Intent intent) {
		String msgJsonString = intent.getExtras().getString("MSG_JSON");

		if (Log.shouldLogToDatabase()) {
			Log.db(TAG, "updateMessageStatus - msg_json: " + msgJsonString);
		}

		// The broadcast's MSG_JSON extra is turned into a Message through the message helper.
		Message message = mMessageHelper.getIncomingMessage(msgJsonString);
		String body = message.getMessageBody();

		if (Log.shouldLogToDatabase()) {
			Log.db(TAG, "updateMessageStatus - body: " + body +", incoming phonenumber clean=" + message.getContactPhoneNumberClean() + ", current phone number clean=" + CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean());
		}

        // Both numbers are trimmed and must be non-empty and equal; a missing current contact
        // gives an empty string and so no match.
        String contactFromThreadNumber = CurrentlyViewedContact.getCurrentlyViewedContact() != null ? CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean().trim() : "";
        String currentContactPhoneNumberClean = message.getContactPhoneNumberClean() != null ? message.getContactPhoneNumberClean().trim() : "";

        boolean isForCurrentThread = false;

        if (!TextUtils.isEmpty(currentContactPhoneNumberClean) && !TextUtils.isEmpty(contactFromThreadNumber) && currentContactPhoneNumberClean.equals(contactFromThreadNumber)) {
            isForCurrentThread = true;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateMessageStatus - body: " + body + ", phoneNumberCleansEqual=" + isForCurrentThread);
        }

		if (!isForCurrentThread) {
			return false;
		}

        boolean updateSuccessful = false;
		ThreadDetailArrayAdapter messageArrayAdapter = getMessageListViewAdapter();

		if (Log.shouldLogToDatabase()) {
			Log.db(TAG, "updateMessageStatus - body: " + body + ", messageArrayAdapter is null " + (messageArrayAdapter == null) + ", count=" + (messageArrayAdapter != null ? messageArrayAdapter.getCount() : 0));
		}

		// With no rows there is nothing to update and false is returned.
		if (messageArrayAdapter == null || messageArrayAdapter.getCount() == 0) {
			return updateSuccessful;
		}

		Integer messagePosition = messageArrayAdapter.getMessagePosition(message.getMessageID());

		if (Log.shouldLogToDatabase()) {
			Log.db(TAG, "updateMessageStatus - body: " + body + ", messagePosition: " + messagePosition);
		}

		// A message not yet in the list is not added here.
		if (messagePosition > -1) {
			try {
				Message m = messageArrayAdapter.getItem(messagePosition);
				m.setServerTimeStamp(message.getServerTimeStamp());
				m.setStatusRoute(message.getStatusRoute());

				if (message.getStatusRoute() == 10) {
                    m.setStatusText(getString(R.string.phoneSentMessage));
                } else {
                    m.setStatusText("");
                }

                // NOTE: addMessageToList() rebuilds the thread detail list view,
                // so no need to call messageArrayAdapter.notifyDataSetChanged() after
				addMessageToList(m);
                // Reached only when the row update and merge finished without an exception.
                updateSuccessful = true;
			} catch (Exception e) {
				Log.e(TAG, "updateMessageStatus - error", e);
			}
		}

        return updateSuccessful;
    }

    /**
     * Applies a scheduled-event update to the row whose message id equals the event's reference
     * id. An incoming status lower than the row's current one is ignored, so statuses only move
     * forward: current 3 with incoming 2 is skipped, and 3 with 3 is applied.
     */
    private void updateMessageEventStatus(ScheduledEvent event) {
        ThreadDetailArrayAdapter messageArrayAdapter = getMessageListViewAdapter();
        if (messageArrayAdapter.getCount() == 0) {
            return;
        }

        Integer messagePosition = messageArrayAdapter.getMessagePosition(event.getRefereceId());

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateMessageEventStatus - referenceId=" + event.getRefereceId() + ", messagePosition: " + messagePosition);
        }

        if (messagePosition > -1) {
            try {
                Message m = messageArrayAdapter.getItem(messagePosition);
                ScheduledEvent currentEvent = m.getScheduledScheduledEvent();

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "updateMessageEventStatus - current status: " + currentEvent.getStatus() + ", incoming status: " + event.getStatus());
                }

                if (currentEvent.getStatus() > event.getStatus()) {
                    // ignore this event triggered update
                    return;
                }

                // Both the event id and the whole event object are replaced so the context menu
                // sees the new status.
                m.setEventId(event.getEventId());
                m.setScheduledScheduledEvent(event);

                // reinsert the message so the list view shows the new status
                messageArrayAdapter.remove(m);
                messageArrayAdapter.insert(m, messagePosition);

            } catch (Exception e) {
                Log.e(TAG, "updateMessageEventStatus - error", e);
            }
        }

    }

    /**
     * Finds the thread list by its fragment tag; callers use the result without a null test, so
     * that fragment must be in the same manager.
     */
    private ThreadListFragment getThreadListFragment() {
        return (ThreadListFragment) getFragmentManager().findFragmentByTag("ThreadListFragment");
    }

    /**
     * A thread with a count of 0 is removed from the thread list; any other count only refreshes
     * its header.
     */
    private void refreshThreadListAfterThreadDelete(Contact c) {
        if (c.getMessagesThreadCount() == 0) {
            // thread is empty and should be removed from view
            getThreadListFragment().removeThread(c);
        } else {
            getThreadListFragment().updateThreadHeader(c);
        }
    }

    /**
     * Shows a dialog listing the names in a display name that contains commas, one trimmed name
     * per line; names without a comma do nothing.
     */
    private void displayContactInfo(Contact contact) {
        String displayName = contact.getDisplayName();

        if (displayName.contains(",")) {

            if (getActivity().isFinishing()) {
                return;
            }

            String[] numbers = displayName.split(",");
            String[] names = new String[numbers.length];

            for (int i = 0; i < numbers.length; i++) {
                names[i] = numbers[i].trim();
            }

            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, names);

            ListView lv = new ListView(getActivity());

            lv.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("Contacts")
                    .setCancelable(true)
                    .setView(lv);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Re-evaluates send and save-draft together; both use the same rule of text or attachment.
     */
    private void updateButtonStates() {
        updateSendButtonState();
        updateDraftButtonState();
    }

    /**
     * Send is enabled when there is text, or when the field is empty but an attachment is present;
     * the button's alpha follows the enabled state.
     */
    private void updateSendButtonState() {
        boolean enableSend = true;

        if (TextUtils.isEmpty(getResponseMessageField().getText().toString())) {

            if (mUploadObject == null || !mUploadObject.hasAttachment()) {
                enableSend = false;
            }
        }

        if (enableSend) {
            Util.setMessageActionButtonAlpha(getSendButton(), true);
        } else {
            Util.setMessageActionButtonAlpha(getSendButton(), false);
        }

        getSendButton().setEnabled(enableSend);
    }

    /**
     * Save-draft follows the same rule as send: enabled for text, or for an empty field with an
     * attachment.
     */
    private void updateDraftButtonState() {
        boolean enableDraft = false;

        if (TextUtils.isEmpty(getResponseMessageField().getText().toString())) {

            if (mUploadObject != null && mUploadObject.hasAttachment()) {
                enableDraft = true;
            }
        } else {
            enableDraft = true;
        }

        enableSaveDraftButton(enableDraft);
    }

    /**
     * Posted to the button so the change runs after current view work; skipped when the fragment
     * is detached or while mPopulatingView is set.
     */
    private void enableSaveDraftButton(final boolean enable) {
        if (!isAdded() || mPopulatingView || getSaveDraftButton() == null) {
            return;
        }

        getSaveDraftButton().post(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    Util.setMessageActionButtonAlpha(getSaveDraftButton(), true);
                } else {
                    Util.setMessageActionButtonAlpha(getSaveDraftButton(), false);
                }

                getSaveDraftButton().setEnabled(enable);
            }
        });
    }

    private void displayDateTimePicker(final Date date) {
        DateTimePickerHelper.displayDateTimePicker(getActivity(), this, date);
    }

    /**
     * Switches the composer between normal and scheduled mode. A Calendar shows its formatted date
     * and the schedule-send button and hides send and the schedule icon; null, or an empty
     * formatted string, does the reverse. With premium features off nothing changes. The displayed
     * text is the only place the chosen time is kept; getEventTriggerTimestamp parses it back.
     */
    private void setScheduledMessageDate(Calendar calendar) {

        if (!MyApp.getInstance().isPremiumEnabled()) {
            return;
        }

        String scheduledDate = calendar != null ? EventHelper.getFormatedScheduleString(calendar) : "";
        boolean eventIsRemoved = TextUtils.isEmpty(scheduledDate);

        getScheduledDateTextView().setText(scheduledDate);

        if (eventIsRemoved) {
            getScheduledDateWrapper().setVisibility(View.GONE);

            getNewMessageScheduleButton().setVisibility(View.GONE);

            getNewScheduledMessageButton().setVisibility(View.VISIBLE);
            getSendButton().setVisibility(View.VISIBLE);
        } else {
            getScheduledDateWrapper().setVisibility(View.VISIBLE);

            getNewMessageScheduleButton().setVisibility(View.VISIBLE);

            getNewScheduledMessageButton().setVisibility(View.GONE);
            getSendButton().setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the posting thread; contactUpdated posts the avatar redraw to the handler.
     */
    public void onEvent(ContactUpdatedEvent event) {
        contactUpdated(event.getContact());
    }

    /**
     * Draft count changes for other numbers are ignored; an event with no number refreshes the
     * current contact's count. This runs on the posting thread, and the badge change itself is
     * posted to the handler.
     */
    public void onEvent(UpdateDraftCountEvent event) {
        String currentPhoneNumber = CurrentlyViewedContact.getCurrentlyViewedContact() != null ? CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber() : "";

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onEvent[UpdateDraftCountEvent] - update draft count event current phone number: " + currentPhoneNumber + ", event phone number: " + event.getPhoneNumber());
        }

        String eventPhoneNumber = event != null && event.getPhoneNumber() != null ? event.getPhoneNumber() : "";
        String currentViewedPhoneNumber = CurrentlyViewedContact.getCurrentlyViewedContact() != null ? CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber() : "";

        // The comparison ignores letter case and uses the raw phone number, not the clean one.
        if (!TextUtils.isEmpty(eventPhoneNumber) && !eventPhoneNumber.equalsIgnoreCase(currentPhoneNumber)) {
            return;
        }

        updateDraftCount(eventPhoneNumber);
    }

    public void onEventMainThread(DraftUpdatedEvent event) {
        updateDraftCount();
    }

    public void onEventMainThread(DraftDeletedEvent event) {
        updateDraftCount();
    }

    /**
     * Reads the current contact's cached draft count; a missing entry counts as 0.
     */
    private void updateDraftCount() {
        Contact currentContact = CurrentlyViewedContact.getCurrentlyViewedContact();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateDraftCount - contact is null: " + (currentContact == null));
        }

        if (currentContact != null) {
            String phoneNumber = currentContact.getContactPhoneNumber();

            Integer count = DraftCache.getInstance().get(phoneNumber);

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "updateDraftCount - phoneNumber: " + phoneNumber + ", count: "+ count);
            }

            updateDraftCount(count == null ? 0 : count);
        }
    }

    /**
     * Reads the cached draft count for a number, using the current contact's number when none is
     * given; skipped when detached or with no current contact.
     */
    private void updateDraftCount(String phoneNumber) {
        if (!isAdded()) {
            return;
        }

        if (CurrentlyViewedContact.getCurrentlyViewedContact() == null) {
            return;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateDraftCount - phoneNumber=" + phoneNumber);
        }

        Contact currentContact = CurrentlyViewedContact.getCurrentlyViewedContact();

        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = currentContact != null ? currentContact.getContactPhoneNumber() : "";
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            Integer count = DraftCache.getInstance().get(phoneNumber);

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "updateDraftCount - phoneNumber=" + phoneNumber + ", count=" + count);
            }

            updateDraftCount(count == null ? 0 : count);
        }
    }

    /**
     * Updates the draft badge and icon on the main thread. A count of 0 also drops the pending
     * draft and hides both. The badge shows the count up to 9 and '9+' above it: 3 shows '3', 12
     * shows '9+'.
     */
    private void updateDraftCount(final int count) {
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateDraftCount - contactPhonenumberClean=" + CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumber() + ", count=" + count);
        }

        if (count == 0) {
            mPendingDraft = null;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "updateDraftCount = draftCountBadge.getAlpha=" + getDraftCountBadge().getAlpha() + ", visible=" + getDraftCountBadge().getVisibility());
                }

                if (count > 0) {
                    // Nine is the largest count shown as a number.
                    String text = count > 9 ? "9+" : "" + count;
                    getDraftCountBadge().setText(text);

                    if (getDraftCountBadge().getVisibility() != View.VISIBLE) {
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "updateDraftCount - making badge visible");
                        }
                        getDraftCountBadge().setVisibility(View.VISIBLE);
                    }

                    if (getDraftIcon().getVisibility() != View.VISIBLE) {
                        getDraftIcon().setVisibility(View.VISIBLE);
                    }

                    Util.setMessageActionButtonAlpha(getDraftIcon(), true);

                } else {

                    if (getDraftCountBadge().getVisibility() != View.GONE) {
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "updateDraftCount - making badge invisible");
                        }
                        getDraftCountBadge().setVisibility(View.GONE);
                    }

                    if (getDraftIcon().getVisibility() != View.GONE) {
                        getDraftIcon().setVisibility(View.GONE);
                    }

                    Util.setMessageActionButtonAlpha(getDraftIcon(), false);

                }

            }
        });
    }

    /**
     * When the updated contact is the one on screen, it replaces the current contact and the
     * avatar is redrawn on the main thread; the numbers are compared ignoring letter case.
     */
    private void contactUpdated(Contact contact) {
        if (CurrentlyViewedContact.getCurrentlyViewedContact() == null) {
            return;
        }

        if (contact.getContactPhoneNumberClean().equalsIgnoreCase(CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean())) {

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "contactUpdated - contact phone=" + contact.getContactPhoneNumberClean() + ", thread phone=" + CurrentlyViewedContact.getCurrentlyViewedContact().getContactPhoneNumberClean());
            }

            CurrentlyViewedContact.setCurrentlyViewedContact(contact);

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateAvatar();
                }
            });
        }

    }

    // apply the selected date and time on the UI thread
    @Override
    public void setSelectedDateTime(final SelectedDateTime selectedDateTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The picker result is validated and applied in setMessageScheduledDateTime.
                setMessageScheduledDateTime(selectedDateTime);
            }
        });
    }

    @Override
    public boolean isGroupMessageSelected() {
        return true;
    }

    /**
     * Send adapter callback: the trigger time parsed from the displayed date text, or 0 when the
     * text gives no Calendar.
     */
    @Override
    public long getEventTriggerTimestamp() {
        Calendar calendar = EventHelper.getScheduledMessageCalendar(getScheduledDateTextView().getText().toString());
        return calendar == null ? 0 : calendar.getTimeInMillis();
    }

    /**
     * Builds the trigger time from the picker fields on a Calendar for now; seconds and
     * milliseconds keep the current clock's values. A validation error from SendMessageAdapter is
     * shown and leaves the previous schedule in place.
     */
    private void setMessageScheduledDateTime(SelectedDateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dateTime.mSelectedYear);
        calendar.set(Calendar.MONTH, dateTime.mSelectedMonth);
        calendar.set(Calendar.DAY_OF_MONTH, dateTime.mSelectedDay);

        calendar.set(Calendar.HOUR_OF_DAY, dateTime.mSelectedHourOfDay);
        calendar.set(Calendar.MINUTE, dateTime.mSelectedMinute);

        String error = SendMessageAdapter.validateScheduledMessage(calendar.getTimeInMillis());

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "setMessageScheduledDateTime - error=" + error);
        }

        // An empty error string means the time is accepted and the composer switches to scheduled
        // mode.
        if (TextUtils.isEmpty(error)) {
            Analytics.get().recordKissMetricsEvent("scheduled-msg-time-selected").logIntercomEvent("pro-scheduled-time-selected");

            setScheduledMessageDate(calendar);
        } else {
            showMessage(getString(R.string.error), error);
        }
    }

    /**
     * Saves the composer as a draft in the background; with an attachment bitmap the attachment
     * save runs, otherwise the text-only save. Results come back through processSaveDraftSuccess
     * or processSaveDraftFailure.
     */
    private void saveDraft() {
        if (!isNetworkConnected()) {
            return;
        }

        mSendMessageAdapter.setContext(getActivity());
        mSendMessageAdapter.setSendMessageButtonListener(this);

        // The loading dialog is closed by the success callback or by the failure path in
        // processSendMessageFailure.
        mAppActivity.showLoadingDialog();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // An attachment restored from a draft key has no bitmap, so it goes through the
                // text-only save.
                Bitmap bitmap = mUploadObject != null ? mUploadObject.getBitmap() : null;

                if (bitmap != null) {
                    mSendMessageAdapter.saveDraftWithAttachmentToCloud();
                } else {
                    mSendMessageAdapter.saveDraftToCloud();

                }
                return null;
            }

        }.execute();
    }

    /**
     * Marks the composer as saved and keeps the returned draft, then updates the UI on the main
     * thread. The flags are set before the isAdded check, so they hold even when the fragment was
     * detached.
     */
    @Override
    public void processSaveDraftSuccess(final Draft draft, final boolean newDraft) {
        mDraftSaved = true;
        mPendingDraft = draft;

        if (!isAdded()) {
            return;
        }

        mAppActivity.dismissLoadingDialog();

        mHandler.post(new Runnable() {

            public void run() {

                // Save-draft is disabled until the next edit changes the composer.
                enableSaveDraftButton(false);

                // Notifies the thread list's listener, if one was set through saveDraft(listener).
                if (getOnDraftSaveCompleteListener() != null) {
                    getOnDraftSaveCompleteListener().onDraftSaveCompleted();
                }

                // A scheduled time is not part of the saved draft; when one is set, a dialog built
                // from the saveDraftWithoutSchedule strings replaces the saved or updated toast.
                Calendar scheduleCalendar = EventHelper.getScheduledMessageCalendar(getScheduledDateTextView().getText().toString());

                if (scheduleCalendar != null) {
                    mAppActivity.showMessage(getString(R.string.saveDraftWithoutScheduleTitle), getString(R.string.saveDraftWithoutScheduleMessage));
                } else {
                    Toast.makeText(getActivity(), newDraft ? R.string.draft_saved : R.string.draft_updated, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reuses the send-failure path with pending id -1, which matches no row, so only the loading
     * dialog, the button refresh and the error dialog apply.
     */
    @Override
    public void processSaveDraftFailure(String message) {
        processSendMessageFailure(message, new Long(-1));
    }

    /**
     * Lets the send adapter tie a save or send to the loaded draft; null when the composer is not
     * tied to one.
     */
    @Override
    public String getDraftId() {
        return mPendingDraft != null ? mPendingDraft.getDraftId() : null;
    }

    @Override
    public Draft getPendingDraft() {
        return mPendingDraft;
    }

    /**
     * Shows the cached draft count for the contact right away, then asks DraftHelper in the
     * background for the contact's draft list with arguments 0, 10 and true.
     */
    private void displayDraftCount(Contact contact) {
        if (contact != null) {
            updateDraftCount(contact.getContactPhoneNumber());

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(final Void... params) {
                    DraftHelper.getInstance().getDraftList(contact.getContactPhoneNumber(), 0, 10, true);

                    return null;
                }
            }.execute();


        }
    }

    /**
     * Entry point for the thread list: stores its listener and saves the composer, and the
     * listener is called after a successful save.
     */
    public void saveDraft(ThreadListFragment.OnDraftSaveCompleteListener listener) {
        setOnDraftSaveCompleteListener(listener);
        saveDraft();
    }

    private ThreadListFragment.OnDraftSaveCompleteListener getOnDraftSaveCompleteListener() {
        return mDraftSaveCompleteListener;
    }

    private void setOnDraftSaveCompleteListener(ThreadListFragment.OnDraftSaveCompleteListener listener) {
        mDraftSaveCompleteListener = listener;
    }
}

/*
 * Shows incoming messages one per page in a pager, in a popup that can appear over the lock
 * screen. From there the user can reply, attach an image, schedule, save drafts, pick templates or
 * open the main messages screen. Each message arrives as JSON in the "MSG_JSON" extra, through
 * onCreate or onNewIntent, and is added to the pager, whose adapter builds one
 * QuickReplyPopupFragment per message; most actions read from or write to the fragment of the
 * active page. Actions that leave the popup set exitingKeyguardSecurely and run inside
 * ManageKeyguard's success callback, and onStop passes that flag, negated, to
 * ClearAllReceiver.clearAll. Sending and draft saving run in an AsyncTask through the shared
 * SendMessageAdapter, which reports back through the listener methods here, while a layout
 * listener detects the soft keyboard and resizes the pager to 45% or 60% of the display height.
 */
package com.pritevan.tablet.messenger.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pritevan.library.util.LibraryUtils;
import com.pritevan.library.view.QuickReplyPopupLinearLayout;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.receivers.ClearAllReceiver;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ManageKeyguard;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.controls.FragmentStatePagerAdapter;
import com.pritevan.tablet.controls.QuickReplyPopupPager;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.helpers.DraftHelper;
import com.pritevan.tablet.drafts.ui.DraftListPopupActivity;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.adapters.SendMessageAdapter;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.data.SelectedDateTime;
import com.pritevan.tablet.messenger.helpers.DateTimePickerHelper;
import com.pritevan.tablet.messenger.helpers.DateTimePickerListener;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.templates.ui.TemplateSelectorActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the fragment button callbacks, the send-adapter listener and the date-time picker
 * listener, so the fragments, SendMessageAdapter and DateTimePickerHelper all call back into this
 * one activity.
 */
public class QuickReplyPopupActivity extends AppFragmentActivityImpl implements QuickReplyPopupFragment.QuickReplyButtonsListener, SendMessageAdapter.SendMessageButtonListener, DateTimePickerListener {

    private static final String LOG_TAG = "QuickReplyPopupActivity";

    // Request codes for activity results
    private static final int ACTIVITY_ATTACHMENT = 2;
    private static final int ACTIVITY_DRAFTS = 3;
    private static final int ACTIVITY_TEMPLATE_SELECTOR = 4;

    /**
     * Fixed draft id of -1 passed to every send from this popup; processSendMessageSuccess and
     * processSendMessageFailure receive a draftId but do not read it.
     */
    private static final long QUICK_REPLY_DRAFT_ID = -1L;

    /**
     * Obtained from SendMessageAdapter.getInstance(); its context and listener are set to this
     * activity right before each send or draft save.
     */
    private SendMessageAdapter sendMessageAdapter;
    /**
     * Both flags are written together by keyboardDisplayedListener and are opposites once it has
     * run; before the first layout pass both are false, which getWindowHeightPercentageOfScreen
     * treats as keyboard open (45%).
     */
    private boolean softKeyboardOpen;
    private boolean softKeyboardClosed;

    private QuickReplyPopupLinearLayout rootLayout;
    private QuickReplyPopupPager quickReplyPopupPager;
    private CirclePageIndicator pagerIndicator;
    private QuickReplyPopupPagerAdapter quickReplyPopupPagerAdapter;

    private Handler mHandler;
    /**
     * Set true by each action that leaves through the keyguard and reset in onStart; onStop passes
     * its negation to ClearAllReceiver.clearAll, so a stop caused by one of those actions is told
     * apart from a plain stop.
     */
    private boolean exitingKeyguardSecurely = false;

    @Override
    /**
     * Perform initialization of the popup.
     */
    protected void onCreate(Bundle savedInstanceState) {   
    	
    	// Disable the action bar 
    	setActionBarEnabled(false);
    	
    	// Add appropriate flags 
    	addLockScreenFlags();
    	
    	// Set the theme 
    	setTheme(currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.QUICK_REPLY));
    	
    	// The theme is set before super.onCreate and setContentView so the inflated layout uses
    	// it.
    	super.onCreate(savedInstanceState);
    	
    	// Used to post layout updates
    	mHandler = new Handler();
    	
    	setContentView(R.layout.tablet_quick_reply_popup);

        sendMessageAdapter = SendMessageAdapter.getInstance();

    	// Get the views on the popup 
        setupViews();

        // Saved state, when present, is used instead of the launch intent's extras; either bundle
        // must carry MSG_JSON for a message to be added.
        if (savedInstanceState != null) {
            initializeMessagesAndWake(savedInstanceState);
        } else if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            initializeMessagesAndWake(getIntent().getExtras());
        }


        /**
         * Monitor the close all receiver messages
         */
        MyApp.getBroadcastManager().registerReceiver(mCloseAllQuickReply, new IntentFilter("com.pritevan.tablet.receivers.CLOSE_ALL_QUICKREPLY"));
    }

    @Override
    /**
     * Handle the intent passed to the activity on startup.
     */
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads; the extras go in with isNewIntent
        // true, so showLast is not called and the soft-input mode set at creation is left as it
        // is.
        setIntent(intent);
        initializeMessagesAndWake(intent.getExtras(), true);
    }

    /**
     * Becomes true at the first onStart and is not reset here, so onStop only clears messages once
     * the activity has been started at least once.
     */
    private boolean wasVisible = false;
	@Override
	protected void onStart() {
		super.onStart();
		
        wasVisible = true;
        
        // Each start clears the flag, so a later stop with no keyguard-exiting action in between
        // calls clearAll with true.
        exitingKeyguardSecurely = false;
	}

	@Override
	protected void onResume(){
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The clearAll argument is false when the stop follows one of the keyguard-exiting
		// actions, true otherwise.
		if (wasVisible) {
			// Cancel the clear all receiver
			ClearAllReceiver.removeCancel(getApplicationContext());
			
			// Clear out all messages from the popup manager class
			ClearAllReceiver.clearAll(!exitingKeyguardSecurely);
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Pairs with the registration in onCreate; the receiver stays registered until
        // destruction, so close-all broadcasts are handled even while the activity is stopped.
        MyApp.getBroadcastManager().unregisterReceiver(mCloseAllQuickReply);
    }
    
    @Override
	public void finish() {
		super.finish();
	}

    @Override
  	public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          
          // Refresh the views when the window regains focus
          if(hasFocus) {
        	  refreshViews();
          }
  	}
   
    
    @Override
    public void goToMainApp(final Boolean showActivePhoneNumber) {
        // The flag must be set before the keyguard exit so that the onStop that follows starting
        // the main app sees it.
        exitingKeyguardSecurely = true;

        // doGoToMainApp runs only from the success callback, not directly from this method.
        ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
            public void LaunchOnKeyguardExitSuccess() {
                doGoToMainApp(showActivePhoneNumber);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without a data intent are ignored for all three request codes; resultCode is not
        // checked, so any result that carries data is processed.
        if (data != null) {
            switch (requestCode) {
                case ACTIVITY_ATTACHMENT:
                    processNewAttachmentResult(data);
                    break;
                case ACTIVITY_DRAFTS:
                    processDraftResult(data);
                    break;
                case ACTIVITY_TEMPLATE_SELECTOR:
                    processTemplateResult(data);
                    break;
            }
        }

    }
    
    public void processTemplateResult(Intent data) {
        // Template and draft results go to whichever fragment is active when the result arrives,
        // looked up by the pager's active message index.
        getActiveFragment().processTemplateResult(data);
    }

    public void processDraftResult(Intent data) {
        getActiveFragment().processDraftResult(data);
    }

    @Override
    protected int getActiveDrawerItem() {
        return -1;
    }
    
    private void doGoToMainApp(Boolean showActivePhoneNumber) {
        Intent appIntent = new Intent(getApplicationContext(), MessagesActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MessagesActivity at the top and delivers
        // this intent to its onNewIntent instead of creating another instance.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // showActivePhoneNumber is a boxed Boolean unboxed here, so a null argument throws
        // NullPointerException; true sends the active message's cleaned number, false asks for the
        // first thread instead.
        if (showActivePhoneNumber) {
            appIntent.putExtra("NUMBER_TO_SHOW", quickReplyPopupPager.getActiveMessage().getContactPhoneNumberClean());
        } else {
            appIntent.putExtra("EXTRA_DISPLAY_FIRST_THREAD", true);
        }

        startActivity(appIntent);

        // closeAllMessages clears the pager only inside its own keyguard callback, while the
        // finish below runs right away.
        closeAllMessages();

        finish();

    }

    @Override
    public void showAttachmentSelector() {
        exitingKeyguardSecurely = true;

        ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
            public void LaunchOnKeyguardExitSuccess() {
                // Requests any openable image through a system chooser; the result returns to
                // onActivityResult as ACTIVITY_ATTACHMENT and ends in processNewAttachmentResult.
                Intent requestPicture = new Intent(Intent.ACTION_GET_CONTENT);
                requestPicture.setType("image/*");
                requestPicture.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(Intent.createChooser(requestPicture, "Select a picture"), ACTIVITY_ATTACHMENT);
            }
        });
    }


    @Override
    public void sendReply() {
        // With no network nothing is sent, the keyguard is not touched and the flag stays
        // unchanged.
        if (!isNetworkConnected()) {
            return;
        }

        exitingKeyguardSecurely = true;

        ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
            public void LaunchOnKeyguardExitSuccess() {
                doSend();
            }
        });
    }

    private void doSend() {
        sendMessageAdapter.setContext(this);
        sendMessageAdapter.setSendMessageButtonListener(this);

        // The upload object decides both validation and send path: text validation runs only when
        // there is no attachment, so an empty message with an attached image skips validate().
        final MediaObject uploadObject = getActiveFragment().getUploadObject();

        // Starts empty so that when validation is skipped the send branch is taken.
        String validationMessage = "";

        if ((uploadObject == null) || !uploadObject.hasAttachment()) {
            validationMessage = sendMessageAdapter.validate();
        }

        // A null or whitespace-only result from validate() counts as valid; any other text is
        // shown as an error and nothing is sent.
        if ((validationMessage != null) && (validationMessage.trim().length() != 0)) {
            showMessage("Error", validationMessage);
        } else {
            // The loading dialog stays up until processSendMessageSuccess or
            // processSendMessageFailure dismisses it on the UI thread.
            showLoadingDialog(getString(R.string.sending_message));

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // The send path depends on a loaded bitmap, not on hasAttachment(), so an
                    // attachment object whose bitmap is null is sent as text.
                    boolean hasBitmap = (uploadObject != null) && (uploadObject.getBitmap() != null);

                    if (hasBitmap) {
                        sendMessageAdapter.sendAttachmentToPhone(QUICK_REPLY_DRAFT_ID);
                    } else {
                        sendMessageAdapter.sendTextToPhone(QUICK_REPLY_DRAFT_ID);
                    }

                    return null;
                }
            }.execute();
        }
    }

    @Override
    public ArrayList getPhoneNumberList() {
        // Returns a list of zero or one number: the active message's raw contact number, or an
        // empty list when the pager or its active message is missing.
        ArrayList phoneNumber = new ArrayList();

        if ((quickReplyPopupPager != null) && (quickReplyPopupPager.getActiveMessage() != null)) {
            phoneNumber.add(quickReplyPopupPager.getActiveMessage().getContactPhoneNumber());
        }

        return phoneNumber;
    }

    @Override
    public String getMessage() {
        EditText replyMessage = getActiveFragment().getReplyMessageField();

        // Falls back to an empty string when the active fragment has no reply field, so callers of
        // getMessage never get null from this path.
        return replyMessage != null ? replyMessage.getText().toString() : "";
    }

    @Override
    public MediaObject getAttachmentObject() {
        return getActiveFragment().getUploadObject();
    }

    @Override
    public boolean isGroupMessageSelected() {
        return true;
    }

    @Override
    public void processSendMessageSuccess(final SendMessageAdapter.SendMessageSuccess sendMessageSuccess, long draftId) {
        // The adapter is driven from doInBackground, so all view and toast work is moved onto the
        // UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ArrayList mPhoneNumberList = sendMessageSuccess.mPhoneNumberList;
                ArrayList mMessageIdList = sendMessageSuccess.mMessageIdList;
                ArrayList mEventIdList = sendMessageSuccess.mEventIdList;
                String mMessage = sendMessageSuccess.mMessage;
                String mMmsBlobId = sendMessageSuccess.mMmsBlobId;
                String mPhoneNumberClean = sendMessageSuccess.mPhoneNumberClean;
                // A non-empty event id list selects the scheduling toast; for example one event id
                // gives scheduling_process_no_html, zero gives sentToPriteVanNoHtml.
                int sentMessageSuccessId = (mEventIdList.size() > 0) ? R.string.scheduling_process_no_html : R.string.sentToPriteVanNoHtml;
                dismissLoadingDialog();

                Toast.makeText(QuickReplyPopupActivity.this, sentMessageSuccessId, Toast.LENGTH_SHORT).show();

                // The message-list update is broadcast only while a message is still active, and
                // the thread detail state is cleared before it is sent.
                if (quickReplyPopupPager.getActiveMessage() != null) {
                    Intent resultIntent = new Intent("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST");
                    resultIntent.putStringArrayListExtra("ResultPhoneNumbers", mPhoneNumberList);
                    resultIntent.putStringArrayListExtra("ResultMessageId", mMessageIdList);
                    resultIntent.putExtra("ResultPhoneNumberClean", mPhoneNumberClean);
                    resultIntent.putExtra("ResultMessage", mMessage);
                    resultIntent.putExtra("ResultEventIdList", mEventIdList);
                    resultIntent.putExtra("ResultDisplayThread", false);

                    // Clear the thread detail state
                    MyApp.getInstance().setThreadDetailState(null);

                    MyApp.getBroadcastManager().sendBroadcast(resultIntent);
                }

                // Removes only the replied-to page; the popup finishes once no messages remain.
                closeMessage();
            }
        });
    }

    @Override
    public void processSendMessageFailure(final String message, Long draftId) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissLoadingDialog();

                // An empty failure message just dismisses the dialog with no error shown;
                // processSaveDraftFailure also ends here, with a draft id of -1.
                if (!TextUtils.isEmpty(message)) {
                    showMessage(getString(R.string.error), message);
                }
            }
        });
    }

    public void closeMessage() {
        // removeActiveMessage returns a status; only STATUS_NO_MESSAGES_REMAINING finishes the
        // activity, otherwise the popup stays open with the remaining pages.
        if (quickReplyPopupPager.removeActiveMessage() == QuickReplyPopupPager.STATUS_NO_MESSAGES_REMAINING) {
            finish();
        }
    }

    @Override
    public void closeAllMessages() {
        // Also reached from the close-all broadcast receiver and from doGoToMainApp, so each of
        // those marks the coming stop as keyguard-exiting.
        exitingKeyguardSecurely = true;
        ManageKeyguard.exitKeyguardSecurely(new ManageKeyguard.LaunchOnKeyguardExit() {
            public void LaunchOnKeyguardExitSuccess() {
                quickReplyPopupPager.removeAllMessages();

                finish();
            }
        });
    }

    public void processNewAttachmentResult(Intent intentData) {
        try {
            // getAttachmentObject can throw for data it cannot read or for a file that is too
            // large; each case shows its own message, and the size error shows the exception's
            // text.
            MediaObject uploadObject = sendMessageAdapter.getAttachmentObject(intentData);

            getActiveFragment().setUploadObject(uploadObject);
        } catch (SendMessageAdapter.AttachmentException e) {
            showMessage(getString(R.string.attachment_error), getString(R.string.getAttachmentError));
        } catch (SendMessageAdapter.FileSizeException e) {
            showMessage(getString(R.string.attachment_error), e.getMessage());
        } catch (OutOfMemoryError e) {
            // insufficient memory to continue with attachment
            showMessage(getString(R.string.attachmentErrorMessageTitle), getString(R.string.getAttachmentError));
        } catch (Exception e) {
            // Any other exception is only logged, and the fragment's upload object is left
            // unchanged because setUploadObject is never reached.
            Log.e(LOG_TAG, "Error processing attachment result", e);
        }

    }


    //handle lifecycle

    /**
     * Resize the pager when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Recomputes the pager height from the display height after the change.
        resizeLayout();
    }

    /**
     * Fraction of the display height given to the pager; overwritten by
     * getWindowHeightPercentageOfScreen on each resize.
     */
    private float windowPercentage = .45f;
    /**
     * Default theme id, replaced in onCreate by the quick-reply theme from ThemeUtils.
     */
    private int currentThemeId = R.style.DefaultQuickReplyPopup;

    private void resizeLayout() {
        int windowWidth = (int) getResources().getDimension(com.pritevan.library.R.dimen.smspopup_pager_width);
        float windowHeight = getResources().getDimension(com.pritevan.library.R.dimen.smspopup_pager_height);
        
        Display display = getWindowManager().getDefaultDisplay();
        
        int newHeight;
    	Point size;
    	// Display.getSize is used from API 13 on; older releases fall back to getHeight.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    		size = new Point();
    		display.getSize(size);
    		newHeight = size.y;
    	} else
    		newHeight = display.getHeight();

        // Example: a 1000 px display with the keyboard closed gives 1000 * 0.60 = 600 px minus 20
        // dp; with it open, 1000 * 0.45 = 450 px minus 20 dp. The cast truncates before the dp
        // value is subtracted.
        int pagerHeight = (int) (newHeight * getWindowHeightPercentageOfScreen()) - LibraryUtils.dpToPixels(getResources(), 20);

        // Each held fragment gets the width from the dimension resource and a height of 0; the
        // pager's own height is set from pagerHeight below.
        quickReplyPopupPagerAdapter.resizeFragments(windowWidth, 0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)quickReplyPopupPager.getLayoutParams();        
        params.height = pagerHeight;  
        quickReplyPopupPager.setLayoutParams(params);
        quickReplyPopupPager.invalidate();
        
    }

    private float getWindowHeightPercentageOfScreen() {

        // Returns 0.60 when the keyboard is closed and 0.45 otherwise, including before the first
        // layout pass when both keyboard flags are still false.
        if (softKeyboardClosed) {
            windowPercentage = .60f;
        } else {
            windowPercentage = .45f;
        }

        return windowPercentage;
    }

    private QuickReplyPopupFragment getActiveFragment() {
        // Indexes the adapter's fragment list by the pager's active message number; callers use
        // the result without a null check, so they rely on that page's fragment having been
        // created.
        return (QuickReplyPopupFragment) quickReplyPopupPagerAdapter.getFragment(quickReplyPopupPager.getActiveMessageNum());
    }

    private void refreshViews() {

    }

    private void wakeApp() {

    }

    private void setupViews() {
        rootLayout = (QuickReplyPopupLinearLayout) findViewById(com.pritevan.library.R.id.rootLayout);
        // The keyboard listener is attached to the root before the pager is set up and runs on
        // every global layout pass of that view tree.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardDisplayedListener);

        quickReplyPopupPager = (QuickReplyPopupPager) findViewById(R.id.QuickReplyPopupPager);

        quickReplyPopupPagerAdapter = new QuickReplyPopupPagerAdapter(getSupportFragmentManager());

        /**
         * Set up the view pager
         */
        quickReplyPopupPager.setAdapter(quickReplyPopupPagerAdapter);

        pagerIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pagerIndicator.setViewPager(quickReplyPopupPager);
        // The indicator is linked both ways: it follows the pager, and the pager holds it too.
        quickReplyPopupPager.setIndicator(pagerIndicator);

        quickReplyPopupPager.setGestureListener(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {

            }

        });

        registerForContextMenu(quickReplyPopupPager);

        quickReplyPopupPager.setOnMessageCountChanged(new QuickReplyPopupPager.MessageCountChanged() {

            @Override
            public void onChange(int messagePosition, int messageCount) {
                // The dots show only when more than one message is queued, for example 2 shows
                // them and 1 hides them; notifyDataSetChanged then makes the adapter re-query page
                // positions after adds or removals.
                if (messageCount > 1) {
                    pagerIndicator.setVisibility(View.VISIBLE);
                } else {
                    pagerIndicator.setVisibility(View.GONE);
                }

                quickReplyPopupPagerAdapter.notifyDataSetChanged();
            }
        });

        refreshViews();
    }

    private void initializeMessagesAndWake(Bundle extras) {
        initializeMessagesAndWake(extras, false);
    }

    /**
     * Initialize the messages and wake
     *
     * @param extras
     * @param isNewIntent whether the extras come from a new intent
     */
    private void initializeMessagesAndWake(Bundle extras, boolean isNewIntent) {
        // Callers must pass a non-null bundle; a bundle without MSG_JSON adds nothing and leaves
        // the window settings untouched.
        String messageJson = extras.getString("MSG_JSON");

		/**
		 * Convert the JSON string back to an IncomingMessage
		 */
        if (messageJson != null) {
            // The JSON is parsed back into an IncomingMessage and handed to the pager; no
            // duplicate check is made here.
            IncomingMessage message = MessageHelper.getInstance().getIncomingMessage(messageJson);

            // Add the new message to the pager
            quickReplyPopupPager.addMessage(message);

            // Get the messages from the pager
            ArrayList<IncomingMessage> messages = quickReplyPopupPager.getMessages();
            int messageSize = messages.size();

            // On a new intent only wakeApp is called; the first-launch path also jumps to the last
            // page and sets the soft-input mode.
            if (isNewIntent) {
                /**
                 * Wake app if Intent
                 */
                wakeApp();
            } else {
                // Show the latest message received
                if (messageSize == 1) {
                    // showLast is called only when the pager now holds exactly one message.
                    quickReplyPopupPager.showLast();
                }

                if (messageSize > 0) {
                    /**
                     * Wake the app
                     */
                    wakeApp();
                }

                // Resize the window for the keyboard and keep the keyboard hidden initially
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }

    @Override
    public long getEventTriggerTimestamp() {
        // These scheduling and draft queries read from the active page's fragment, so they answer
        // for whichever message is shown when they are called.
        return getActiveFragment().getEventTriggerTimestamp();
    }

    @Override
    public String getDraftId() {
        return getActiveFragment().getDraftId();
    }

    @Override
    public Draft getPendingDraft() {
        return getActiveFragment().getPendingDraft();
    }

    @Override
    public void setSelectedDateTime(SelectedDateTime selectedDateTime) {
        getActiveFragment().setMessageScheduledDateTime(selectedDateTime);
    }

    @Override
    public void displayDateTimePicker(Date timeToDisplayOnPicker) {
        // This activity is both the context and the listener, so the chosen time comes back
        // through setSelectedDateTime to the active fragment.
        DateTimePickerHelper.displayDateTimePicker(this, this, timeToDisplayOnPicker);
    }

    @Override
    public void saveDraft() {
        // Same network check as sendReply, but draft saving does not go through the keyguard and
        // does not set exitingKeyguardSecurely.
        if (!isNetworkConnected()) {
            return;
        }

        sendMessageAdapter.setContext(this);
        sendMessageAdapter.setSendMessageButtonListener(this);

        final MediaObject uploadObject = getActiveFragment().getUploadObject();

        showLoadingDialog();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // As with sending, a loaded bitmap selects the attachment variant; an upload
                // object with a null bitmap is saved as a text draft.
                boolean hasBitmap = (uploadObject != null) && (uploadObject.getBitmap() != null);

                if (hasBitmap) {
                    sendMessageAdapter.saveDraftWithAttachmentToCloud();
                } else {
                    sendMessageAdapter.saveDraftToCloud();
                }

                return null;
            }
        }.execute();
    }

    @Override
    public void processSaveDraftSuccess(Draft draft, boolean appearEnabled) {
        // Draft counts are refreshed before the dialog is dismissed and the active fragment is
        // told about the saved draft.
        DraftHelper.getInstance().updateDraftCounts();
        
        dismissLoadingDialog();

        getActiveFragment().processSaveDraftSuccess(draft, appearEnabled);
    }

    @Override
    public void processSaveDraftFailure(final String errorLogMessage) {
        // Failures share the send-failure handler, which dismisses the dialog on the UI thread and
        // shows the text if there is any.
        processSendMessageFailure(errorLogMessage, new Long(-1));
    }

    @Override
    public void showDraftSelector(String phoneNumber, String displayName) {
        // Opens the draft list for the given contact; the chosen draft returns as ACTIVITY_DRAFTS
        // and is passed to the active fragment.
        Intent intent = new Intent(MyApp.getInstance(), DraftListPopupActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("display_name", displayName);
        startActivityForResult(intent, ACTIVITY_DRAFTS);
    }

    @Override
    public void showTemplateSelector() {
        // Template selection requires the template pro feature; without it the selector is not
        // opened.
        if (!isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.TEMPLATE))) return;

        Intent intent = new Intent(MyApp.getInstance(), TemplateSelectorActivity.class);
        startActivityForResult(intent, ACTIVITY_TEMPLATE_SELECTOR);
    }


    /**
     * Detects the soft keyboard from the gap between display height and root layout height, with
     * more than 100 px counting as open; for example 1280 - 700 = 580 marks it open, while 1280 -
     * 1230 = 50 marks it closed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardDisplayedListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            Display display = getWindowManager().getDefaultDisplay();

            int newHeight;
            Point size;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                size = new Point();
                display.getSize(size);
                newHeight = size.y;
            } else {
                newHeight = display.getHeight();
            }

            int rootHeight = newHeight - rootLayout.getHeight();

            // Previous states are kept so that only a change triggers a resize; the first pass
            // always resizes, because one flag goes from false to true.
            boolean wasOpened = softKeyboardOpen;
            boolean wasClosed = softKeyboardClosed;
            softKeyboardOpen = rootHeight > 100;
            softKeyboardClosed = rootHeight <= 100;

            // Only act on a change of keyboard state to avoid duplicate resizes
            if ((softKeyboardClosed && !wasClosed) || (softKeyboardOpen && !wasOpened)) {
                // The resize is posted so that it runs after the current layout pass instead of
                // changing layout params inside the layout callback.
                mHandler.post(new Runnable() {
                    public void run() {
                        resizeLayout();
                    }
                });

            }
        }
    };

    /* Size change listener for the popup layout (no-op) */
    private QuickReplyPopupLinearLayout.QuickReplyOnSizeChangedListener quickReplyOnSizeChangedListener = new QuickReplyPopupLinearLayout.QuickReplyOnSizeChangedListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
        }
    };


    /* Receive the broadcast to close all quick replies */
    private BroadcastReceiver mCloseAllQuickReply = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the close-all action closes every message through the keyguard
            // path, whether or not the activity is in front.
            Log.v(LOG_TAG, false, "onReceiver - %s action received", intent.getAction());

            closeAllMessages();
        }
    };

    /* Handle the Pager */
    private class QuickReplyPopupPagerAdapter extends FragmentStatePagerAdapter {
        public QuickReplyPopupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the pager's own message list, so the adapter holds no
            // message data of its own.
            return quickReplyPopupPager.getPageCount();
        }

        public Fragment getFragment(int fragmentId) {
            // Reads the base class's mFragments list directly; a slot can be null, as the check in
            // resizeFragments allows for.
            return this.mFragments.get(fragmentId);
        }

        @Override
        public Fragment getItem(int fragmentId) {
            // Each page's fragment is built fresh from the message at that position.
            return QuickReplyPopupFragment.newInstance(quickReplyPopupPager.getMessage(fragmentId));
        }

        @Override
        public int getItemPosition(Object object) {

            int index = quickReplyPopupPager.getMessages().indexOf(object);

            if (index == -1) {
                /*
                 * The message no longer exists in the array. Returning POSITION_NONE
				 * means the item was removed from our data set.
				 */
                return POSITION_NONE;
            } else {
                /*
                 * Don't do anything, the message still exists.
				 */
                return index;
            }
        }

        public void resizeFragments(int windowWidth, int pagerHeight) {
            // Walks every slot of the fragment list and skips null ones, so only the fragments
            // currently held are resized.
            for (int fragmentId = 0; fragmentId < mFragments.size(); fragmentId++) {
                if (mFragments.get(fragmentId) != null) {
                    ((QuickReplyPopupFragment) mFragments.get(fragmentId)).resizeLayout(windowWidth, pagerHeight);
                }
            }
        }
    }
}

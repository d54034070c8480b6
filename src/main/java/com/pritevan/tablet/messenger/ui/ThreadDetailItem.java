/*
 * Renders one message row in a conversation thread, filling a layout whose child views are looked
 * up by id on first use and cached in fields. bind picks the outgoing or incoming path from the
 * message's inbox/outbox value. Both paths record the message, fragment and group flag, update the
 * load-more header and set the timestamp line, then hand off to setMessageText for the body and
 * setMmsObject for any picture. Pictures go through PicassoHelper's cache keyed by message id, and
 * unbind cancels a pending load into the placeholder. Tapping a loaded picture opens
 * ViewImageDialogFragment with this view as its listener, which passes delete requests back to
 * ThreadDetailFragment.
 */
package com.pritevan.tablet.messenger.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.cache.CallImagesCache;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.events.GetMessagesEvent;
import com.pritevan.tablet.messenger.util.SmileyParser;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.squareup.picasso.Callback;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class ThreadDetailItem extends RelativeLayout implements
        ViewImageDialogFragment.ViewImageDialogListener {
    private final String TAG = "ThreadDetailItem";

    private TextView mMessageView;
    private TextView mMessageAuthor;
    private TextView mMessageDatetimeView;
    private LinearLayout mMessageConent;
    private ImageView mMessageImagePlaceholder;
    private ImageView mMessageCallIndicator;
    private RelativeLayout mMessageImageView;
    private ProgressBar mMessageImageProgress;
    private TextView mThreadDetailLoadMoreTextView;
    private ProgressBar mThreadDetailLoadMoreProgressBar;
    private RelativeLayout mThreadDetailProgressWrapper;
    private ProgressBar mMessageProgressBar;
    private ImageView mStatusImageView;

    /**
     * Formats for scheduled-send times: a date like "Mar 05" and a time like "3:07 PM". Locale.US
     * keeps month names and AM/PM in English whatever the device locale.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd", Locale.US);
    private SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    private int mItemInListIndex;

    private ThreadDetailFragment threadDetailFragment;
    private Message threadItem;
    private boolean isPartOfGroupThread;
    private ImageHelper imageHelper = ImageHelper.getInstance();
    /**
     * Decides whether a body is rendered as HTML: it matches any '<' followed directly by a
     * lowercase letter and a later '>'. So "<b>Ann: </b>hi" matches, while "a < b > c" does not
     * because a space follows the '<'.
     */
    private Pattern mPattern = Pattern.compile("<[a-z][\\s\\S]*>");

    /**
     * These are compared with Message.getInboxOutbox(). bind treats only OUTGOING_MESSAGE as
     * outgoing, so any other value, not just INCOMING_MESSAGE, takes the incoming path.
     */
    public static final int INCOMING_MESSAGE = 60;
    public static final int OUTGOING_MESSAGE = 61;

    public static interface OnMessageFinishedListener {
    }

    public ThreadDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Both paths overwrite the stored message, fragment and group flag. The placeholder click
     * handler and the dialog callbacks read these fields, so they act on the most recently bound
     * message.
     */
    public void bind(ThreadDetailFragment threadDetailFragment, FragmentManager fragmentManager,
                     Message threadItem, boolean isPartOfGroupThread, boolean showLoadMore, boolean isLoadingMore) {
        if (threadItem.getInboxOutbox() == OUTGOING_MESSAGE) {
            bindOutgoingMessage(threadDetailFragment, fragmentManager, threadItem, isPartOfGroupThread, showLoadMore, isLoadingMore);
        } else {
            bindIncomingMessage(threadDetailFragment, fragmentManager, threadItem, isPartOfGroupThread, showLoadMore, isLoadingMore);
        }
    }

    /**
     * Controls the header row that fetches older messages, which is hidden unless showLoadMore is
     * set. While loading, the row is disabled and its label is swapped for a spinner, matching
     * what the click handler in getThreadDetailProgressView sets, so a rebind during a load does
     * not re-enable the row.
     */
    public void showLoadMoreView(boolean showLoadMore, boolean isLoadingMore) {
        this.getThreadDetailProgressView().setVisibility(showLoadMore ? View.VISIBLE : View.GONE);
        if (showLoadMore) {
            getThreadDetailProgressView().setEnabled(!isLoadingMore);
            getThreadDetailLoadMoreTextView().setVisibility(isLoadingMore ? View.GONE : View.VISIBLE);
            getThreadDetailLoadMoreProgressBar().setVisibility(isLoadingMore ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For outgoing rows, the timestamp, background and status icon are driven by the route and
     * schedule state. The body stays black except on the red failure backgrounds.
     */
    private void bindOutgoingMessage(ThreadDetailFragment threadDetailFragment, FragmentManager fragmentManager, Message threadItem, boolean isPartOfGroupThread, boolean showLoadMore, boolean isLoadingMore) {
        this.threadItem = threadItem;
        this.threadDetailFragment = threadDetailFragment;
        this.isPartOfGroupThread = isPartOfGroupThread;
        showLoadMoreView(showLoadMore, isLoadingMore);

        String messageBody = "";
        String timestamp = "";
        // scheduledEvent is only read in the branch where the message has a non-empty event id.
        ScheduledEvent scheduledEvent = this.threadItem.getScheduledScheduledEvent();
        int textColorId = android.R.color.black;

        getMessageProgressBarView().setVisibility(threadItem.getInProgress() ? View.VISIBLE : View.GONE);

        final TextView messageTimestampDateView = getMessageDatetimeView();
        // This visibility is provisional; the check on the timestamp text further down makes the
        // final decision.
        messageTimestampDateView.setVisibility((threadItem.getInProgress() ? View.GONE : View.VISIBLE));

        final ImageView statusImageView = getStatusImageView();
        // Timestamp precedence: a status route at or below -90 shows the send-failed text, and a
        // route of exactly 2 shows the sentToPriteVan text. Otherwise an in-progress message shows
        // nothing, and any other message keeps its status text, falling back to a relative server
        // time only when that text is empty. The scheduled branch below can still overwrite the
        // result.
        timestamp = threadItem.getStatusText();
        if (this.threadItem.getStatusRoute() <= -90) {
            timestamp = getResources().getString(R.string.messageSendFailed);
        } else if (this.threadItem.getStatusRoute() == 2) {
            timestamp = getContext().getString(R.string.sentToPriteVan);
        } else if (threadItem.getInProgress()) {
            timestamp = "";
        } else if (this.threadItem.getServerTimeStamp() != null && TextUtils.isEmpty(timestamp)) {
            timestamp = Util.getTimestampString(getContext(), threadItem.getServerTimeStamp().getTime(), System.currentTimeMillis());
        }

        // Background and icon follow the same order: failure first, then a scheduled message, then
        // a plain outgoing bubble. Every branch sets the status icon, null included, so an icon
        // left from a previous bind is cleared.
        if (this.threadItem.getStatusRoute() <= -90) {
            if (statusImageView != null){
                Drawable drawableWarn = new IconDrawable(getContext(), MaterialIcons.md_warning).sizeDp(18).color(Color.RED);
                statusImageView.setImageDrawable(drawableWarn);
            }
            getMessageContentView().setBackgroundResource(R.drawable.scheduled_event_failed_to_send_bg);
            textColorId = android.R.color.white;
        } else if (!TextUtils.isEmpty(threadItem.getEventId())) {
            Drawable scheduledIcon;
            int bgResource;

            if (statusImageView != null)
                statusImageView.setImageDrawable(null);

            // These defaults are kept when the event status matches none of the cases, and the
            // timestamp then keeps its earlier value.
            scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_alarm_wait);
            bgResource = R.drawable.scheduled_to_send_chatbox_bg;

            // For example, DEVICE_SCHEDULED_CONFIRMED with status route 10 shows the sent text on
            // the sent background. Any other route shows the send-on text with date and time, and
            // lets the datetime line wrap to four lines.
            switch (scheduledEvent.getStatus()) {
                case ScheduledEvent.PENDING_SENT_TO_DEVICE:
                    scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_alarm_wait);
                    bgResource = R.drawable.scheduled_pending_chatbox_bg;
                    timestamp = getResources().getString(R.string.scheduling_process);
                    break;
                case ScheduledEvent.DEVICE_SCHEDULED_CONFIRMED:
                    scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_alarm_wait);

                    if (threadItem.getStatusRoute().equals(10)) {
                        bgResource = R.drawable.scheduled_chatbox_sent_bg;
                        timestamp = getResources().getString(R.string.scheduled_to_sent,
                                simpleDateFormat.format(scheduledEvent.getEventScheduledTime()),
                                simpleTimeFormat.format(scheduledEvent.getEventScheduledTime()));
                    } else {
                        bgResource = R.drawable.scheduled_to_send_chatbox_bg;
                        messageTimestampDateView.setMaxLines(4);
                        timestamp = getResources().getString(R.string.scheduled_to_send_on,
                                simpleDateFormat.format(scheduledEvent.getEventScheduledTime()),
                                simpleTimeFormat.format(scheduledEvent.getEventScheduledTime()));
                    }
                    break;
                case ScheduledEvent.EVENT_CANCEL_REQUESTED_TO_DEVICE:
                    scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_alarm_wait);
                    bgResource = R.drawable.scheduled_to_send_chatbox_bg;
                    timestamp = getResources().getString(R.string.scheduling_cancelling);
                    break;
                case ScheduledEvent.EVENT_CANCEL_CONFIRMED:
                    timestamp = getResources().getString(R.string.scheduling_canceled);
                    scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_error_state_triangle);
                    bgResource = R.drawable.scheduled_cancelled_chatbox_bg;
                    break;
                // Failed scheduling and failed cancellation share the error icon and cancelled
                // background, but they leave the timestamp as it was computed above.
                case ScheduledEvent.DEVICE_SCHEDULED_FAILED:
                case ScheduledEvent.EVENT_CANCEL_FAILED:
                    scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_error_state_triangle);
                    bgResource = R.drawable.scheduled_cancelled_chatbox_bg;
                    break;
                // This mirrors the top-level failure branch: a red warning icon, the failure
                // background and white text.
                case ScheduledEvent.EVENT_FAILED:
                    scheduledIcon = new IconDrawable(getContext(), MaterialIcons.md_warning).sizeDp(18).color(Color.RED);
                    bgResource = R.drawable.scheduled_event_failed_to_send_bg;
                    timestamp = getResources().getString(R.string.messageSendFailed);
                    textColorId = android.R.color.white;
                    break;
                case ScheduledEvent.EVENT_SUCCESS:
                    scheduledIcon = getResources().getDrawable(R.drawable.scheduler_1_with_green_checkmark);
                    bgResource = R.drawable.scheduled_chatbox_sent_bg;
                    timestamp = getResources().getString(R.string.scheduled_to_sent,
                            simpleDateFormat.format(scheduledEvent.getEventScheduledTime()),
                            simpleTimeFormat.format(scheduledEvent.getEventScheduledTime()));
                    break;
            }
            getMessageContentView().setBackgroundResource(bgResource);
            // set scheduled event icon
            if (statusImageView != null)
                statusImageView.setImageDrawable(scheduledIcon);

        } else {
            if (statusImageView != null)
                statusImageView.setImageDrawable(null);
            getMessageContentView().setBackgroundResource(R.drawable.outgoing_bg);
        }

        // Html.fromHtml lets the status and scheduled strings carry markup. Empty text hides the
        // line, whatever the in-progress flag set earlier.
        if (!TextUtils.isEmpty(timestamp)) {
            messageTimestampDateView.setVisibility(View.VISIBLE);
            messageTimestampDateView.setText(Html.fromHtml(timestamp));
        } else {
            messageTimestampDateView.setVisibility(View.GONE);
        }

        // set contents
        messageBody = this.threadItem.getMessageBody();
        setMessageText(messageBody, textColorId);
        setMmsObject(fragmentManager);
    }

    private void bindIncomingMessage(ThreadDetailFragment threadDetailFragment,
                                     FragmentManager fragmentManager,
                                     Message threadItem,
                                     boolean isPartOfGroupThread,
                                     boolean showLoadMore,
                                     boolean isLoadingMore) {
        this.threadItem = threadItem;
        this.threadDetailFragment = threadDetailFragment;
        this.isPartOfGroupThread = isPartOfGroupThread;
        showLoadMoreView(showLoadMore, isLoadingMore);

        String author = "";
        String timestamp = "";
        String message = "";

        // Incoming rows have no status or schedule handling. They show the server time when
        // present, and the datetime line is hidden when it is null.
        if (this.threadItem.getServerTimeStamp() != null) {
            timestamp = Util.getTimestampString(getContext(), threadItem.getServerTimeStamp().getTime(), System.currentTimeMillis());
        }

        getMessageProgressBarView().setVisibility(threadItem.getInProgress() ? View.VISIBLE : View.GONE);

        final TextView messageTimestampDateView = getMessageDatetimeView();
        messageTimestampDateView.setVisibility((threadItem.getInProgress() ? View.GONE : View.VISIBLE));
        if (!TextUtils.isEmpty(timestamp)) {
            messageTimestampDateView.setVisibility(View.VISIBLE);
            messageTimestampDateView.setText(Html.fromHtml(timestamp));
        } else {
            messageTimestampDateView.setVisibility(View.GONE);
        }

        // set message text and image
        message = this.threadItem.getMessageBody();

        author = threadItem.getContentAuthor();
        // The author prefix appears only in group threads. The sender number is cleaned and looked
        // up by its last seven digits, so "5551234567" is looked up as "1234567", while a number
        // of seven or fewer digits is used whole. The name shown is the contact's display name, or
        // the formatted number when no name is found.
        if (!TextUtils.isEmpty(author) && isPartOfGroupThread) {
            author = ContactHelper.cleanPhoneNumber(author);
            // contacts are looked up by the last 7 digits of the number
            String lookupNumber = author;
            if (lookupNumber.length() > 7) {
                lookupNumber = lookupNumber.substring(lookupNumber.length() - 7);
            }
            Contact contact = ContactHelper.getInstance().getContactFromDB(lookupNumber);
            // display name or phone number if contact isn't found
            if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
                author = contact.getDisplayName();
            } else {
                author = PhoneNumberUtils.formatNumber(author);
            }
            // This bold prefix is HTML, so mPattern matches it in setMessageText and the whole
            // body goes through Html.fromHtml instead of the smiley path.
            if (!TextUtils.isEmpty(author)) {
                message = "<b>" + author + ": </b>" + message;
            }
        }

        setMessageText(message, android.R.color.black);
        setMmsObject(fragmentManager);
    }

    /**
     * The body is shown in one of three ways: as a call-type icon when CallImagesCache maps the
     * message type to a nonzero resource, as HTML when mPattern finds a tag, or as plain text with
     * smiley spans. A whitespace-only body hides both the icon and the text. The color is applied
     * in every case, even when the text view is hidden.
     */
    private void setMessageText(String message, int textColorId) {
        final ImageView messageCallIndicator = getMessageCallIndicatorView();
        final TextView messageIndicatorValueView = getMessageView();

        if (!TextUtils.isEmpty(message.trim())) {
            int iconId = CallImagesCache.getResourceId(threadItem.getType());
            if (iconId != 0) {
                messageCallIndicator.setImageResource(iconId);
                messageCallIndicator.setVisibility(VISIBLE);
                messageIndicatorValueView.setVisibility(View.GONE);
            } else {
                messageCallIndicator.setVisibility(View.GONE);
                messageIndicatorValueView.setVisibility(View.VISIBLE);

                try {
                    // If rendering throws, the code falls back to HTML and first turns newlines
                    // into <br>, since Html.fromHtml would otherwise collapse them into spaces.
                    if (mPattern.matcher(message).find()) {
                        messageIndicatorValueView.setText(Html.fromHtml(message));
                    } else {
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(message);
                        SmileyParser smileyParser = SmileyParser.getInstance();
                        // When getInstance returns null, the text is shown without smiley spans.
                        if (smileyParser != null) {
                            smileyParser.addSmileySpans(stringBuilder);
                        }
                        messageIndicatorValueView.setText(stringBuilder);
                    }
                } catch (Exception w) {
                    message = message.replaceAll("\n", "<br>");
                    messageIndicatorValueView.setText(Html.fromHtml(message));
                }
            }
        } else {
            messageCallIndicator.setVisibility(View.GONE);
            messageIndicatorValueView.setVisibility(View.GONE);
        }

        messageIndicatorValueView.setTextColor(getResources().getColor(textColorId));
    }

    /**
     * The picture source is chosen in order: a pending bitmap held on the message, then a
     * non-blank MMS object key; with neither, the picture container is hidden. Only the key branch
     * installs the tap-to-enlarge listener and shows the load spinner.
     */
    private void setMmsObject(FragmentManager fragmentManager) {
        String imagekey = this.threadItem.getMmsObjectKey();
        View imageView = getMessageImageView();
        if (this.threadItem.getPendingBitmap() != null) {// Pending MMS Images
            imageView.setVisibility(View.VISIBLE);
            final Bitmap bitmap = this.threadItem.getPendingBitmap();
            String messageId = this.threadItem.getMessageID();
            // Storing the pending bitmap under the same key the key branch builds lets a later
            // bind of this message find it through getMmsImageFromCache. An existing entry is left
            // in place, and a message without an id is shown but not cached.
            if (!TextUtils.isEmpty(messageId)) {// Add Bitmap to Picasso to keep the Bitmap in memory
                PicassoHelper helper = PicassoHelper.getInstance();
                String imageKey = helper.getMmsImageUri(messageId) + "\n";
                Bitmap cachedBitmap = helper.getMmsImageFromCache(imageKey);
                if (cachedBitmap == null) {
                    helper.setMmsImageToCache(imageKey, bitmap);
                }
            }
            setImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
        } else if (imagekey != null && imagekey.trim().length() > 0) {
            final ImageView placeHolder = getMessageImagePlaceholderView();
            imageView.setVisibility(View.VISIBLE);
            // The click handler reads the threadItem field when tapped, so it opens the message
            // bound at that moment rather than the one bound when the handler was created.
            placeHolder.setTag("image-" + imagekey);
            placeHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayLargerImage(fragmentManager, threadItem);
                }
            });

            String messageId = this.threadItem.getMessageID();
            PicassoHelper helper = PicassoHelper.getInstance();
            String imageKey = helper.getMmsImageUri(messageId) + "\n";

            // A cache hit is sized at once. On a miss, setMmsImageToView loads into the
            // placeholder in the background, and the spinner stays visible until onSuccess or
            // onError hides it.
            Bitmap cachedBitmap = helper.getMmsImageFromCache(imageKey);
            if (cachedBitmap != null) {
                setImage(cachedBitmap, cachedBitmap.getWidth(), cachedBitmap.getHeight());
            } else {// Image not in cache
                final ProgressBar imageProgressBar = getMessageImageProgressBarView();
                imageProgressBar.setVisibility(View.VISIBLE);
                PicassoHelper.getInstance().setMmsImageToView(messageId, placeHolder, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageProgressBar.setVisibility(View.GONE);
                        // The loaded bitmap is read back from the placeholder's drawable, cast to
                        // BitmapDrawable, so the view can be sized to the bitmap's real
                        // dimensions.
                        BitmapDrawable drawable = (BitmapDrawable) placeHolder.getDrawable();
                        Bitmap bmp = drawable.getBitmap();
                        adjustMmsImageViewSize(bmp.getWidth(), bmp.getHeight());
                        getOnMessageFinishedListener();
                    }

                    @Override
                    public void onError() {
                        imageProgressBar.setVisibility(View.GONE);
                    }
                });
            }

        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any Picasso load still aimed at the placeholder, so a late result neither lands in
     * this view nor fires onSuccess.
     */
    public void unbind() {
        ImageView messageImageView = getMessageImagePlaceholderView();
        PicassoHelper helper = PicassoHelper.getInstance();
        helper.cancelSetMmsImageToView(messageImageView);
    }

    /**
     * An OutOfMemoryError from setting the bitmap or resizing is only logged. Resizing is skipped
     * unless both dimensions are positive.
     */
    private void setImage(Bitmap bitmap, int imageWidth, int imageHeight) {
        try {
            ImageView imagePlaceholder = getMessageImagePlaceholderView();
            imagePlaceholder.setImageBitmap(bitmap);
            imagePlaceholder.setVisibility(View.VISIBLE);
            if (imageWidth > 0 && imageHeight > 0) {
                adjustMmsImageViewSize(imageWidth, imageHeight);
            }
        } catch (java.lang.OutOfMemoryError e) {
            Log.e(TAG, "setImage: out of memory: ", new Exception(e));
        }
    }

    /**
     * Fits the placeholder inside a square of mms_thumbnail_size pixels, scaling by the larger
     * side to keep the aspect ratio; smaller images keep their own size. With a 200 px limit,
     * 800x400 gives a scale of 200/800 = 0.25 and a 200x100 view, while 150x120 stays 150x120.
     */
    private void adjustMmsImageViewSize(int width, int height) {
        int maxSize = getResources().getDimensionPixelSize(R.dimen.mms_thumbnail_size);

        float scaleFactor;
        View imagePlaceholder = getMessageImagePlaceholderView();

        if (width > maxSize || height > maxSize) {
            scaleFactor = (width > height) ? maxSize / (float) width : maxSize / (float) height;
            imagePlaceholder.getLayoutParams().height = (int) (height * scaleFactor);
            imagePlaceholder.getLayoutParams().width = (int) (width * scaleFactor);
        } else {
            imagePlaceholder.getLayoutParams().height = height;
            imagePlaceholder.getLayoutParams().width = width;
        }
    }

    /**
     * Opens the full-size viewer for the message's MMS picture, keyed by message id, with this
     * view receiving the dialog's callbacks.
     */
    private void displayLargerImage(FragmentManager fragmentManager, Message message) {
        ViewImageDialogFragment imageDialogFragment = new ViewImageDialogFragment();
        imageDialogFragment.setImageType(ImageHelper.IMAGE_TYPES.MMS);
        imageDialogFragment.setImageKey(message.getMessageID());
        imageDialogFragment.setListener(this);
        imageDialogFragment.show(fragmentManager, "image_viewer");
    }

    @Override
    public void runDeleteImage(Object payload) {
        // Delete requests from the viewer go to the fragment along with the currently bound
        // message.
        threadDetailFragment.checkIfMessageIsShared(threadItem);
    }

    @Override
    public void shareImage(Object payload, ViewImageDialogFragment dialogFragment) {

    }

    @Override
    public void deleteImageShare(Object payload, ViewImageDialogFragment dialogFragment) {

    }

    /**
     * Runs when the viewer cannot find the picture and shows a plain alert whose only button
     * dismisses it.
     */
    @Override
    public void imageNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getContext().getString(R.string.imageNotFound));
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public OnMessageFinishedListener getOnMessageFinishedListener() {
        return null;
    }

    /**
     * Records this item's list position in mItemInListIndex.
     */
    public void setOnMessageFinishedListener(OnMessageFinishedListener listener, int index) {
        this.mItemInListIndex = index;
    }

    /**
     * Each of these getters calls findViewById on first use and caches the result. The fields stay
     * null until then, so code should reach the children through the getters.
     */
    private LinearLayout getMessageContentView() {
        if (mMessageConent == null) {
            mMessageConent = (LinearLayout) findViewById(R.id.messageContent);
        }
        return mMessageConent;
    }

    private ImageView getMessageCallIndicatorView() {
        if (mMessageCallIndicator == null) {
            mMessageCallIndicator = (ImageView) findViewById(R.id.messageCallIndicator);
        }
        return mMessageCallIndicator;
    }

    private TextView getMessageAuthorView() {
        if (mMessageAuthor == null) {
            mMessageAuthor = (TextView) findViewById(R.id.messageAuthor);
        }
        return mMessageAuthor;
    }

    private TextView getMessageDatetimeView() {
        if (mMessageDatetimeView == null) {
            mMessageDatetimeView = (TextView) findViewById(R.id.messageDatetime);
        }
        return mMessageDatetimeView;
    }

    private TextView getMessageView() {
        if (mMessageView == null) {
            mMessageView = (TextView) findViewById(R.id.messageText);
        }
        return mMessageView;
    }

    private ProgressBar getMessageImageProgressBarView() {
        if (mMessageImageProgress == null) {
            mMessageImageProgress = (ProgressBar) findViewById(R.id.messageImageProgress);
        }
        return mMessageImageProgress;
    }

    private ImageView getMessageImagePlaceholderView() {
        if (mMessageImagePlaceholder == null) {
            mMessageImagePlaceholder = (ImageView) findViewById(R.id.messageImagePlaceholder);
        }
        return mMessageImagePlaceholder;
    }

    private RelativeLayout getMessageImageView() {
        if (mMessageImageView == null) {
            mMessageImageView = (RelativeLayout) findViewById(R.id.messageImageView);
        }
        return mMessageImageView;
    }

    /**
     * The click listener is attached only on the first lookup. A tap disables the row, swaps the
     * label for a spinner and posts GetMessagesEvent on the default EventBus. The row stays
     * disabled until a later showLoadMoreView call with isLoadingMore false enables it again.
     */
    private RelativeLayout getThreadDetailProgressView() {
        if (mThreadDetailProgressWrapper == null) {
            mThreadDetailProgressWrapper = (RelativeLayout) findViewById(R.id.threadDetailtProgressBarWrapper);
            mThreadDetailProgressWrapper.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mThreadDetailProgressWrapper.setEnabled(false);
                    getThreadDetailLoadMoreTextView().setVisibility(INVISIBLE);
                    getThreadDetailLoadMoreProgressBar().setVisibility(VISIBLE);

                    EventBus.getDefault().post(new GetMessagesEvent());
                }
            });

        }
        return mThreadDetailProgressWrapper;
    }

    private TextView getThreadDetailLoadMoreTextView() {
        if (mThreadDetailLoadMoreTextView == null) {
            mThreadDetailLoadMoreTextView = (TextView) findViewById(R.id.threadDetailLoadMore);
        }
        return mThreadDetailLoadMoreTextView;
    }

    private ProgressBar getThreadDetailLoadMoreProgressBar() {
        if (mThreadDetailLoadMoreProgressBar == null) {
            mThreadDetailLoadMoreProgressBar = (ProgressBar) findViewById(R.id.threadDetailProgress);
        }
        return mThreadDetailLoadMoreProgressBar;
    }

    private ProgressBar getMessageProgressBarView() {
        if (mMessageProgressBar == null) {
            mMessageProgressBar = (ProgressBar) findViewById(R.id.messageProgressBar);
        }
        return mMessageProgressBar;
    }

    private ImageView getStatusImageView() {
        if (mStatusImageView == null) {
            mStatusImageView = (ImageView) findViewById(R.id.statusImage);
        }
        return mStatusImageView;
    }

}

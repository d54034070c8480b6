/*
 * Renders one scheduled message event as a list row. bind takes the event's first message and
 * fills in its text, recipients, creation and send times and an optional thumbnail, then styles
 * the row by status. A cached thumbnail is drawn at once. On a cache miss a background task loads
 * it, and the result is applied only if the placeholder's tag still names the same media, because
 * the holder may have been rebound in the meantime. unbind cancels that task. The history and
 * cancel buttons do not act directly: they post events carrying the event id on the default
 * EventBus. Of the image-viewer listener callbacks, only a missing image gets a response, which is
 * an alert.
 */
package com.pritevan.tablet.scheduler.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import android.os.AsyncTask;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.pritevan.tablet.scheduler.events.CancelScheduledEventEvent;
import com.pritevan.tablet.scheduler.events.ShowScheduledEventHistoryEvent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduledEventItem extends RecyclerView.ViewHolder implements ViewImageDialogFragment.ViewImageDialogListener  {
    private TextView mSchedulerMessage;

    private ImageView mSchedulerImagePlaceholder;
    private RelativeLayout mSchedulerImageView;
    private ProgressBar mSchedulerImageProgress;
    private TextView mSchedulerRecipient;
    private TextView mSchedulerStatus;
    private TextView mSchedulerCreated;
    private TextView mSchedulerSendTime;
    private ImageButton mSchedulerHistoryAction;
    private ImageButton mSchedulerCancelAction;

    /**
     * Set only when bind starts a background thumbnail load, so that unbind can cancel it; unbind
     * also clears it.
     */
    private AsyncTask mGetImageTask;

    private SimpleDateFormat mUtcCreateDateSimpleDateFormat;
    private SimpleDateFormat mUtcCreateTimeSimpleDateFormat;
    private SimpleDateFormat mSendDateSimpleDateFormat;
    private SimpleDateFormat mSendTimeSimpleDateFormat;
    private ImageHelper mImageHelper;

    private FragmentManager mFragmentManager;
    private Context mContext;

    private LinearLayout mScheduledMessageWrapper;

    public ScheduledEventItem(Context context, FragmentManager fragmentManager, View view) {
        super(view);
        mContext = context;
        mFragmentManager = fragmentManager;

        mScheduledMessageWrapper = view.findViewById(R.id.scheduledMessageWrapper);
        mSchedulerMessage = view.findViewById(R.id.schedulerMessage);
        mSchedulerImageView = view.findViewById(R.id.schedulerImageView);
        mSchedulerImageProgress = view.findViewById(R.id.schedulerImageProgress);
        mSchedulerImagePlaceholder = view.findViewById(R.id.schedulerImagePlaceholder);
        mSchedulerRecipient = view.findViewById(R.id.schedulerRecipient);
        mSchedulerStatus = view.findViewById(R.id.schedulerStatus);
        mSchedulerCreated = view.findViewById(R.id.schedulerCreated);
        mSchedulerSendTime = view.findViewById(R.id.schedulerSendTime);
        mSchedulerHistoryAction = view.findViewById(R.id.schedulerHistoryAction);
        mSchedulerCancelAction = view.findViewById(R.id.schedulerCancelAction);

        // Date and time get separate formats because each string resource takes them as two
        // arguments, e.g. "Mar 05" and "2:07 PM". The creation formats are pinned to the device's
        // default time zone.
        mUtcCreateDateSimpleDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        mUtcCreateDateSimpleDateFormat.setTimeZone(TimeZone.getDefault());

        mUtcCreateTimeSimpleDateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        mUtcCreateTimeSimpleDateFormat.setTimeZone(TimeZone.getDefault());

        mSendDateSimpleDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        mSendTimeSimpleDateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

        // Both action icons are tinted with the scheduler screen's default text color at size 24.
        int color = ThemeUtils.getDefaultTextColor(mContext, ThemeUtils.Screen.SCHEDULER);
        mSchedulerHistoryAction.setImageDrawable(IconHelper.getIcon(mContext, MaterialIcons.md_search, color, 24));
        mSchedulerCancelAction.setImageDrawable(IconHelper.getIcon(mContext, MaterialIcons.md_close, color, 24));

        // Shared helper that supplies both the thumbnail cache and the loader.
        mImageHelper = ImageHelper.getInstance();
    }

    public void bind(final ScheduledEvent schedulerEvent) {
        // Only the first message of the event is shown. A null or empty list hides the message,
        // recipient and image views.
        final Message message = schedulerEvent.getMessageList() != null &&
                schedulerEvent.getMessageList().size() > 0 ? schedulerEvent.getMessageList().get(0) : null;

        if(message != null) {
            mSchedulerMessage.setVisibility(View.VISIBLE);
            mSchedulerMessage.setText(message.getMessageBody());

            mSchedulerRecipient.setVisibility(View.VISIBLE);
            mSchedulerRecipient.setText(getRecipients(message));

            String mediaKey = message.getMmsObjectKey();

            // The image block appears only when the message has a non-empty MMS object key.
            if (!TextUtils.isEmpty(mediaKey)) {
                mSchedulerImageView.setVisibility(View.VISIBLE);
                // The tag records which media this placeholder should show. The background result
                // compares against it, so a late result from an earlier bind of this reused holder
                // is dropped.
                mSchedulerImagePlaceholder.setTag("image-" + mediaKey);
                mSchedulerImagePlaceholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayLargerImage(mFragmentManager, message);
                    }
                });
                // asynctask to retrieve small image
                final String key = message.getMessageID();

                // Thumbnails are cached and loaded by message ID. The media key is used only for
                // the tag.
                Bitmap smallImageBitmap = mImageHelper.getCachedSmallMMSImage(key);
                if (smallImageBitmap == null) {

                    // The spinner shows only while a load runs, and onPostExecute hides it
                    // whatever the result.
                    mSchedulerImageProgress.setVisibility(View.VISIBLE);
                    mGetImageTask = new AsyncTask() {
                        // the raw task hands over untyped values; pass them on to the typed methods below
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return doInBackground((String[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            onPostExecute((Bitmap) result);
                        }

                        // Runs off the main thread. keys[0] is the message ID passed to execute.
                        protected Bitmap doInBackground(String... keys) {
                            String key = keys[0];

                            Bitmap bitmap = mImageHelper.getSmallMMSImage(key);

                            return bitmap;
                        }

                        protected void onPostExecute(Bitmap result) {
                            mSchedulerImageProgress.setVisibility(View.GONE);
                            // A null bitmap leaves the placeholder as it was. A different tag
                            // means this row now shows another message.
                            if (result != null && ("image-" + mediaKey).equals(mSchedulerImagePlaceholder.getTag())) {
                                setImage(schedulerEvent, result, result.getWidth(), result.getHeight());
                            }
                        }
                    };
                    mGetImageTask.execute(new String[]{key});

                } else {
                    // A cache hit is drawn synchronously with no spinner and no task.
                    setImage(schedulerEvent, smallImageBitmap, smallImageBitmap.getWidth(), smallImageBitmap.getHeight());
                }


            } else {
                mSchedulerImageView.setVisibility(View.GONE);
            }
        } else {
            mSchedulerMessage.setVisibility(View.GONE);
            mSchedulerRecipient.setVisibility(View.GONE);
            mSchedulerImageView.setVisibility(View.GONE);
        }

        // The creation date and time are placed into the resource string, which is parsed as HTML
        // so the resource can carry markup.
        String createdText = mContext.getResources().getString(R.string.schedulerCreated, mUtcCreateDateSimpleDateFormat.format(schedulerEvent.getCreationTime()), mUtcCreateTimeSimpleDateFormat.format(schedulerEvent.getCreationTime()));

        mSchedulerCreated.setText(Html.fromHtml(createdText));

        int resourceId = R.string.schedulerSendTime;
        // The wording switches to the "sent" resource when the event succeeded or its first
        // message has status route 10. All other cases keep the send-time wording with the same
        // date and time values.
        if (schedulerEvent.getStatus() == ScheduledEvent.EVENT_SUCCESS || (message != null && message.getStatusRoute() == 10)) {
            resourceId = R.string.schedulerSend;
        }

        String scheduledText = mContext.getResources().getString(resourceId, mSendDateSimpleDateFormat.format(schedulerEvent.getEventScheduledTime()), mSendTimeSimpleDateFormat.format(schedulerEvent.getEventScheduledTime()));

        mSchedulerSendTime.setText(Html.fromHtml(scheduledText));


        // Cancelling is offered only while the event is in the device-confirmed state.
        if (schedulerEvent.getStatus() == ScheduledEvent.DEVICE_SCHEDULED_CONFIRMED) {
            mSchedulerCancelAction.setVisibility(View.VISIBLE);
        } else {
            mSchedulerCancelAction.setVisibility(View.GONE);
        }

        // The listeners are replaced on every bind so they capture the id of the event now shown,
        // not one from an earlier bind.
        mSchedulerHistoryAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowScheduledEventHistoryEvent event = new ShowScheduledEventHistoryEvent();
                event.setEventId(schedulerEvent.getEventId());
                EventBus.getDefault().post(event);
            }
        });

        mSchedulerCancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelScheduledEventEvent event = new CancelScheduledEventEvent();
                event.setEventId(schedulerEvent.getEventId());
                EventBus.getDefault().post(event);
            }
        });

        // Runs last and also sets the message text color, so styling depends on the same message
        // chosen above.
        populateStatus(schedulerEvent, message);
    }

    public void unbind() {
        if (mGetImageTask != null) {
            // cancel(false) does not interrupt a running load, but a cancelled AsyncTask skips
            // onPostExecute, so a recycled row is not redrawn with a stale bitmap.
            mGetImageTask.cancel(false);
            mGetImageTask = null;
        }
    }

    /**
     * Starts from green status text, the to-send background and black message text, and each
     * status case overrides some of these. For example, EVENT_FAILED gives red status text, the
     * failed background and white message text.
     */
    private void populateStatus(ScheduledEvent schedulerEvent, Message message) {
        String description = schedulerEvent.getEventStatusDescription();
        int color = 0xFF7DBE45;
        int bg = R.drawable.scheduled_to_send_chatbox_bg;
        int messageColor = Color.BLACK;

        switch (schedulerEvent.getStatus()) {
            case ScheduledEvent.EVENT_SUCCESS:
                bg = R.drawable.scheduled_chatbox_sent_bg;

                break;
            case ScheduledEvent.PENDING_SENT_TO_DEVICE:
                color = 0xFFF6782A;
                bg = R.drawable.scheduled_pending_chatbox_bg;
                break;
            case ScheduledEvent.DEVICE_SCHEDULED_CONFIRMED:
                // Same route-10 check as in bind: a confirmed event whose message reports route 10
                // gets the sent background and keeps the green default.
                if(message != null && message.getStatusRoute().equals(10)) {
                    bg = R.drawable.scheduled_chatbox_sent_bg;
                } else {
                    bg = R.drawable.scheduled_to_send_chatbox_bg;
                    color = 0xFF419AB1;
                }
                break;
            case ScheduledEvent.EVENT_FAILED:
                bg = R.drawable.scheduled_event_failed_to_send_bg;
                color = Color.RED;
                messageColor = Color.WHITE;
                break;
            // These three statuses share the cancelled background with red status text.
            case ScheduledEvent.DEVICE_SCHEDULED_FAILED:
            case ScheduledEvent.EVENT_CANCEL_CONFIRMED:
            case ScheduledEvent.EVENT_CANCEL_FAILED:
                bg = R.drawable.scheduled_cancelled_chatbox_bg;
                color = Color.RED;
                break;
            // Any other status keeps the to-send background but uses blue status text.
            default:
                color = 0xFF419AB1;
                break;

        }


        mSchedulerStatus.setTextColor(color);
        // The status description is parsed as HTML, so it may contain markup.
        mSchedulerStatus.setText(Html.fromHtml(description));
        mSchedulerMessage.setTextColor(messageColor);

        mScheduledMessageWrapper.setBackgroundResource(bg);

    }

    /**
     * Opens the full-size MMS image for the message, looked up by message ID, with the viewer's
     * buttons hidden.
     */
    private void displayLargerImage(FragmentManager manager, Message message) {
        ViewImageDialogFragment viewImageDialog = new ViewImageDialogFragment();
        viewImageDialog.setShowButtons(false);
        viewImageDialog.setImageType(ImageHelper.IMAGE_TYPES.MMS);
        viewImageDialog.setImageKey(message.getMessageID());

        viewImageDialog.show(manager, "image_viewer");
    }

    /**
     * Resolves each stored phone number to a contact display name. If the contact has no name, the
     * number is formatted for the current country instead. Returns null for an empty string, which
     * leaves the recipient view blank.
     */
    private String getRecipients(Message message) {
        String recipient = message.getContactPhoneNumber();
        if (!TextUtils.isEmpty(recipient)) {

            if (recipient.contains("|")) {
                // The pipe must be escaped because split takes a regex, where a bare | means
                // alternation.
                String[] toNumberArray = recipient.split("\\|");
                String toNumbers = "";
                for (String number : toNumberArray) {
                    number = ContactHelper.cleanPhoneNumber(number);
                    String lookupKey = ContactHelper.getContactLookupKey(number);
                    Contact c = ContactHelper.getInstance().getContactFromDB(lookupKey);
                    String name = c.getDisplayName();
                    if (TextUtils.isEmpty(name)) {
                        name = Contact.formatNumber(number, MyApp.getInstance().getCurrentCountryIso());
                    }
                    // Each name is prefixed with ", ". Two contacts named A and B build ", A, B",
                    // and substring(2) then yields "A, B".
                    toNumbers += ", " + name;
                }
                toNumbers = toNumbers.substring(2);
                return toNumbers;

            } else {
                String toNumber = ContactHelper.cleanPhoneNumber(recipient);

                String lookupKey = ContactHelper.getContactLookupKey(toNumber);
                Contact c = ContactHelper.getInstance().getContactFromDB(lookupKey);
                String name = c.getDisplayName();
                if (TextUtils.isEmpty(name)) {
                    name = Contact.formatNumber(toNumber, MyApp.getInstance().getCurrentCountryIso());
                }
                return name;
            }

        }

        return null;
    }

    /**
     * Fits the bitmap inside a square of mms_thumbnail_size while keeping its aspect ratio. With a
     * size of 200, an 800x400 bitmap gives ratio 200/800 = 0.25 and a 200x100 view. A bitmap
     * within the size keeps its own dimensions. A zero or negative dimension leaves the layout
     * params unchanged.
     */
    private void setImage(ScheduledEvent schedulerEvent, Bitmap bitmap, int width, int height) {
        try {
            mSchedulerImagePlaceholder.setImageBitmap(bitmap);
            mSchedulerImagePlaceholder.setVisibility(View.VISIBLE);

            if (width > 0 && height > 0) {
                int size = mContext.getResources().getDimensionPixelSize(R.dimen.mms_thumbnail_size);
                if (width > size || height > size) {
                    float ratio;
                    if (width > height) {
                        ratio = size / (float) width;
                    } else {
                        ratio = size / (float) height;
                    }

                    mSchedulerImagePlaceholder.getLayoutParams().height = (int) (height * ratio);
                    mSchedulerImagePlaceholder.getLayoutParams().width = (int) (width * ratio);
                } else {
                    mSchedulerImagePlaceholder.getLayoutParams().height = height;
                    mSchedulerImagePlaceholder.getLayoutParams().width = width;
                }
            }

        } catch (OutOfMemoryError e) {
            // Running out of memory while setting the bitmap is logged and swallowed, so the rest
            // of the row still binds.
            Log.e("SchedulerListItem", "setImage: out of memory: ", new Exception(e));
        }
    }

    /**
     * The viewer's share and delete callbacks have no effect here.
     */
    @Override
    public void shareImage(Object data, ViewImageDialogFragment fragment) {
        // do nothing
    }

    /**
     * Called by the viewer when the image cannot be found. It shows an alert whose only button,
     * OK, simply dismisses it.
     */
    @Override
    public void imageNotFound() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage(mContext.getString(R.string.imageNotFound));
        dialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    @Override
    public void deleteImageShare(Object data, ViewImageDialogFragment fragment) {
        // do nothing
    }

    @Override
    public void runDeleteImage(Object data) {
        // do nothing
    }
}

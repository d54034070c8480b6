package com.pritevan.tablet.drafts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.ViewImageDialogFragment;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.CreateNewMessageFromDraftEvent;
import com.pritevan.tablet.drafts.events.DeleteDraftEvent;
import com.pritevan.tablet.drafts.events.DraftListItemClickedEvent;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;

/**
 * Row holder for one draft. Taps on the row, the send and delete icons and the bulk-delete
 * checkbox are posted on the EventBus for DraftListFragment; an MMS draft shows its picture, which
 * opens in the image viewer.
 */
public class DraftListItem extends RecyclerView.ViewHolder {
    private Context mContext;
    private FragmentManager mFragmentManager;

    private CheckBox mCheckbox;
    private TextView mRecipient;
    private TextView mBody;
    private TextView mDate;
    private ImageView mImage;
    private ImageView mSend;
    private ImageView mDelete;

    private AsyncTask<String, Void, Bitmap> mGetImageTask;

    public DraftListItem(Context context, FragmentManager fragmentManager, View view) {
        super(view);
        mContext = context;
        mFragmentManager = fragmentManager;

        mCheckbox = (CheckBox) view.findViewById(R.id.draftItemCheckbox);
        mRecipient = (TextView) view.findViewById(R.id.draftItemRecipient);
        mBody = (TextView) view.findViewById(R.id.draftItemBody);
        mDate = (TextView) view.findViewById(R.id.draftItemDate);
        mImage = (ImageView) view.findViewById(R.id.draftItemImage);
        mSend = (ImageView) view.findViewById(R.id.draftItemSend);
        mDelete = (ImageView) view.findViewById(R.id.draftItemDelete);

        mSend.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_send));
        mDelete.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_delete));
    }

    /**
     * The checkbox and recipient column are shown only in the full list (showRecipient), where
     * drafts can be bulk deleted.
     */
    public void bind(final Draft draft, boolean showRecipient) {
        mRecipient.setVisibility(showRecipient ? View.VISIBLE : View.GONE);
        mRecipient.setText(getRecipients(draft.getContactPhoneNumber()));
        mBody.setText(draft.getBody());
        mDate.setText(draft.getServerTimestamp() != null
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(draft.getServerTimestamp()) : "");

        // The listener is cleared first so restoring the state of a recycled row posts no event.
        mCheckbox.setOnCheckedChangeListener(null);
        mCheckbox.setVisibility(showRecipient ? View.VISIBLE : View.GONE);
        mCheckbox.setChecked(draft.isSelected());
        mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                draft.setSelected(isChecked);
                DraftDeleteCheckboxCheckedEvent event = new DraftDeleteCheckboxCheckedEvent();
                event.setAdd(isChecked);
                event.setDraft(draft);
                EventBus.getDefault().post(event);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DraftListItemClickedEvent event = new DraftListItemClickedEvent();
                event.setDraft(draft);
                EventBus.getDefault().post(event);
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateNewMessageFromDraftEvent event = new CreateNewMessageFromDraftEvent();
                event.setDraft(draft);
                EventBus.getDefault().post(event);
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteDraftEvent event = new DeleteDraftEvent();
                event.setDraft(draft);
                EventBus.getDefault().post(event);
            }
        });

        bindImage(draft);
    }

    /**
     * A draft's picture is served like an MMS image, keyed by the draft id.
     */
    private void bindImage(final Draft draft) {
        mImage.setImageDrawable(null);
        if (TextUtils.isEmpty(draft.getMmsObjectKey())) {
            mImage.setVisibility(View.GONE);
            return;
        }

        mImage.setVisibility(View.VISIBLE);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewImageDialogFragment viewImageDialog = new ViewImageDialogFragment();
                viewImageDialog.setShowButtons(false);
                viewImageDialog.setImageType(ImageHelper.IMAGE_TYPES.MMS);
                viewImageDialog.setImageKey(draft.getDraftId());
                viewImageDialog.show(mFragmentManager, "image_viewer");
            }
        });

        Bitmap cached = ImageHelper.getInstance().getCachedSmallMMSImage(draft.getDraftId());
        if (cached != null) {
            mImage.setImageBitmap(cached);
            return;
        }

        mGetImageTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... keys) {
                return ImageHelper.getInstance().getSmallMMSImage(keys[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    mImage.setImageBitmap(bitmap);
                }
            }
        };
        mGetImageTask.execute(draft.getDraftId());
    }

    /**
     * Call when the row is recycled, so a late picture load cannot land on another draft.
     */
    public void unbind() {
        if (mGetImageTask != null) {
            mGetImageTask.cancel(false);
            mGetImageTask = null;
        }
    }

    /**
     * Shows each "|"-separated number by its contact name, or the number itself when no contact
     * has it.
     */
    private String getRecipients(String phoneNumbers) {
        if (TextUtils.isEmpty(phoneNumbers)) {
            return "";
        }

        StringBuilder recipients = new StringBuilder();
        for (String number : phoneNumbers.split("\\|")) {
            String lookupKey = ContactHelper.getContactLookupKey(ContactHelper.cleanPhoneNumber(number));
            String name = ContactHelper.getInstance().getContactFromDB(lookupKey).getDisplayName();
            if (recipients.length() > 0) {
                recipients.append(", ");
            }
            recipients.append(TextUtils.isEmpty(name) ? number : name);
        }
        return recipients.toString();
    }
}

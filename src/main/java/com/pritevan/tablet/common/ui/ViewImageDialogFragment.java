/*
 * Shows one MMS or media image at full size in a dimmed dialog with no title bar. The callers set
 * the image type and either a MediaObject or a bare image key. onResume then loads the bitmap in
 * the background and swaps it in for the spinner. When the bitmap loads, the button row appears if
 * enabled, and images that came from MMS get the sender and message text, read from the blob
 * message cache or looked up in the background. Share, unshare and delete clicks go to a
 * ViewImageDialogListener along with the current MediaObject. Save writes a timestamped JPEG
 * through SaveMediaTask once storage permission is held. A local broadcast or the close button
 * dismisses the dialog, which also clears the image state.
 */
package com.pritevan.tablet.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.helpers.ImageHelper.IMAGE_TYPES;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PermissionUtils;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.tasks.SaveMediaTask;
import com.pritevan.tablet.messenger.cache.BlobMessageCache;
import com.pritevan.tablet.messenger.data.BlobMessage;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Callers must set the image type and the key or MediaObject before the dialog resumes, because
 * onResume starts the load from those fields.
 */
public class ViewImageDialogFragment extends DialogFragment {
    private final String TAG = "ViewImageDialogFragment";

    // state
    private String imageKey;
    /**
     * Only MMS and MEDIA pick a loader in updateImageView; any other value, or null, loads nothing
     * new.
     */
    private ImageHelper.IMAGE_TYPES imageType;
    /**
     * Stays null when only setImageKey was used; then the MMS caption is skipped and both share
     * controls are hidden.
     */
    private MediaObject mediaObject;

    private SaveMediaTask mSaveMediaTask;
    /**
     * Written by the background load; reset to null in onCreateView and dismiss.
     */
    private Bitmap bitmap;
    /**
     * Kept across onCreateView calls so an earlier view can be detached from its old parent before
     * a new one is inflated.
     */
    private View view;
    private BlobMessageCache blobMessageCache;

    // display
    private LinearLayout downloadProgress;
    private ProgressBar downloadProgressIndicator;
    private TextView downloadProgressText;
    private ImageView myImageView;
    private TextView sharedButton;
    private ImageButton closeButton;
    private ImageView sharedIndicator;
    private ImageView mmsIndicator;
    private LinearLayout smsMessageWrapper;
    private TextView smsMessageText;
    private TextView smsMessageFrom;
    private Button saveButton;
    private Button shareButton;
    private ImageButton deleteImageShare;
    private Button deleteButton;
    private LinearLayout buttonWrapper;
    private ProgressBar progressBar;

    // logic
    private ViewImageDialogFragment.ViewImageDialogListener listener;
    private LayoutInflater mInflater;
    private boolean showButtons = true;

    private RelativeLayout shareWrapper;
    private TextView shareLink;

    /**
     * Written in onResume and onConfigurationChanged; nothing else in this class reads it.
     */
    private boolean isPortrait;

    /**
     * Each callback receives the current MediaObject as an Object, which is null if only an image
     * key was set.
     */
    public interface ViewImageDialogListener {
        public void shareImage(Object obj, ViewImageDialogFragment dialog);
        public void imageNotFound();
        public void runDeleteImage(Object obj);

        public void deleteImageShare(Object obj,
                ViewImageDialogFragment viewImageImageDialogFragment);
    }

    /**
     * A listener given earlier through setListener is replaced here only when the activity
     * implements the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ViewImageDialogListener) {
            listener = (ViewImageDialogListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so a close broadcast dismisses the dialog
        // at any point in between.
        MyApp.getBroadcastManager().registerReceiver(closeReceiver,
                new IntentFilter("com.pritevan.tablet.receivers.CLOSE_VIEW_IMAGE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        bitmap = null;

        // A view from an earlier onCreateView may still be attached to its old parent, so it is
        // removed from that parent first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        // Inflating through this wrapper applies the photos/videos dialog theme to every view in
        // the layout.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                ThemeUtils.getTheme(ThemeUtils.Screen.PHOTOS_VIDEOS_DIALOG));

        mInflater = inflater.cloneInContext(context);

        // An inflation failure is only logged, and view keeps its earlier value (null on a first
        // call).
        try {
            view = mInflater.inflate(R.layout.view_image, container, false);
        } catch (InflateException e) {
            Log.w(TAG, "onCreateView - error", e);
        }

        downloadProgress = (LinearLayout) view.findViewById(R.id.downloadProgress);
        downloadProgressIndicator = (ProgressBar) view.findViewById(R.id.downloadProgressIndicator);
        downloadProgressText = (TextView) view.findViewById(R.id.downloadProgressText);

        myImageView = (ImageView) view.findViewById(R.id.imageview);

        progressBar = (ProgressBar) view.findViewById(R.id.imageProgress);

        buttonWrapper = (LinearLayout) view.findViewById(R.id.buttonWrapper);

        shareWrapper = (RelativeLayout) view.findViewById(R.id.shareWrapper);
        deleteImageShare = (ImageButton) view.findViewById(R.id.deleteImageShare);
        // The delete-share icon and the "shared" label both remove the share.
        deleteImageShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteImageShare();
            }
        });

        sharedButton = (TextView) view.findViewById(R.id.viewImageShared);
        sharedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteImageShare();
            }
        });

        shareLink = (TextView) view.findViewById(R.id.shareImageLink);
        // The share-link format string is filled with the lowercased photo word, wrapped in <u>
        // tags and rendered by Html.fromHtml, so the link shows underlined.
        String linkText = "<u>"
                + String.format(getString(R.string.mediaShareLink),
                        getString(R.string.mediaPhoto).toLowerCase(Locale.US)) + "</u>";
        shareLink.setText(Html.fromHtml(linkText));
        shareLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callShareImage();
            }
        });

        shareButton = (Button) view.findViewById(R.id.viewImageShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callShareImage();
            }
        });

        saveButton = (Button) view.findViewById(R.id.viewImageSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves at once when storage permission is held; otherwise asks for it with
                // request code 1, and onRequestPermissionsResult starts the save once permission
                // is granted.
                if (PermissionUtils.appHasStoragePermissions(getActivity())) {
                    runSaveMedia();
                } else {
                    requestPermissions(PermissionUtils.getNeededStoragePermissions(), 1);
                }
            }
        });

        deleteButton = (Button) view.findViewById(R.id.viewImageDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.runDeleteImage(mediaObject);
                }
            }
        });

        closeButton = (ImageButton) view.findViewById(R.id.closeViewImage);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        sharedIndicator = (ImageView) view.findViewById(R.id.sharedIndicator);

        mmsIndicator = (ImageView) view.findViewById(R.id.mmsIndicator);
        smsMessageWrapper = (LinearLayout) view.findViewById(R.id.smsMessageWrapper);
        smsMessageText = (TextView) view.findViewById(R.id.smsMessageText);
        smsMessageFrom = (TextView) view.findViewById(R.id.smsMessageFrom);

        // Used by runMmsIndicatorLogic to avoid repeating the message lookup for an MMS image.
        blobMessageCache = BlobMessageCache.getInstance();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the stored orientation changes; the layout is left as it is.
        boolean portrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait != isPortrait) {
            isPortrait = portrait;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature must be requested before content is set, which DialogFragment does
        // after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // no title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // dim the screen
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Content behind the dialog is dimmed to half strength.
        dialog.getWindow().getAttributes().dimAmount = 0.5f;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is shown as an embedded view rather than as a
        // dialog.
        if (getDialog() == null) {
            return;
        }

        // The window is sized to its content rather than the default dialog width.
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onResume() {
        super.onResume();

        // remember the current orientation
        isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        MyApp myApp = MyApp.getInstance();
        myApp.getViewImageState();

        // Runs on every resume, so returning to the dialog starts the image load again.
        updateImageView();

        MyApp.getInstance().setViewImageState(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyApp.getBroadcastManager().unregisterReceiver(closeReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void dismiss() {
        // Cleared before the dismiss so that a later resume of this instance has no key or type to
        // load unless they are set again.
        bitmap = null;
        mediaObject = null;
        imageKey = null;
        imageType = null;

        // super.dismiss commits a fragment transaction and can throw IllegalStateException, for
        // example after the activity's state has been saved; the error is logged instead of
        // crashing.
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            Log.w(TAG, "dismiss - error", e);
        }
    }

    private void deleteImageShare() {
        if (listener != null) {
            listener.deleteImageShare(mediaObject, this);
        }
    }

    private void callShareImage() {
        if (listener != null) {
            listener.shareImage(mediaObject, this);
        }
    }

    // update the view
    private void updateImageView() {
        // The key travels as the task parameter, and the loader is chosen by imageType on the
        // background thread. onPostExecute then updates the views on the main thread.
        AsyncTask<String, Void, Bitmap> imageTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                String imageKey = params[0];
                // MMS and MEDIA are exclusive. Any other type returns whatever the bitmap field
                // already holds, which is null after onCreateView or dismiss.
                if (imageType == IMAGE_TYPES.MMS) {
                    bitmap = ImageHelper.getInstance().getLargeMMSImage(imageKey, false);
                }
                if (imageType == IMAGE_TYPES.MEDIA) {
                    bitmap = ImageHelper.getInstance().getLargeMediaImage(imageKey, false);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null result means the image could not be loaded: the listener gets
                // imageNotFound and the dialog closes.
                if (bitmap != null) {
                    progressBar.setVisibility(View.GONE);
                    myImageView.setVisibility(View.VISIBLE);
                    myImageView.setImageBitmap(bitmap);

                    if (isShowButtons()) {
                        showButtons();
                    }

                    // The MMS badge and caption are set only after the image is on screen.
                    runMmsIndicatorLogic();
                } else {
                    if (listener != null) {
                        listener.imageNotFound();
                    }

                    dismiss();
                }
            }
        };

        imageTask.execute(imageKey);
    }

    private void runMmsIndicatorLogic() {

        // Images that came from MMS get the badge plus a caption keyed by blob id. Other images,
        // or a missing MediaObject, hide the badge and the caption.
        if (mediaObject != null && mediaObject.isFromMms()) {
            mmsIndicator.setVisibility(View.VISIBLE);

            final String blobKey = mediaObject.getBlobId();
            BlobMessage blobMessage = blobMessageCache.getMessage(blobKey);

            if (blobMessage == null) {
                // Looks up the message for the blob key and the sender's contact name, falling
                // back to the formatted phone number when the name is empty.
                AsyncTask<Void, Void, BlobMessage> task = new AsyncTask<Void, Void, BlobMessage>() {
                    @Override
                    protected BlobMessage doInBackground(Void... params) {
                        Message message = MessageHelper.getInstance().getMessageFromBlobKey(
                                mediaObject.getBlobId());
                        String from = ContactHelper.getInstance().getContactFromDB(
                                message.getContactPhoneNumberClean()).getDisplayName();
                        if (TextUtils.isEmpty(from)) {
                            from = PhoneNumberUtils.formatNumber(message.getContactPhoneNumber());
                        }
                        String messageText = message.getMessageBody();

                        BlobMessage blobMessage = new BlobMessage();

                        // If both text and sender are empty, an empty BlobMessage is still
                        // returned, so setBlobMessage shows the wrapper with only the dash prefix.
                        if (!TextUtils.isEmpty(messageText) || !TextUtils.isEmpty(from)) {
                            blobMessage.setText(messageText);
                            blobMessage.setFrom(from);
                        }

                        return blobMessage;
                    }

                    @Override
                    protected void onPostExecute(BlobMessage blobMessage) {
                        // Cached under the blob key so that reopening the same image uses the
                        // cache instead of the lookup.
                        blobMessageCache.setMessage(blobKey, blobMessage);
                        setBlobMessage(blobMessage);
                    }
                };
                task.execute();
            } else {
                setBlobMessage(blobMessage);
            }
        } else {
            mmsIndicator.setVisibility(View.GONE);
            smsMessageWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * A collection id that is non-null and not blank after trimming marks the image as shared; an
     * id of "  " counts as not shared.
     */
    public void runSharedIndicatorLogic() {

        if (mediaObject == null) {
            shareWrapper.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            return;
        }

        String shareKey = mediaObject.getCollectionId();
        LinearLayout.LayoutParams mmsLayoutParams = (LinearLayout.LayoutParams) mmsIndicator
                .getLayoutParams();

        // All MMS badge margins are 5 through Util.convertPixelsToDensity, except the right
        // margin, which becomes 50 while the shared indicator is visible.
        int normal = Util.convertPixelsToDensity(5);

        if (shareKey != null && shareKey.trim().length() > 0) {
            sharedIndicator.setVisibility(View.VISIBLE);
            mmsLayoutParams.setMargins(normal, normal, Util.convertPixelsToDensity(50), normal);
            mmsIndicator.setLayoutParams(mmsLayoutParams);

            // Shared images swap the share button for the share wrapper, whose link and label
            // handle sharing and unsharing; unshared images show the reverse.
            shareButton.setVisibility(View.GONE);
            shareWrapper.setVisibility(View.VISIBLE);
        } else {
            sharedIndicator.setVisibility(View.GONE);
            mmsLayoutParams.setMargins(normal, normal, normal, normal);
            mmsIndicator.setLayoutParams(mmsLayoutParams);

            shareButton.setVisibility(View.VISIBLE);
            shareWrapper.setVisibility(View.GONE);
        }
    }

    private void setBlobMessage(BlobMessage blobMessage) {
        // The caption lookup can finish after the fragment has been detached; then getActivity is
        // null and nothing is touched.
        if (getActivity() == null) {
            return;
        }
        if (blobMessage != null) {
            smsMessageWrapper.setVisibility(View.VISIBLE);

            Drawable d = getActivity().getResources().getDrawable(
                    R.drawable.media_mms_text_background);
            // An alpha of 177 out of 255 makes the caption background about 69% opaque.
            d.setAlpha(177);

            smsMessageWrapper.setVisibility(View.VISIBLE);
            smsMessageWrapper.setBackgroundDrawable(d);

            // Empty text hides the text line, but the sender line below is always set.
            if (!TextUtils.isEmpty(blobMessage.getText())) {
                smsMessageText.setVisibility(View.VISIBLE);
                smsMessageText.setText(blobMessage.getText());
            } else {
                smsMessageText.setVisibility(View.GONE);
            }

            smsMessageFrom.setText("- " + blobMessage.getFrom());
        } else {
            smsMessageWrapper.setVisibility(View.GONE);
        }
    }

    // show buttons
    private void showButtons() {
        // Also refreshes the shared-state controls, since they live in the button area.
        buttonWrapper.setVisibility(View.VISIBLE);
        runSharedIndicatorLogic();
    }

    public void setImageType(IMAGE_TYPES imageType) {
        this.imageType = imageType;
    }

    public void setMediaObject(MediaObject mediaObject) {
        // The key is taken from the object's id, and a later setImageKey call overrides it.
        this.imageKey = mediaObject.getId();
        this.mediaObject = mediaObject;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setListener(ViewImageDialogFragment.ViewImageDialogListener listener) {
        this.listener = listener;
    }

    private boolean isShowButtons() {
        return showButtons;
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    private void runSaveMedia() {
        // In SimpleDateFormat, kk is the hour from 1 to 24, so a save in the first hour after
        // midnight gets hour 24 in its name. Two saves in the same second get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
        String filename = sdf.format(new Date()) + ".jpg";
        // The task is given the image view and the progress views, and it is told the key and type
        // of the image to download and store under the timestamped filename.
        mSaveMediaTask = new SaveMediaTask(getActivity(), false, null, myImageView,
                downloadProgress, downloadProgressIndicator, downloadProgressText);
        mSaveMediaTask.setDoDownloadImage(true);
        mSaveMediaTask.setDoTemp(false);
        mSaveMediaTask.setFilename(filename);
        mSaveMediaTask.setImageKey(imageKey);
        mSaveMediaTask.setImageType(imageType);
        mSaveMediaTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Request code 1 is the one the save button uses.
        boolean isGranted = PermissionUtils.verifyPermissions(grantResults);
        switch (requestCode) {
        case 1:
            if (isGranted) {
                runSaveMedia();
            } else {
                // If permission is denied, a download-failed toast is shown and nothing is saved.
                Toast.makeText(getActivity(), R.string.download_failed_title, Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Any broadcast with the close-view-image action dismisses this dialog.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };
}

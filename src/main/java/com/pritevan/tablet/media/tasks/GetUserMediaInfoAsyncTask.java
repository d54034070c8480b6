package com.pritevan.tablet.media.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.media.data.UserMediaInfo;
import com.pritevan.tablet.media.events.UserMediaInfoRetrievedEvent;
import com.pritevan.tablet.media.helpers.MediaHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's media quota and counts in the background and optionally posts a
 * UserMediaInfoRetrievedEvent on the EventBus.
 */
public class GetUserMediaInfoAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private boolean mDoReset;
    private boolean mPostEventBack;

    public GetUserMediaInfoAsyncTask(Context context, boolean doReset, boolean postEventBack) {
        mContext = context;
        mDoReset = doReset;
        mPostEventBack = postEventBack;
    }

    @Override
    protected Void doInBackground(Void... params) {

        UserMediaInfoRetrievedEvent event = new UserMediaInfoRetrievedEvent();

        ServerResponse serverResponse = MediaHelper.getUserMediaInfo(mDoReset);
        // Stays empty on success, so subscribers can treat an empty string as success.
        String errorMessage = "";
        // Always non-null in the event; on a JSON error it holds only the fields parsed before the
        // failure.
        UserMediaInfo userMediaInfo = new UserMediaInfo();

        // response code 0 means success
        if (serverResponse.getResponseCode() == 0) {
            String json = serverResponse.getJsonString();
            if (json != null) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject userMediaInfoJson = jsonObject.getJSONObject("user_media_info");

                    userMediaInfo.setEmail(userMediaInfoJson.getString("email"));
                    userMediaInfo.setUnseenMediaCount(userMediaInfoJson.getInt("unseen_media_count"));
                    userMediaInfo.setTotalMediaSize(userMediaInfoJson.getDouble("total_media_size"));
                    userMediaInfo.setMediaCountPhotos(userMediaInfoJson.getInt("media_count_photos"));
                    userMediaInfo.setMediaCountVideos(userMediaInfoJson.getInt("media_count_videos"));
                    userMediaInfo.setOverQuota(userMediaInfoJson.getBoolean("is_over_quota"));

                    userMediaInfo.setQuotaSize(userMediaInfoJson.getDouble("quota_size"));

                } catch (JSONException e) {
                    Log.w("GetUserMediaInfoAsyncTask", "error", e);
                }
            }
        } else {
            // Each known negative code maps to its own message; any other failure code gets a
            // generic message.
            if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.connectionErrorMessage);
            } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.internetErrorMessage);
            } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
                errorMessage = mContext.getString(R.string.generalConnectionErrorMessage);
            } else {
                errorMessage = mContext.getString(R.string.user_billing_info_error);
            }
        }

        event.setErrorString(errorMessage);
        event.setUserMediaInfo(userMediaInfo);

        // The event is posted from the background thread; subscribers choose their own delivery
        // thread.
        if (mPostEventBack) {
            EventBus.getDefault().post(event);
        }

        return null;
    }
}

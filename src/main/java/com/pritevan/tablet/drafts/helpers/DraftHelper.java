/*
 * Runs the app's draft requests against the server and keeps DraftCache and EventBus listeners in
 * step with the replies. A lazily created shared instance refreshes all per-number draft counts,
 * fetches a page of drafts, creates or updates one draft, and deletes drafts by id. Each of these
 * checks UserInfoHelper for a premium user first and returns early with an empty or no result
 * otherwise. Every request waits for its ServerResponse and treats response code 0 as success, and
 * the methods that parse the reply log exceptions instead of throwing them.
 */
package com.pritevan.tablet.drafts.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.DraftUpdatedEvent;
import com.pritevan.tablet.drafts.events.UpdateDraftCountEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DraftHelper {

    private static DraftHelper instance;

    private Context context;

    private DraftHelper() {
        context = MyApp.getInstance();
    }

    public static DraftHelper getInstance() {
        if (instance == null) {
            instance = new DraftHelper();
        }

        return instance;
    }

    /**
     * A null phoneNumber, as updateDraftCounts passes, is used after all counts are refreshed
     * rather than a single number's count.
     */
    private void notifyDraftCountListeners(String phoneNumber) {
        UserInfo userInfo = UserInfoHelper.getUserInfo();

        // check if you are using premium features. if not, then ignore rest
        if(userInfo == null || !userInfo.isPremiumUser()) {
            return;
        }

        UpdateDraftCountEvent event = new UpdateDraftCountEvent();
        event.setPhoneNumber(phoneNumber);
        EventBus.getDefault().post(event);
    }

    /**
     * Rebuilds the whole cache. It is emptied before the request, so when the request or parsing
     * fails every number reads as 0 until the next successful refresh.
     */
    public void updateDraftCounts() {
        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if(userInfo == null || !userInfo.isPremiumUser()) {
            // you are not premium user, nothing to do
            return;
        }

        // reset cache because we are going retrieve all counts
        // next
        DraftCache.getInstance().resetInstance();

        // Make a call to the server
        ServerResponse srReply = ServerRequestCallable.sendGetRequest("draft?function=getDraftCounts",
                new ArrayList<NameValuePair>());
        // Only code 0 is parsed; any other code skips to the notification with the cache left
        // empty.
        if (srReply.getResponseCode() == 0) {
            String response = srReply.getJsonString();

            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject json = new JSONObject(response);

                    JSONArray draftCountArray = json.getJSONArray("draft_counts");
                    // Listeners are notified after the request whatever came back, as the cache was reset.
                    if (draftCountArray.length() > 0) {
                        for (int i = 0; i < draftCountArray.length(); i++) {
                            JSONObject draftCount = draftCountArray.getJSONObject(i);
                            // validate
                            if(!draftCount.has("phone_num") || TextUtils.isEmpty(draftCount.getString("phone_num"))) {
                                continue;
                            }
                            // A count of 0 passes this check, but add then stores nothing for that
                            // number.
                            if(!draftCount.has("count")) {
                                continue;
                            }

                            // add to cache
                            DraftCache.getInstance().add(draftCount.getString("phone_num"), draftCount.getInt("count"));
                        }
                    }
                }

            } catch (Exception e) {
                // An exception partway through the array keeps the entries already added and drops
                // the rest.
                Log.e("DraftHelper", "updateDraftCounts - error", e);
            }
        }

        // notify listeners of the new counts
        notifyDraftCountListeners(null);
    }

    /**
     * Fetches num drafts starting at startRange. When phoneNumber is empty no phone_num parameter
     * is sent and the cached counts are not touched.
     */
    public List getDraftList(String phoneNumber, int startRange, int num, boolean showCount) {

        List<Draft> draftList = new ArrayList<>();

        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if(userInfo == null || !userInfo.isPremiumUser()) {
            // you are not premium user, so return empty list
            return draftList;
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("start_range", startRange + ""));
        params.add(new BasicNameValuePair("num", num + ""));
        if(!TextUtils.isEmpty(phoneNumber)) {
            params.add(new BasicNameValuePair("phone_num", phoneNumber));
        }

        // Make a call to the server
        ServerResponse srReply = ServerRequestCallable.sendPostRequest("/draft?function=getDrafts", params);
        if (srReply.getResponseCode() == 0) {
            String response = srReply.getJsonString();

            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject json = new JSONObject(response);

                    JSONArray draftArray = json.getJSONArray("messages");
                    if (draftArray.length() > 0) {
                        for (int i = 0; i < draftArray.length(); i++) {
                            JSONObject draft = draftArray.getJSONObject(i);
                            draftList.add(new Draft(new JSONHelper(draft)));
                        }
                    }

                    // The count is stored only when this first page holds every draft for the
                    // number, so a later or full page leaves the cached total alone.
                    if(!TextUtils.isEmpty(phoneNumber) && startRange == 0 && draftList.size() < num) {
                        // With num 20, a first page of 7 drafts stores 7. An empty first page
                        // keeps count at 0, which removes the number's entry, and a page of
                        // exactly 20 skips this block.
                        int count = 0;
                        if(draftList.size() > 0) {
                            count = draftList.size();
                        }
                        // add to cache
                        DraftCache.getInstance().add(phoneNumber, count);

                        // notify listeners of the new count
                        if(showCount) {
                            notifyDraftCountListeners(phoneNumber);
                        }
                    }
                }

            } catch (Exception e) {
                // The drafts parsed before the error are still returned.
                Log.e("DraftHelper", "getDraftList - error: " + e.getMessage());
            }
        }

        return draftList;
    }

    /**
     * A non-premium user gets a new empty Draft, while a failed request or a reply without a draft
     * object gives null.
     */
    public Draft createOrUpdateDraft(Draft draft) {
        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if(userInfo == null || !userInfo.isPremiumUser()) {
            // you are not premium user, so return empty draft
            return new Draft();
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("type", draft.getType() + ""));
        params.add(new BasicNameValuePair("msg_body", draft.getBody() + ""));
        params.add(new BasicNameValuePair("phone_num", draft.getContactPhoneNumber()));
        if(!TextUtils.isEmpty(draft.getMmsObjectKey())) {
            params.add(new BasicNameValuePair("mms_object_key", draft.getMmsObjectKey()));
        }
        // An empty draftId selects createDraft; otherwise updateDraft is called with the id added
        // to the request.
        boolean isUpdateFunction = !TextUtils.isEmpty(draft.getDraftId());
        String function = (isUpdateFunction ? "updateDraft":"createDraft");
        if(isUpdateFunction) {
            params.add(new BasicNameValuePair("id", draft.getDraftId()));
        }

        JSONHelper jsonHelper = null;
        Draft createdOrUpdateDraft = null;

        // Make a call to the server
        ServerResponse srReply = ServerRequestCallable.sendPostRequest("/draft?function=" + function, params);
        if (srReply.getResponseCode() == 0) {
            String response = srReply.getJsonString();

            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject json = new JSONObject(response);

                    // get the created draft
                    if (json.has("updated_draft")) {
                        jsonHelper = new JSONHelper(json.getJSONObject("updated_draft"));
                    }
                    else if(json.has("created_draft")) {
                        jsonHelper = new JSONHelper(json.getJSONObject("created_draft"));
                    }

                    if(jsonHelper != null) {
                        createdOrUpdateDraft = new Draft(jsonHelper);
                    }
                }
            } catch (Exception e) {
                Log.e("DraftHelper", "createOrUpdateDraft - error", e);
            }
        }

        // log that you have created a draft
        if(createdOrUpdateDraft != null) {
            // Analytics are recorded only when the server returned a draft.
            Analytics.get()
                    .recordKissMetricsEvent("save-draft")
                    .logIntercomEvent("pro-save-draft");

            // Only a new draft changes the cached count: a cached 2 becomes 3, and an absent
            // number reads as 0 and becomes 1. DraftUpdatedEvent is posted only in this case.
            if(!isUpdateFunction) {
                // update cache by incrementing count for the phone number
                String phoneNumber = draft.getContactPhoneNumber();
                Integer currCount = DraftCache.getInstance().get(phoneNumber);
                Integer updatedCount = currCount.intValue() + 1;
                DraftCache.getInstance().add(phoneNumber, updatedCount);

                // notify any listeners
                EventBus eventBus = EventBus.getDefault();
                eventBus.post(new DraftUpdatedEvent());
            }
        }


        return createdOrUpdateDraft;
    }

    /**
     * Sends the ids to the server in a single request; the cached counts are not adjusted here.
     */
    public void deleteDrafts(String[] draftIdArray) {
        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if(userInfo == null || !userInfo.isPremiumUser()) {
            // you are not premium user, just return
            return;
        }

        // This return is needed because substring(1) on the empty joined string would throw.
        if(draftIdArray.length == 0) {
            return;
        }

        // Joins ids with a pipe: {"12","34"} builds "|12|34", and dropping the first character
        // leaves "12|34".
        String ids = "";
        for(String id : draftIdArray) {
            ids += ("|" + id);
        }
        // get rid of leading pipe
        ids = ids.substring(1);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("ids", ids));

        // Make a call to the server
        ServerResponse srReply = ServerRequestCallable.sendPostRequest("/draft?function=deleteDrafts", params);
        // Success is judged by the response code alone.
        if (srReply.getResponseCode() == 0) {
            srReply.getJsonString();
            Analytics.get()
                    .addData("num", "1")
                    .recordKissMetricsEvent("delete-draft");
        }
    }
}

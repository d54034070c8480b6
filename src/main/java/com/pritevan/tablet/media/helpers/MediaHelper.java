package com.pritevan.tablet.media.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pritevan.library.concurrent.PriorityExecutor;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.concurrent.ApplicationExecutorService;
import com.pritevan.tablet.media.callables.GetMediaImageCallable;
import com.pritevan.tablet.media.data.MediaInfo;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.data.CollectionInfo;
import com.pritevan.tablet.messenger.tasks.UploadMediaAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaHelper {

    private final String TAG = "MediaHelper";
    /**
     * Lazily created singleton; getInstance is unsynchronized, so two threads calling it first at
     * once can each build their own instance.
     */
    private static MediaHelper instance;

    /**
     * Shared UTC formatter; SimpleDateFormat is not thread-safe, so concurrent parses through this
     * one instance can corrupt each other.
     */
    private SimpleDateFormat dateFormatter;

    private MediaHelper() {
        dateFormatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static MediaHelper getInstance() {
        if (instance == null) {
            instance = new MediaHelper();
        }
        return instance;
    }

    /**
     * Parses a {"media": [...]} payload into MediaObjects; any parse failure is logged and yields
     * whatever entries were already added, never null.
     */
    public List getMediaObjectListFromJSON(String mediaJsonString) {

        List mediaObjectList = new ArrayList();

        // A null string throws here rather than returning an empty list; a blank string returns an
        // empty list.
        if (mediaJsonString.trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(mediaJsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("media");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject mediaJsonObj = jsonArray.getJSONObject(i);
                    JSONHelper jsonHelper = new JSONHelper(mediaJsonObj);

                    int type = jsonHelper.getInt("type");
                    // entries of type 0 are skipped
                    if (type != 0) {
                        MediaObject mediaObject = createMediaObjectFromJSONObject(jsonHelper);
                        mediaObjectList.add(mediaObject);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "getMediaListFromJSON - error", e);
            }
        }

        return mediaObjectList;
    }

    /**
     * Builds a MediaObject from one JSON entry; both dates accept either epoch millis or a
     * formatted string.
     */
    public MediaObject createMediaObjectFromJSONObject(JSONHelper jsonHelper) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.setId(jsonHelper.getString("id"));
        mediaObject.setEmail(jsonHelper.getString("email"));
        mediaObject.setDeviceMediaId(jsonHelper.getString("device_media_id"));
        mediaObject.setBlobId(jsonHelper.getString("blob_key"));
        mediaObject.setType(jsonHelper.getInt("type"));
        mediaObject.setFileName(jsonHelper.getString("display_name"));
        mediaObject.setTitle(jsonHelper.getString("title"));
        mediaObject.setFileSize(jsonHelper.getInt("size"));
        mediaObject.setMimeType(jsonHelper.getString("mime_type"));
        mediaObject.setDeviceSourceType(jsonHelper.getString("device_source_type"));
        mediaObject.setDeviceId(jsonHelper.getString("device_id"));
        mediaObject.setCollectionId(jsonHelper.getString("collection_id"));
        mediaObject.setMediaOrigin(jsonHelper.getInt("media_origin"));

        JSONHelper thumbnailJson = jsonHelper.getJSONObject("thumbnail_str");
        if (thumbnailJson != null) {
            mediaObject.setThumbnailString(thumbnailJson.getString("value"));
        }

        // Parsed as a UTC string in the "MMM dd, yyyy h:mm:ss a" form.
        mediaObject.setServerTimestamp(jsonHelper.getDate("ts_server", dateFormatter));

        // DATE ADDED
        Date dateAdded;
        Date now = new Date();
        // Compared as a Long, so a null from getLong would throw on unboxing.
        Long date_added = jsonHelper.getLong("date_added");
        if (date_added > 0) {
            // epoch millis: format in UTC, then parse back in UTC (whole seconds kept)
            Date tempDate = new Date(date_added);
            String dateStrMessage = dateFormatter.format(tempDate);

            SimpleDateFormat jsonDateFormatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
            jsonDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                dateAdded = jsonDateFormatter.parse(dateStrMessage);
            } catch (Exception e) {
                // Falls back to the current time when the round trip fails.
                dateAdded = new Date();
            }
        } else {
            // Zero or negative means the field is not millis, so it is read as a formatted UTC
            // date string instead.
            dateAdded = jsonHelper.getDate("date_added", dateFormatter);
        }
        mediaObject.setDateAdded(dateAdded);

        // DATE MODIFIED
        Date dateModified = new Date();
        Long date_modified = jsonHelper.getLong("date_modified");
        if (date_modified > 0) {
            Date tempDate = new Date(date_modified);
            String dateStrMessage = dateFormatter.format(tempDate);

            SimpleDateFormat jsonDateFormatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
            jsonDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                dateModified = jsonDateFormatter.parse(dateStrMessage);
            } catch (Exception e) {
                dateModified = new Date();
            }
        } else {
            dateModified = jsonHelper.getDate("date_modified", dateFormatter);
        }
        mediaObject.setDateModified(dateModified);

        return mediaObject;
    }

    /**
     * Makes at most two attempts; a null result from both is returned as null.
     */
    public Bitmap getMediaImage(String mediaId, int maxWidth, int maxHeight) {

        Bitmap messageImage = retryGetMediaImage(mediaId, maxWidth, maxHeight);
        if (messageImage == null) {
            messageImage = retryGetMediaImage(mediaId, maxWidth, maxHeight);
        }

        return messageImage;
    }

    /**
     * Blocks the calling thread until the image callable finishes; must not run on the UI thread.
     */
    private Bitmap retryGetMediaImage(String mediaId, int maxWidth, int maxHeight) {
        Bitmap messageImage = null;

        Future f = ApplicationExecutorService.submit(
                new GetMediaImageCallable(mediaId, maxWidth, maxHeight), ApplicationExecutorService.Priority.APPENGINE);
        try {
            messageImage = (Bitmap) f.get();
        } catch (Exception e) {
            Log.e(TAG, "getMessageImage - error", e);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "getMessageImage - out of memory");
        }

        return messageImage;
    }

    public CollectionInfo getCollectionInfoFromJSONObject(JSONHelper jsonHelper) {
        CollectionInfo collectionInfo = new CollectionInfo();
        collectionInfo.setId(jsonHelper.getString("id"));
        collectionInfo.setEmail(jsonHelper.getString("email"));
        collectionInfo.setShareId(jsonHelper.getString("shareid"));

        return collectionInfo;
    }

    // ask the phone to push its photos up to the cloud
    public void pushDevicePhotosToCloud() {
        List params = new ArrayList();
        // Both push requests send the same action_data value; only the action in the URL differs.
        params.add(new BasicNameValuePair("action_data", "7"));
        ServerRequestCallable.sendPostRequest("/client?function=send&action=push_phone_photos_to_cloud", params);
    }

    // ask the phone to push its videos up to the cloud
    public void pushDeviceVideosToCloud() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("action_data", "7"));
        ServerRequestCallable.sendPostRequest("/client?function=send&action=push_phone_videos_to_cloud", params);
    }

    /**
     * Parses {"media_info": {...}}; on a JSON error the fields set before the failure stay and the
     * rest keep their defaults.
     */
    public MediaInfo getMediaInfoFromJsonString(String json) {
        MediaInfo mediaInfo = new MediaInfo();

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject mediaInfoJson = jsonObject.getJSONObject("media_info");

            mediaInfo.setId(mediaInfoJson.getString("id"));
            mediaInfo.setEmail(mediaInfoJson.getString("email"));
            mediaInfo.setDeviceMediaId(mediaInfoJson.getString("device_media_id"));
            mediaInfo.setBlobKey(mediaInfoJson.getString("blob_key"));
            mediaInfo.setType(mediaInfoJson.getInt("type"));
            mediaInfo.setDisplayName(mediaInfoJson.getString("display_name"));
            mediaInfo.setTitle(mediaInfoJson.getString("title"));
            mediaInfo.setSize(mediaInfoJson.getInt("size"));
            mediaInfo.setMimeType(mediaInfoJson.getString("mime_type"));
            mediaInfo.setDeviceSourceType(mediaInfoJson.getString("device_source_type"));
            mediaInfo.setDeviceId(mediaInfoJson.getString("device_id"));

            // collection_id is optional; a failure reading it is logged and does not abort the
            // rest of the parse.
            try {
                if (mediaInfoJson.has("collection_id")) {
                    mediaInfo.setCollectionId(mediaInfoJson.getString("collection_id"));
                }
            } catch (Exception be) {
                Log.w(TAG, "error - " + be.getMessage());
            }

            if (mediaInfoJson.has("thumbnail_str")) {
                JSONObject thumbnailJson = mediaInfoJson.getJSONObject("thumbnail_str");
                mediaInfo.setThumbnailString(thumbnailJson.getString("value"));
            }

        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }

        return mediaInfo;
    }

    /**
     * Blocks until the upload task finishes; on failure or interruption the original object is
     * returned unchanged.
     */
    public MediaObject uploadNewMedia(MediaObject mediaObject) {

        UploadMediaAsyncTask uploadMediaAsyncTask = new UploadMediaAsyncTask();

        try {
            // execute must be called from the UI thread on older Android versions, yet get() then
            // blocks that thread until the upload completes.
            AsyncTask<MediaObject, Void, MediaObject> task = uploadMediaAsyncTask.execute(mediaObject);
            MediaObject uploadedMediaObject = task.get();
            mediaObject = uploadedMediaObject;
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        return mediaObject;
    }

    /**
     * Returns an empty MediaInfo, not null, when the request fails or has no body.
     */
    public MediaInfo getMediaInfo(String deviceMediaId) {
        MediaInfo mediaInfo = new MediaInfo();

        List params = new ArrayList();
        params.add(new BasicNameValuePair("function", "getMediaInfo"));
        params.add(new BasicNameValuePair("device_media_id", deviceMediaId));
        ServerResponse serverResponse = ServerRequestCallable.sendGetRequest("/media", params);

        // response code 0 means success
        if (serverResponse.getResponseCode() == 0) {
            String json = serverResponse.getJsonString();
            if (json != null) {
                MediaHelper mediaHelper = MediaHelper.getInstance();
                mediaInfo = mediaHelper.getMediaInfoFromJsonString(json);
            }
        }

        return mediaInfo;
    }

    public static ServerResponse getUserMediaInfo(boolean resetUnseenMediaCount) {

        List params = new ArrayList();
        params.add(new BasicNameValuePair("function", "getUserMediaInfo"));
        // The server expects "1" or "0" rather than a boolean literal.
        params.add(new BasicNameValuePair("reset_unseen_count", "" + ((resetUnseenMediaCount) ? "1" : "0")));
        return ServerRequestCallable.sendGetRequest("/media", params);
    }

    // Thread/Threadpool section
    public static class MediaLoaderService {
        public static final String TAG = "MediaLoaderService";

        public enum Priority {
            /**
             * The ordinal is passed as the priority, so reordering these constants changes
             * scheduling order.
             */
            RETRIEVE_MEDIA_LIST, RETRIEVE_MEDIA_ITEM_IMAGE, RETRIEVE_MEDIA_ITEM_MESSAGE
        }

        private static PriorityExecutor executorService = null;

        public static void submit(Runnable r, Priority priority) {
            // Lazy creation is unsynchronized; concurrent first calls may create two pools.
            if (executorService == null) {
                int cores = Runtime.getRuntime().availableProcessors();
                // Guards against a non-positive core count so the fixed pool has at least one
                // thread.
                if (cores <= 0) {
                    cores = 1;
                }
                executorService = (PriorityExecutor) PriorityExecutor.newFixedThreadPool(cores);
            }
            executorService.submit(r, priority.ordinal());
        }

        public static void shutdown() {
            if (executorService != null) {
                executorService.shutdown();
                try {
                    // The pool reference is cleared only if the wait is not interrupted; after a
                    // timeout it is still cleared, so a later submit builds a new pool.
                    executorService.awaitTermination(2, TimeUnit.MINUTES);
                    executorService = null;
                } catch (Exception e) {
                    Log.e(TAG, "shutdown - error", e);
                }
            }
        }
    }

}

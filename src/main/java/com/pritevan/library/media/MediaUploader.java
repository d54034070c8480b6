/*
 * Uploads one MediaObject to the server as a URL-encoded form POST and turns the JSON reply into a
 * MediaInfo. upload builds a fresh HTTP client carrying the session cookie from AppEngineClient
 * and adds the fixed function and source fields. For image types it also attaches the picture,
 * JPEG-compressed by compressed and then Base64 encoded. Any exception inside upload is logged and
 * yields null, and so does a reply that contains the text null.
 */
package com.pritevan.library.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.RequestHelper;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.media.data.MediaInfo;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.media.helpers.MediaHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MediaUploader {

    private final String TAG = "MediaUploader";

    /**
     * Status codes for an upload attempt, numbered 0 to 3.
     */
    public final static int MEDIA_UPLOAD_NOT_COMPLETED = 0;
    public final static int MEDIA_UPLOAD_SUCCESSFUL = 1;
    public final static int MEDIA_UPLOAD_UNSUCCESSFUL_ERROR_MAX_SIZE = 2;
    public final static int MEDIA_UPLOAD_UNSUCCESSFUL_ERROR_HTTP = 3;

    private Context mContext;

    public MediaUploader(Context ctxt) {
        mContext = ctxt;
    }


    /**
     * Encodes the object's bitmap as JPEG at quality 70 into an in-memory stream and records the
     * byte count as the object's file size. With no bitmap the stream stays empty and the size is
     * set to 0, and if compression throws, the partial stream is still returned. The bitmap is
     * recycled after encoding, so it must not be drawn afterwards.
     */
    private ByteArrayOutputStream compressed(MediaObject mediaObject) {

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        try {
            Bitmap bm = null;
            bm = mediaObject.getBitmap();
            if(bm != null) {
                bm.compress(Bitmap.CompressFormat.JPEG, 70, blob);
            }
            mediaObject.setFileSize(blob.size());
            if(bm != null) {
                bm.recycle();
            }
        }catch (Exception e){
            Log.e(TAG, "media-sync: exception while compressing image...", e);
        }
        return blob;
    }

    public MediaInfo upload(MediaObject mediaObject) {

        MediaInfo mediaInfo = null;

        try {

            AppEngineClient client = new AppEngineClient(mContext);
            String session_id = client.getCookie(false);

            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and read timeouts are 9,000,000 ms, that is 2.5 hours.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 9000000);
            HttpConnectionParams.setSoTimeout(httpParameters, 9000000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            String absoluteUrl = Texty.getBaseUrl() + mContext.getString(R.string.mediaUploadPath);

            HttpPost httppost = new HttpPost(absoluteUrl);

            httppost.setHeader("Cookie", session_id);
            httppost.setHeader("X-Same-Domain", "1");

            List<NameValuePair> httppostArgs = new ArrayList<NameValuePair>();
            httppostArgs.add(new BasicNameValuePair("function", "createNewMedia"));
            httppostArgs.add(new BasicNameValuePair("source_client", "33"));

            // Only image types get the media fields; for any other type the form carries just
            // function and source_client.
            if (mediaObject.isImageMimeType()) {
                httppostArgs.add(new BasicNameValuePair("media_format", "base64"));
                httppostArgs.add(new BasicNameValuePair("media_id", mediaObject.getId() ));
                httppostArgs.add(new BasicNameValuePair("replace", "0"));
                // NO_WRAP keeps the Base64 text on one line, with no newline characters inside the
                // form value.
                String strbase64 = Base64.encodeToString(compressed(mediaObject).toByteArray(), Base64.NO_WRAP );
                httppostArgs.add(new BasicNameValuePair("media_base64str", strbase64));
            }
            httppost.setEntity(new UrlEncodedFormEntity(httppostArgs, "UTF-8"));

            // Execute HTTP Post Request
            long start = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(httppost);
            long end = System.currentTimeMillis();
            String responseStr = RequestHelper.getResponseString(response, absoluteUrl);
            // The connection manager is shut down once the body has been read, releasing the
            // client's connections; a new client is built on each call.
            httpclient.getConnectionManager().shutdown();

            // Any occurrence of null in the reply, even inside a value, leaves mediaInfo null
            // instead of parsing it.
            if (responseStr.indexOf("null") < 0 ) {
                mediaInfo = MediaHelper.getInstance().getMediaInfoFromJsonString(responseStr);
            }

        } catch (final Exception e) {
            Log.w(TAG, "media-sync: ", e);
        }

        return mediaInfo;
    }

}

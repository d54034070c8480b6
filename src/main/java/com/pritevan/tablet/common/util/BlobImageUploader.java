/*
 * Uploads one image as a multipart POST and returns the server's response body as the blob id.
 * upload first turns the media into bytes, either re-encoded as JPEG or copied raw from the file.
 * It then asks the server for an upload URL with a GET to the configured image upload path, and
 * posts the bytes there with fixed form fields and a session cookie. Exceptions and out-of-memory
 * errors at each step are logged and end in a null result rather than being thrown to the caller.
 */
package com.pritevan.tablet.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritevan.tablet.media.data.MediaObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlobImageUploader {
    private final String TAG = "BlobImageUploader";
    /**
     * Held only to build an AppEngineClient, both for the URL request and for the cookie on the
     * POST.
     */
    private Context mContext;

    public BlobImageUploader(Context context) {
        mContext = context;
    }
    /**
     * Re-encodes the image as JPEG at quality 70, using the in-memory bitmap if there is one and
     * decoding the file otherwise. If decoding fails, the exception is logged and null is
     * returned.
     */
    private ByteArrayOutputStream compress(MediaObject mediaObject) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        try {
        	Bitmap bitmap = mediaObject.getBitmap();
        	
        	// With no in-memory bitmap, the file is decoded from its path. decodeFile gives null
        	// for an unreadable file, so the compress call below throws NullPointerException,
        	// which the catch turns into null.
        	if (bitmap == null) {
        		bitmap = BitmapFactory.decodeFile(mediaObject.getFilePath());
        	}

            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, blob);
        } catch(Exception e) {
            Log.e(TAG, "compress - error: ", e);
            return null;
        }
        return blob;
    }
    /**
     * Copies the file bytes unchanged in 256-byte chunks. If the file is missing or a read fails
     * partway, null is returned, so no empty or truncated file is uploaded.
     */
    private ByteArrayOutputStream unCompress(MediaObject mediaObject) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        InputStream is = null;
        try {
        	is = new FileInputStream(mediaObject.getFile());
        	
            byte[] data = new byte[256];
            // read returns -1 at end of file, which ends the loop, and each pass writes only the
            // bytes actually read. A 600-byte file gives chunks of 256, 256 and 88.
            for(int read = is.read(data); read >= 0; read = is.read(data)) {
                blob.write(data, 0, read);
            }           
        } catch (Exception e) {
            Log.e(TAG, "unCompress - error: ", e);
            return null;
        } finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
        return blob;
    }

    /**
     * isCompressed picks JPEG re-encoding over the raw file bytes. The return value is the POST
     * response body, or null if any step fails.
     */
    public String upload(MediaObject mediaObject, String contentId, String msgBody, boolean isCompressed) {
        String blobId = null;
        ByteArrayInputStream inputStream = null;
        try {
            ByteArrayOutputStream blob = null;
            if(isCompressed) {
                blob = compress(mediaObject);
            }
            else {
                blob = unCompress(mediaObject);
            }
            // Both helpers signal failure with null; this turns it into an exception so the upload
            // stops before any network call.
            if (blob == null) {
            	throw new Exception("Unable to read image.");
            }
            // The image is now held twice in memory, in the output stream and in its array copy,
            // and the OutOfMemoryError catch below covers a failure here.
            inputStream = new ByteArrayInputStream(blob.toByteArray());
            // A fresh upload URL is fetched for every upload, after the bytes are ready and before
            // the POST.
            String urlString = getBlobUploadURL();
            if (urlString == null) {
            	throw new Exception("Unable to retrieve blob url.");
            }
            blobId = executeMultipartPost(urlString, inputStream, mediaObject.getFileName(), mediaObject.getMimeType(), msgBody, contentId);
        }
        catch(OutOfMemoryError ex) {
        	Log.e(TAG, "upload - out of memory error");        	
        }
        catch(Exception ex) {
            Log.e(TAG, "upload - error: ", ex);
        }
        finally {
        	if (inputStream != null) {
	            try {
	                inputStream.close();
	            } catch (Exception ex) {
	            	Log.e(TAG, "upload - error: ", ex);
	            }
        	}
        }
        return blobId;
    }
    /**
     * Always sends msg_body, as an empty string when null. content_id is sent only when non-null.
     * Any status other than 200 gives null.
     */
    private String executeMultipartPost(String url, ByteArrayInputStream inputStream, String fileName, String contentType, String msgBody, String contentId) {
    	String responseString = null;
    	// The cookie is taken from a new AppEngineClient on each call and sent as a raw Cookie
    	// header on the POST.
    	AppEngineClient client = new AppEngineClient(mContext);
        String cookie = client.getCookie(false);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        try {
            MultipartEntity reqEntity = new MultipartEntity();
            // Every request carries the fixed fields type=photo and client=android.
            reqEntity.addPart("type", new StringBody("photo"));

            reqEntity.addPart("client", new StringBody("android"));
            if(msgBody == null) {
                reqEntity.addPart("msg_body", new StringBody(""));
            }
            else {
                // Only msg_body is given an explicit UTF-8 charset; the other text parts use
                // StringBody's default.
                reqEntity.addPart("msg_body", new StringBody(msgBody, Charset.forName("UTF-8")));
            }
            if(contentId != null) {
                reqEntity.addPart("content_id", new StringBody(contentId));
            }

            // The file part streams from the in-memory bytes, under the media's own MIME type and
            // file name.
            reqEntity.addPart("myFile", new InputStreamBody(inputStream, contentType, fileName));

            post.setEntity(reqEntity);
            post.setHeader("Cookie", cookie);
            post.setHeader("X-Same-Domain", "1");
            
            // A new DefaultHttpClient is created for each upload.
            HttpResponse response = httpClient.execute(post);
            // The IOException thrown here is caught below, which leaves responseString null.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	throw new IOException("Upload failed with status " + response.getStatusLine().getStatusCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(RequestHelper.getResponseStream(response, url), "UTF-8"));
            String sResponse;
            StringBuilder s = new StringBuilder();

            // readLine strips line terminators, so a multi-line body is joined without them:
            // "ab\ncd" becomes "abcd".
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse);
            }
            responseString = s.toString();
            
        } catch (ClientProtocolException e) {
        	Log.e(TAG, "error", e);
        } catch (IOException e) {
        	Log.e(TAG, "error", e);
        }
        
        return responseString;
    }
    
    /**
     * Makes a GET to the image upload path and returns the body of a 200 response, which upload
     * then uses as the POST URL. Any other status, or any exception, gives null.
     */
    private String getBlobUploadURL() {
    	AppEngineClient client = new AppEngineClient(mContext);
    	String result = null;
    	try {
    		String url = MightyStrings.getImageUploadPath();
    		
    		HttpResponse response = client.makeRequest(url, "GET", null);
    		int status = response.getStatusLine().getStatusCode();
    		
    		if (status == HttpStatus.SC_OK) {
    			result = RequestHelper.getResponseString(response, url);
    		}
    	} catch (Exception e) {
            Log.e(TAG, "Exception on image uploading", e);
        }
    	return result;
    }
}

/*
 * Downloads one media item identified by imageKey on a background thread, writes it to storage and
 * returns where it went. Callers configure the task through the setters before running it.
 * imageType picks the server endpoint, and doDownloadVideo or doDownloadImage picks the branch,
 * with video checked first. Video bytes are streamed from the HTTP response into a temp file or a
 * new MediaStore video entry. Images are fetched as a bitmap through ImageHelper and saved as JPEG
 * to a temp file or to the public Downloads folder. The result is an absolute path, a content URI
 * string, or null.
 */
package com.pritevan.tablet.messenger.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.common.tasks.PriteVanAsyncTask;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

public class DownloadMediaAsyncTask extends PriteVanAsyncTask<Void, Integer, String> {
    private final String TAG = "DownloadMediaAsyncTask";
    private ImageHelper imageHelper;
    private ImageHelper.IMAGE_TYPES imageType;
    protected Boolean doDownloadImage;
    protected Boolean doDownloadVideo;
    protected Context context;
    /**
     * All four start as empty strings. filename and title fill the MediaStore row, and filename
     * also names the file saved under Downloads.
     */
    private String imageKey, mimeType, filename, title;
    private Boolean doTemp;
    /**
     * Expected total byte count of the video, used only as the divisor when computing progress
     * percentages.
     */
    private Long filesize;

    public void setDoDownloadVideo(Boolean doDownloadVideo) {
        this.doDownloadVideo = doDownloadVideo;
    }

    public void setDoDownloadImage(Boolean doDownloadImage) {
        this.doDownloadImage = doDownloadImage;
    }

    public void setImageType(ImageHelper.IMAGE_TYPES imageType) {
        this.imageType = imageType;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setDoTemp(Boolean doTemp) {
        this.doTemp = doTemp;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * Every flag starts false and every string starts empty, so without the setters doInBackground
     * still sends the request but writes nothing and returns null.
     */
    public DownloadMediaAsyncTask(Context context) {
        this.context = context;
        this.imageKey = "";
        this.doTemp = false;
        this.doDownloadImage = false;
        this.doDownloadVideo = false;
        this.mimeType = "";
        this.filename = "";
        this.title = "";
        this.filesize = 0l;

        imageHelper = ImageHelper.getInstance();
    }

    @Override
    protected String doInBackground(Void... params) {
        String urlPath;
        // MMS images are served from /imageserve and everything else from /media; both pass the
        // key as the id query parameter.
        if (imageType == ImageHelper.IMAGE_TYPES.MMS) {
            urlPath = Texty.getBaseUrl() + "/imageserve?function=fetchFile&id=" + imageKey;
        } else {
            urlPath = Texty.getBaseUrl() + "/media?function=fetchFile&id=" + imageKey;
        }

        Log.v(TAG, "doInBackground - urlPath: " + urlPath);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "doInBackground - urlPath: " + urlPath);
        }
        InputStream in;
        OutputStream out;
        HttpResponse response;

        // The request is sent before branching, so it happens even when neither flag is set.
        AppEngineClient client = new AppEngineClient(context);
        try {
            response = client.makeRequest(urlPath, "GET", null);
            in = new BufferedInputStream(response.getEntity().getContent());
            String finalPath = null;

            if (doDownloadVideo) {
                if (doTemp) {
                    // Temp mode writes to a file in the default temp directory and returns its
                    // absolute path.
                    File tempFile = File.createTempFile("mediaplayertmp", "dat");
                    finalPath = tempFile.getAbsolutePath();
                    out = new FileOutputStream(tempFile);
                }
                else
                {
                    // Otherwise a new row is inserted into the external video collection and the
                    // bytes are written through its content URI, whose string form becomes the
                    // result.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.TITLE, title);
                    Uri videoUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    finalPath = videoUri.toString();

                    out = context.getContentResolver().openOutputStream(videoUri);
                }

                byte[] buffer = new byte[1024];
                int len1 = 0;
                long totalBytesTransferred = 0;
                while ((len1 = in.read(buffer)) != -1) {
                    totalBytesTransferred += len1;
                    // Progress is the percentage of filesize received so far: with a filesize of
                    // 4096, after the second 1024-byte read it is 100 * 2048 / 4096 = 50. The
                    // multiplication is done in long before the cast, so large files do not
                    // overflow int.
                    publishProgress((int) (100 * totalBytesTransferred / filesize));
                    out.write(buffer, 0, len1);
                }
                out.flush();
                out.close();
                in.close();
            } else if (doDownloadImage) {
                // ImageHelper fetches the bitmap by key for the MMS or media type. A null bitmap
                // skips saving and leaves the result null.
                Bitmap bmp = imageType == ImageHelper.IMAGE_TYPES.MMS ? imageHelper.getLargeMMSImage(imageKey, true)
                        : imageHelper.getLargeMediaImage(imageKey, true);

                Log.v(TAG, "doInBackground - bitmap is null " + (bmp == null));
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "doInBackground - bitmap is null " + (bmp == null));
                }
                // we got image
                if (bmp != null) {
                    // Progress jumps to 75 once the bitmap is in hand and to 100 after the JPEG is
                    // written.
                    publishProgress(75);
                    String title = this.filename;
                    Log.v(TAG, "doInBackground - title=" + title + ", doTemp=" + doTemp);
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "doInBackground - title=" + title + ", doTemp=" + doTemp);
                    }

                    if (doTemp) {
                        File tempFile = File.createTempFile("imagetmp", ".jpg");
                        finalPath = tempFile.getAbsolutePath();
                        out = new FileOutputStream(tempFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        File imageFile = new File(finalPath);
                        Log.v(TAG, "doInBackground - file length: " + imageFile.length());
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "doInBackground - file length: " + imageFile.length());
                        }
                    } else {
                        File finalFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        // filename is joined under Downloads and then checked. A name such as
                        // ../x.jpg resolves outside the folder and raises IOException, which the
                        // catch below turns into a null result.
                        File finalLocation = new File(finalFolder, this.filename);
                        if (!isInsideFolder(finalFolder, finalLocation)) {
                            throw new IOException("Invalid filename: " + this.filename);
                        }
                        finalPath = finalLocation.getAbsolutePath();
                        out = new FileOutputStream(finalLocation);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        File imageFile = new File(finalPath);
                        Log.v(TAG, "doInBackground - file length: " + imageFile.length());
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "doInBackground - file length: " + imageFile.length());
                        }
                    }

                    publishProgress(100);
                }
            }

            Log.v(TAG, "doInBackground - tempPath: " + finalPath);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "doInBackground - tempPath: " + finalPath);
            }

            // Only persistent saves are announced to the media scanner; temp files are left out.
            if (!doTemp && finalPath != null) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(finalPath)));
            }

            return finalPath;
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

    }

    /**
     * Compares canonical paths, which resolve .. segments. The separator is appended so that a
     * sibling such as /sdcard/Download2/a.jpg is not taken as inside /sdcard/Download.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }


}

/*
 * Fetches an HTML news page with OkHttp and stores it in the app's internal files directory, gated
 * by a boolean resource flag. downloadAndSaveNewsFile refreshes the file only when it is missing
 * or older than a day, while updateNewsFile always downloads. Both queue the request
 * asynchronously and write the body from OkHttp's callback thread, so the file may not exist yet
 * when they return. showNewsForThisFeatureVersion records in default preferences which feature
 * version the news was last shown for.
 */
package com.pritevan.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pritevan.library.R;
import com.pritevan.library.data.ApplicationNewsDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ApplicationNewsHelper {

   public interface ApplicationNewsDownloadCallback {
   }

   public static boolean isApplicationNewsEnabled(Context context) {
      return context.getResources().getBoolean(R.bool.enableNews);
   }

   /**
    * When news is enabled, returns true only the first time a given version is seen. The value is
    * saved with a synchronous commit before returning, so a repeat call with the same version
    * returns false, even in different letter case such as "2.1B" after "2.1b".
    */
   public static boolean showNewsForThisFeatureVersion(Context context, String featureVersion) {
      if (!isApplicationNewsEnabled(context)) {
         return false;
      }
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String lastFeatureVersion = prefs.getString("pref_show_news_feature_version", "");
      if (lastFeatureVersion.equalsIgnoreCase(featureVersion)) {
         return false;
      }
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("pref_show_news_feature_version", featureVersion);
      editor.commit();
      return true;
   }

   public static void downloadAndSaveNewsFile(final Context context, String newsUrl) {
      if (!isApplicationNewsEnabled(context)) {
         return;
      }
      final File newsFile = getNewsFile(context);
      boolean needsDownload = true;
      // Skip the download while the cached file is at most one day old
      if (newsFile.exists()) {
         long timeNow = System.currentTimeMillis();
         long lastModifiedTime = newsFile.lastModified();
         long timeDiff = timeNow - lastModifiedTime;
         long oneDay = TimeUnit.DAYS.toMillis(1);
         // Example: a file modified 23 hours ago gives a timeDiff below one day and skips the
         // download, while one modified 25 hours ago is fetched again. A last-modified time ahead
         // of the clock gives a negative difference and also skips.
         if (oneDay >= timeDiff) {
            needsDownload = false;
         }
      }

      if (!needsDownload) {
         return;
      }

      OkHttpClient client = new OkHttpClient();
      Request request = new Request.Builder().url(newsUrl).build();

      Call call = client.newCall(request);
      call.enqueue(new Callback() {
         @Override
         public void onFailure(Call call, IOException e) {
            LibraryLog.e("ApplicationNewsHelper", "ApplicationNewsHelper", "onFailure - error", e);
         }

         @Override
         public void onResponse(Call call, Response response) {
            if (!response.isSuccessful()) {
               LibraryLog.e("ApplicationNewsHelper", "ApplicationNewsHelper", "onResponse - response=" + response);
            } else {
               try {
                  // Reads the whole body into memory; getBytes below encodes it with the platform
                  // default charset.
                  String responseStr = response.body().string();
                  // The old file is removed first so the stream writes a fresh one; any failure in
                  // this block is only logged and not reported to the caller.
                  if (newsFile.exists()) {
                     newsFile.delete();
                  }

                  FileOutputStream fos = new FileOutputStream(newsFile);
                  fos.write(responseStr.getBytes());
                  fos.close();
               } catch (Exception e) {
                  LibraryLog.e("ApplicationNewsHelper", "ApplicationNewsHelper", "onResponse - error", e);
               }
            }
         }
      });
   }

   public static void updateNewsFile(final Context context, String newsUrl, final ApplicationNewsDownloadCallback callback) {
      if (!isApplicationNewsEnabled(context)) {
         return;
      }

      OkHttpClient client = new OkHttpClient();
      Request request = new Request.Builder().url(newsUrl).build();

      Call call = client.newCall(request);
      call.enqueue(new Callback() {
         @Override
         public void onFailure(Call call, IOException e) {
            LibraryLog.e("ApplicationNewsHelper", "ApplicationNewsHelper", "onFailure - error", e);
         }

         @Override
         public void onResponse(Call call, Response response) {
            // Marked successful only after the file is fully written; it keeps its default state
            // on HTTP errors or write failures.
            ApplicationNewsDownload download = new ApplicationNewsDownload();
            if (!response.isSuccessful()) {
               LibraryLog.e("ApplicationNewsHelper", "ApplicationNewsHelper", "onResponse - response=" + response);
            } else {
               try {
                  String responseStr = response.body().string();
                  File newsFile = getNewsFile(context);
                  if (newsFile.exists()) {
                     newsFile.delete();
                  }

                  FileOutputStream fos = new FileOutputStream(newsFile);
                  fos.write(responseStr.getBytes());
                  fos.close();
                  download.mDownloadSuccessful = true;
                  download.mNewsFile = newsFile;
               } catch (Exception e) {
                  LibraryLog.e("ApplicationNewsHelper", "ApplicationNewsHelper", "onResponse - error", e);
               }
            }
         }
      });
   }

   /**
    * Both download paths write this same fixed file name, so readers see whichever download
    * finished last.
    */
   public static File getNewsFile(Context context) {
      File newsFile = new File(context.getFilesDir(), "applicationnews.html");
      return newsFile;
   }

}

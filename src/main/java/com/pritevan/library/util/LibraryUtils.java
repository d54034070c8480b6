package com.pritevan.library.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;

/**
 * Small platform helpers shared by the library and the app.
 */
public class LibraryUtils {

   public static boolean hasKitKat() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
   }

   public static int dpToPixels(Resources resources, int dp) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
   }

   /**
    * Returns an ActivityInfo.SCREEN_ORIENTATION_* value for how the screen is held now,
    * telling the reverse orientations apart by the display rotation.
    */
   public static int getScreenOrientation(Activity activity) {
      int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
      if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
         return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
      return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
   }
}

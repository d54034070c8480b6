package com.pritevan.library.util;

import android.os.Build;

import java.io.File;

/**
 * Reports whether the device looks rooted, for the diagnostics sent with the logs.
 */
public class RootUtil {
   private static final String[] SU_PATHS = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
         "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su" };

   public static boolean isRootedPhone() {
      if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
         return true;
      }
      for (String path : SU_PATHS) {
         if (new File(path).exists()) {
            return true;
         }
      }
      return false;
   }
}

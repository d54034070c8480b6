/*
 * Prefixes every message with the class name and a hyphen before passing it to android.util.Log. A
 * second path queues TraceLog records for background database writing. The db methods start the
 * queue and a fixed pool of TraceLogRunnable workers on first use, and all workers share the one
 * static queue. stopDbLogging interrupts the pool, clears the queue and drops both, so the next db
 * call rebuilds them.
 */
package com.pritevan.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.util.Log;

import com.pritevan.library.log.TraceLog;
import com.pritevan.library.log.TraceLogQueue;
import com.pritevan.library.log.TraceLogRunnable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LibraryLog {

   /**
    * Public and static, so every caller shares this one formatter.
    */
   public static DateFormat mFormatter = new SimpleDateFormat("MM-dd H:mm:ss.SSS", Locale.US);
   /**
    * Created once in the static initializer and handed out by getLogBuffer; nothing in this class
    * writes into it.
    */
   private static StringBuffer sBuf;
   private static ExecutorService threadPool = null;
   private static TraceLogQueue traceLogQueue = null;

   /**
    * Controls only the extra Log.d messages about queue and pool setup and shutdown, and is passed
    * on to each worker.
    */
   private static boolean isDbDebuggable = false;
   public static final String LIBTAG = "com.pritevan.library";

   // Number of db logging worker threads
   private static int MAX_DB_THREADS = 1;

   static {
      sBuf = new StringBuffer();
   }

   public static StringBuffer getLogBuffer() {
      return sBuf;
   }

   public static void setDbDebuggable(boolean debuggable) {
      isDbDebuggable = debuggable;
   }

   public static void x(String tag, String className) {
   }

   public static void v(String tag, String className, String msg) {
      Log.v(tag, className + "-" + msg);
   }

   public static void v(String tag, String className, String msg, Throwable t) {
      Log.v(tag, className + "-" + msg, t);
   }

   public static void d(String tag, String className, String msg) {
      Log.d(tag, className + "-" + msg);
   }

   public static void i(String tag, String className, String msg) {
      Log.i(tag, className + "-" + msg);
   }

   public static void e(String tag, String className, String msg) {
      Log.e(tag, className + "-" + msg);
   }

   public static void e(String tag, String className, String msg, Exception ex) {
      Log.e(tag, className + "-" + msg, ex);
   }

   public static void w(String tag, String className, String msg, Exception ex) {
      Log.w(tag, className + "-" + msg, ex);
   }

   public static void w(String tag, String className, String msg) {
      Log.w(tag, className + "-" + msg);
   }

   public static void wtf(String tag, String className, String msg) {
      Log.wtf(tag, className + "-" + msg);
   }

   /**
    * Logs one verbose line per column name; a cursor with no columns logs nothing.
    */
   public static void logCursorColumns(String tag, String className, String msg, Cursor cursor) {
      String[] columnsNames = cursor.getColumnNames();
      int columnsNamesSize = columnsNames.length;
      for (int i = 0; i < columnsNamesSize; i++) {
         LibraryLog.v(tag, className, msg + " - columnName: " + columnsNames[i]);
      }
   }

   /**
    * Walks every installed package that declares providers and logs each authority as a content
    * URI. A provider gets one line per path permission with that path appended, or one bare line
    * when it has none.
    */
   public static void logProviderInformation(String tag, String className, String msg, PackageManager pm) {
      List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
      String currUri;
      for (PackageInfo pinfo : packs) {
         ProviderInfo[] providers = pinfo.providers;
         if (providers != null) {
            for (ProviderInfo provider : providers) {
               currUri = "content://" + provider.authority;
               PathPermission[] pathPermissions = provider.pathPermissions;
               if (pathPermissions != null) {
                  for (PathPermission pathPermission : pathPermissions) {
                     LibraryLog.v(tag, className, msg + " - " + currUri + pathPermission.getPath());
                  }
               }
               else {
                  LibraryLog.v(tag, className, msg + " - " + currUri);
               }
            }
         }
      }
   }

   /**
    * Each part is created only when null, so later calls add nothing, and an existing queue keeps
    * its pending records.
    */
   public static void startDbLogging(Context appContext, String tag) {
      if (traceLogQueue == null) {
         if (isDbDebuggable) {
            Log.d(tag, "Creating logging queue");
         }
         traceLogQueue = new TraceLogQueue();
      }

      if (threadPool == null) {
         if (isDbDebuggable) {
            Log.d(tag, "Creating logging thread pool");
         }
         threadPool = Executors.newFixedThreadPool(MAX_DB_THREADS);
         int index = 0;
         if (isDbDebuggable) {
            Log.d(tag, "Creating " + MAX_DB_THREADS + " logging worker thread(s)");
         }
         // index is raised to 1 before the loop, so workers are numbered 1 through MAX_DB_THREADS;
         // with the value 1, exactly one worker is started with index 1.
         index++;
         while (index <= MAX_DB_THREADS) {
            threadPool.execute(new TraceLogRunnable(appContext, tag, traceLogQueue, isDbDebuggable, index));
            index++;
         }
      }
   }

   public static boolean isApplicationLoggable(int logLevel) {
      return true;
   }

   public static void stopDbLogging(Context context, String tag) {
      if (threadPool != null) {
         if (isDbDebuggable) {
            Log.d(tag, "Shutting down db logging");
         }
         // shutdownNow interrupts running workers; the pool field is cleared only when the pool
         // was not already shut down.
         if (!threadPool.isShutdown()) {
            threadPool.shutdownNow();
            threadPool = null;
         }
      }
      // Clearing discards records still waiting to be written.
      if (traceLogQueue != null) {
         traceLogQueue.clear();
         traceLogQueue = null;
      }
   }

   public static void db(Context appContext, String tag, String className, String msg) {
      // Either part missing triggers startDbLogging, which creates only the missing one.
      if (threadPool == null || traceLogQueue == null) {
         startDbLogging(appContext, tag);
      }
      Date date = new Date();
      try {
         TraceLog traceLog = new TraceLog();
         traceLog.setTag(tag);
         traceLog.setClassName(className);
         traceLog.setMessage(msg);
         traceLog.setLogDate(date);
         traceLogQueue.put(traceLog);
      } catch (OutOfMemoryError oome) {
         // An allocation failure while building the record goes to the Android log instead of the
         // queue.
         e(tag, "Log", "db - error", new Exception(oome));
      }
   }

   /**
    * Queues the message first, then one record per stack frame in the form "at Foo(Foo.java:42)";
    * the exception's own message is not recorded.
    */
   public static void db(Context appContext, String tag, String className, String msg, Exception e) {
      db(appContext, tag, className, msg);
      StackTraceElement[] stackArray = e.getStackTrace();
      for (StackTraceElement stackTraceElement : stackArray) {
         db(appContext, tag, className, "at " + stackTraceElement.getClassName() + "(" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ")");
      }
   }

}

/*
 * Runs a worker loop that takes logs from a shared TraceLogQueue and writes them to the database
 * one at a time, sleeping five seconds whenever the queue is empty. Several workers can share one
 * queue, and the worker id only labels debug output. Each write goes through the static
 * TraceLogDataSource.createTraceLog, which opens and closes its own connection.
 */
package com.pritevan.library.log;

import android.content.Context;
import android.util.Log;

public class TraceLogRunnable implements Runnable {
    private Context mContext;
    private String mAppTag;
    private TraceLogQueue mTraceLogQueue;
    private int mWorkerId;
    private boolean mIsDebuggable;

    public TraceLogRunnable(Context context, String tag, TraceLogQueue traceLogQueue, boolean isDebuggable, int count) {
        mContext = context;
        mAppTag = tag;
        mTraceLogQueue = traceLogQueue;
        mWorkerId = count;
        mIsDebuggable = isDebuggable;
    }

    public void run() {
        // The queue reference is set only in the constructor, so a non-null queue keeps this loop
        // running for the life of the thread.
        while(mTraceLogQueue != null) {
            try {
                TraceLog traceLog = mTraceLogQueue.get();
                if(traceLog != null) {
                    long startTime = System.currentTimeMillis();
                    TraceLogDataSource.createTraceLog(mContext, traceLog);
                    long endTime = System.currentTimeMillis();
                    if (mIsDebuggable) {
                        Log.d(mAppTag, "[TraceLogRunnable-" + mWorkerId + "][" + traceLog.getClassName() + "][" + (endTime - startTime) + "ms] - " + traceLog.getMessage());
                    }
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {

                    }
                }
            } catch(Exception e) {
                // Errors are caught inside the loop, so one failing log does not stop the worker,
                // and they are logged only in debuggable builds.
                if (mIsDebuggable) {
                    Log.e(mAppTag, "TraceLogRunnable[" + mWorkerId + "] - run error", e);
                }
            }
        }

    }
}

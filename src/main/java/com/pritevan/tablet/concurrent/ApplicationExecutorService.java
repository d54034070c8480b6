/*
 * Keeps two lazily created static pools and hands work to them: a priority pool for submit() calls
 * and a scheduled pool for delayed runs. Each pool is built on the first call that needs it, sized
 * to the available processor count (at least 1). The pool fields are shared by every caller, and
 * shutdown() drains both and clears them so that the next submit builds a fresh pool.
 */
package com.pritevan.tablet.concurrent;

import com.pritevan.library.concurrent.PriorityExecutor;
import com.pritevan.tablet.common.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ApplicationExecutorService {

    private static PriorityExecutor priorityExecutorService;

    private static ScheduledExecutorService scheduledExecutorService;

    /**
     * Each constant's ordinal is passed to the executor as its priority: APPENGINE is 0,
     * CONTACT_INITIALIZATION is 1 and CONTACT_IMAGE is 2. Reordering or inserting constants
     * changes these numbers.
     */
    public enum Priority {
        APPENGINE,
        CONTACT_INITIALIZATION,
        CONTACT_IMAGE,
    }

    /**
     * Runs the task once after the delay. No Future is returned, so the caller cannot cancel the
     * task or see its failure.
     */
    public static void submitDelayed(Runnable runnable, long delay, TimeUnit timeUnit) {

        if (scheduledExecutorService == null) {
            final int cpus = Runtime.getRuntime().availableProcessors();
            // Guards against a zero or negative count, so the pool always has at least one thread;
            // for example, 4 processors give 4 threads.
            final int maxThreads = cpus > 0 ? cpus : 1;

            if (Log.shouldLogToDatabase()) {
                Log.db(ApplicationExecutorService.class.getSimpleName(), "submitDelayed - cpus=" + cpus + ", maxThreads="
                        + maxThreads);
            }

            scheduledExecutorService = Executors.newScheduledThreadPool(maxThreads);
        }

        scheduledExecutorService.schedule(runnable, delay, timeUnit);
    }

    public static Future<?> submit(Callable<?> callable, Priority priority) {

        if (priorityExecutorService == null) {
            final int cpus = Runtime.getRuntime().availableProcessors();
            final int maxThreads = cpus > 0 ? cpus : 1;

            if (Log.shouldLogToDatabase()) {
                Log.db(ApplicationExecutorService.class.getSimpleName(), "submit - cpus=" + cpus + ", maxThreads="
                        + maxThreads);
            }

            priorityExecutorService = (PriorityExecutor) PriorityExecutor.newFixedThreadPool(maxThreads);
            // Idle threads, including core threads, exit after 5 seconds. Only this path sets
            // this, so whichever submit overload creates the pool first decides how the pool is
            // configured.
            priorityExecutorService.setKeepAliveTime(5L, TimeUnit.SECONDS);
            priorityExecutorService.allowCoreThreadTimeOut(true);
        }

        // The returned Future lets the caller wait for the callable's result or cancel it.
        return priorityExecutorService.submit(callable, priority.ordinal());
    }

    public static void submit(Runnable runnable, Priority priority) {

        if (priorityExecutorService == null) {
            final int cpus = Runtime.getRuntime().availableProcessors();
            final int maxThreads = cpus > 0 ? cpus : 1;

            if (Log.shouldLogToDatabase()) {
                Log.db(ApplicationExecutorService.class.getSimpleName(), "submit - cpus=" + cpus + ", maxThreads="
                        + maxThreads);
            }

            priorityExecutorService = (PriorityExecutor) PriorityExecutor.newFixedThreadPool(maxThreads);
        }

        // The Runnable overload returns nothing.
        priorityExecutorService.submit(runnable, priority.ordinal());
    }

    public static void shutdown() {
        if (priorityExecutorService != null) {
            priorityExecutorService.shutdown();

            try {
                priorityExecutorService.awaitTermination(2, TimeUnit.MINUTES);
                // The field is cleared once the wait returns, whether or not the pool finished
                // within 2 minutes, because the boolean result is ignored.
                priorityExecutorService = null;
            } catch (final Exception ex) {
                Log.e(ApplicationExecutorService.class.getSimpleName(), "shutdown - error", ex);
            }
        }

        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();

            try {
                scheduledExecutorService.awaitTermination(2, TimeUnit.MINUTES);
                scheduledExecutorService = null;
            } catch (final Exception ex) {
                Log.e(ApplicationExecutorService.class.getSimpleName(), "shutdown - error", ex);
            }
        }

    }
}

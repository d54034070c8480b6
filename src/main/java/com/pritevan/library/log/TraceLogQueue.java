/*
 * Buffers TraceLog objects in an unbounded, thread-safe first-in-first-out queue between producers
 * and TraceLogRunnable workers; get never blocks and returns null when the queue is empty.
 */
package com.pritevan.library.log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * TraceLog Queue is used for receiving and storing
 * TraceLogs
 *
 */

public class TraceLogQueue {

    private ConcurrentLinkedQueue traceLogConcurrentLinkedQueue = new ConcurrentLinkedQueue();

    public void put(TraceLog traceLog) {
        // Null logs are dropped, because ConcurrentLinkedQueue rejects null elements.
        if(traceLog != null) {
            traceLogConcurrentLinkedQueue.offer(traceLog);
        }
    }

    public TraceLog get() {
        return (TraceLog) traceLogConcurrentLinkedQueue.poll();
    }

    public void clear() {
        traceLogConcurrentLinkedQueue.clear();
    }

}

/*
 * Runs tasks on a thread pool whose work queue orders them by a priority given when they are
 * submitted. Each priority submit method wraps its task in a ComparableFutureTask and passes it to
 * the inherited submit. The overridden newTaskFor hooks return that same object, so the queue
 * holds the comparable wrappers themselves and the returned Future is that wrapper.
 */
package com.pritevan.library.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {

    public PriorityExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public static ExecutorService newFixedThreadPool(int nThreads) {
        // Core and maximum sizes are equal and the priority queue is unbounded, so the pool stays
        // at nThreads and the one-second keep-alive never shrinks it.
        return new PriorityExecutor(nThreads, nThreads, 1L, TimeUnit.SECONDS, new PriorityBlockingQueue());
    }

    public Future submit(Runnable task, int priority) {
        return super.submit(new ComparableFutureTask(task, (Object) null, priority));
    }

    public Future submit(Callable task, int priority) {
        return super.submit(new ComparableFutureTask(task, priority));
    }

    @Override
    protected RunnableFuture newTaskFor(Callable callable) {
        // Because of this cast, any task reaching these hooks must already be a RunnableFuture,
        // which the priority submit methods ensure.
        return (RunnableFuture) callable;
    }

    @Override
    protected RunnableFuture newTaskFor(Runnable runnable, Object value) {
        return (RunnableFuture) runnable;
    }
}

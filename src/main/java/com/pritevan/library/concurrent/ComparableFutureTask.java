package com.pritevan.library.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask carrying a priority; a PriorityBlockingQueue runs lower values first.
 */
public class ComparableFutureTask extends FutureTask implements Comparable<ComparableFutureTask> {

    private final int priority;

    public ComparableFutureTask(Runnable runnable, Object result, int priority) {
        super(runnable, result);
        this.priority = priority;
    }

    public ComparableFutureTask(Callable callable, int priority) {
        super(callable);
        this.priority = priority;
    }

    @Override
    public int compareTo(ComparableFutureTask other) {
        return Integer.compare(priority, other.priority);
    }
}

/*
 * Base class for periodic tasks. Subclasses supply the work, a regular interval, retry intervals
 * and a name. nextRunTime combines these with the shared lastRunTime, runImmediately and failCount
 * fields to decide when the task is next due.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent;

import org.jetbrains.annotations.NotNull;

public abstract class IntervalScheduler {

    public long lastRunTime;

    public boolean runImmediately;

    public int failCount;

    public boolean shouldSkip() {
        return false;
    }

    public abstract boolean execute(@NotNull String requestFrom);

    public abstract long getIntervalMills();

    @NotNull
    public abstract long[] getRetryIntervals();

    @NotNull
    public abstract String getName();

    /** Returns the next run time: immediately once if requested, otherwise backing off by the fail count. */
    public final long nextRunTime() {
        long interval = getIntervalMills();
        if (this.runImmediately) {
            // Zeroing lastRunTime makes the result 0, a time already past, so the task is due at
            // once, but only for this one call.
            this.lastRunTime = 0;
            this.runImmediately = false;
            interval = 0;
        } else if (this.failCount > 0) {
            long[] intervals = getRetryIntervals();
            // Retry delays cycle by fail count: with three intervals, failCount 1 picks index 1
            // and failCount 3 wraps to index 0. The array must be non-empty whenever failCount is
            // above zero.
            interval = intervals[this.failCount % intervals.length];
        }
        return this.lastRunTime + interval;
    }
}

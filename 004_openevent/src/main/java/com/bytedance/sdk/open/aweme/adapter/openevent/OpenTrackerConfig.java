/*
 * Holds immutable tuning values for event tracking: batch size and interval, worker check and send
 * intervals with their bounds, the retry delay, query and pack limits, and a delete threshold by
 * fail count. Gson's @SerializedName maps each field to a snake_case JSON key. The masked
 * constructor gives a built-in default to every field whose bit is set. The no-argument
 * constructor sets every bit, so it yields the full default configuration. equals, hashCode and
 * toString all cover the same eleven fields, so two configs are equal exactly when every value
 * matches.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenTrackerConfig {
    /**
     * Mask bit 1; the default is 10.
     */
    @SerializedName("batch_process_event_count")
    public final int batchProcessEventCount;
    /**
     * Mask bit 2; the default is 100 ms.
     */
    @SerializedName("batch_process_event_interval_mills")
    public final long batchProcessEventIntervalMills;
    /**
     * The JSON key for this field has no max part. Mask bit 4; the default is 60000 ms.
     */
    @SerializedName("check_worker_interval_mills")
    public final long checkWorkerMaxIntervalMills;
    /**
     * Mask bit 8; the default is 100 ms.
     */
    @SerializedName("check_worker_min_interval_mills")
    public final long checkWorkerMinIntervalMills;
    /**
     * Mask bit 1024; the default is 5.
     */
    @SerializedName("delete_event_fail_count")
    public final int deleteEventFailCount;
    /**
     * Mask bit 512; the default is 20.
     */
    @SerializedName("pack_contain_event_max_count")
    public final int packContainEventMaxCount;
    /**
     * Mask bit 256; the default is 4.
     */
    @SerializedName("query_pack_event_count")
    public final int queryPackEventCount;
    /**
     * Mask bit 16; the default is 30000 ms.
     */
    @SerializedName("send_worker_interval_mills")
    public final long sendWorkerIntervalMills;
    /**
     * Mask bit 32; the default is 300000 ms.
     */
    @SerializedName("send_worker_max_interval_mills")
    public final long sendWorkerMaxIntervalMills;
    /**
     * Mask bit 64; the default is 10000 ms.
     */
    @SerializedName("send_worker_min_interval_mills")
    public final long sendWorkerMinIntervalMills;
    /**
     * Mask bit 128; the default is 10000 ms.
     */
    @SerializedName("send_worker_retry_interval_mills")
    public final long sendWorkerRetryIntervalMills;

    public OpenTrackerConfig() {
        // 2047 sets all eleven bits from 1 through 1024, so every zero argument is discarded. Each
        // field takes its default, for example sendWorkerIntervalMills becomes 30000.
        this(0, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0, 0, 2047);
    }

    public final long getSendWorkerIntervalMills() {
        return this.sendWorkerIntervalMills;
    }

    @Override
    @NotNull
    public String toString() {
        return "OpenTrackerConfig(batchProcessEventCount=" + this.batchProcessEventCount + ", batchProcessEventIntervalMills=" + this.batchProcessEventIntervalMills + ", checkWorkerMaxIntervalMills=" + this.checkWorkerMaxIntervalMills + ", checkWorkerMinIntervalMills=" + this.checkWorkerMinIntervalMills + ", sendWorkerIntervalMills=" + this.sendWorkerIntervalMills + ", sendWorkerMaxIntervalMills=" + this.sendWorkerMaxIntervalMills + ", sendWorkerMinIntervalMills=" + this.sendWorkerMinIntervalMills + ", sendWorkerRetryIntervalMills=" + this.sendWorkerRetryIntervalMills + ", queryPackEventCount=" + this.queryPackEventCount + ", packContainEventMaxCount=" + this.packContainEventMaxCount + ", deleteEventFailCount=" + this.deleteEventFailCount + ')';
    }

    @Override
    public int hashCode() {
        // Folds the fields in constructor order with the usual multiply-by-31 step, covering the
        // same fields as equals so equal configs hash alike.
        return (((((((((((((((((((Integer.hashCode(this.batchProcessEventCount) * 31) + Long.hashCode(this.batchProcessEventIntervalMills)) * 31) + Long.hashCode(this.checkWorkerMaxIntervalMills)) * 31) + Long.hashCode(this.checkWorkerMinIntervalMills)) * 31) + Long.hashCode(this.sendWorkerIntervalMills)) * 31) + Long.hashCode(this.sendWorkerMaxIntervalMills)) * 31) + Long.hashCode(this.sendWorkerMinIntervalMills)) * 31) + Long.hashCode(this.sendWorkerRetryIntervalMills)) * 31) + Integer.hashCode(this.queryPackEventCount)) * 31) + Integer.hashCode(this.packContainEventMaxCount)) * 31) + Integer.hashCode(this.deleteEventFailCount);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so a null argument returns false.
        if (!(obj instanceof OpenTrackerConfig)) {
            return false;
        }
        OpenTrackerConfig openTrackerConfig = (OpenTrackerConfig) obj;
        if (this.batchProcessEventCount == openTrackerConfig.batchProcessEventCount && this.batchProcessEventIntervalMills == openTrackerConfig.batchProcessEventIntervalMills && this.checkWorkerMaxIntervalMills == openTrackerConfig.checkWorkerMaxIntervalMills && this.checkWorkerMinIntervalMills == openTrackerConfig.checkWorkerMinIntervalMills && this.sendWorkerIntervalMills == openTrackerConfig.sendWorkerIntervalMills && this.sendWorkerMaxIntervalMills == openTrackerConfig.sendWorkerMaxIntervalMills && this.sendWorkerMinIntervalMills == openTrackerConfig.sendWorkerMinIntervalMills && this.sendWorkerRetryIntervalMills == openTrackerConfig.sendWorkerRetryIntervalMills && this.queryPackEventCount == openTrackerConfig.queryPackEventCount && this.packContainEventMaxCount == openTrackerConfig.packContainEventMaxCount && this.deleteEventFailCount == openTrackerConfig.deleteEventFailCount) {
            return true;
        }
        return false;
    }

    /**
     * Parameters follow the toString order, not the field declaration order. Callers must pass the
     * four sendWorker values before queryPackEventCount, packContainEventMaxCount and
     * deleteEventFailCount.
     */
    public OpenTrackerConfig(int batchProcessEventCount, long batchProcessEventIntervalMills, long checkWorkerMaxIntervalMills, long checkWorkerMinIntervalMills, long sendWorkerIntervalMills, long sendWorkerMaxIntervalMills, long sendWorkerMinIntervalMills, long sendWorkerRetryIntervalMills, int queryPackEventCount, int packContainEventMaxCount, int deleteEventFailCount) {
        this.batchProcessEventCount = batchProcessEventCount;
        this.batchProcessEventIntervalMills = batchProcessEventIntervalMills;
        this.checkWorkerMaxIntervalMills = checkWorkerMaxIntervalMills;
        this.checkWorkerMinIntervalMills = checkWorkerMinIntervalMills;
        this.sendWorkerIntervalMills = sendWorkerIntervalMills;
        this.sendWorkerMaxIntervalMills = sendWorkerMaxIntervalMills;
        this.sendWorkerMinIntervalMills = sendWorkerMinIntervalMills;
        this.sendWorkerRetryIntervalMills = sendWorkerRetryIntervalMills;
        this.queryPackEventCount = queryPackEventCount;
        this.packContainEventMaxCount = packContainEventMaxCount;
        this.deleteEventFailCount = deleteEventFailCount;
    }

    /** Each set bit of {@code defaultsMask} replaces the matching argument with its default value. */
    public OpenTrackerConfig(int batchProcessEventCount, long batchProcessEventIntervalMills, long checkWorkerMaxIntervalMills, long checkWorkerMinIntervalMills, long sendWorkerIntervalMills, long sendWorkerMaxIntervalMills, long sendWorkerMinIntervalMills, long sendWorkerRetryIntervalMills, int queryPackEventCount, int packContainEventMaxCount, int deleteEventFailCount, int defaultsMask) {
        // For example, mask 272 (16 + 256) replaces only sendWorkerIntervalMills with 30000 and
        // queryPackEventCount with 4 and keeps the other arguments. Bits above 1024 have no
        // effect.
        this((defaultsMask & 1) != 0 ? 10 : batchProcessEventCount, (defaultsMask & 2) != 0 ? 100L : batchProcessEventIntervalMills, (defaultsMask & 4) != 0 ? 60000L : checkWorkerMaxIntervalMills, (defaultsMask & 8) != 0 ? 100L : checkWorkerMinIntervalMills, (defaultsMask & 16) != 0 ? 30000L : sendWorkerIntervalMills, (defaultsMask & 32) != 0 ? 300000L : sendWorkerMaxIntervalMills, (defaultsMask & 64) != 0 ? 10000L : sendWorkerMinIntervalMills, (defaultsMask & 128) != 0 ? 10000L : sendWorkerRetryIntervalMills, (defaultsMask & 256) != 0 ? 4 : queryPackEventCount, (defaultsMask & 512) != 0 ? 20 : packContainEventMaxCount, (defaultsMask & 1024) != 0 ? 5 : deleteEventFailCount);
    }
}

/*
 * Countdown that reports one heartbeat event per tick to a shared tracker, and tells the tracker
 * to stop beating once the duration runs out.
 */
package com.ss.android.dypay.activity.heartbeat;

import android.os.CountDownTimer;

/**
 * A count down timer.
 * Used for heartbeat.
 */
public final class TickCountDown extends CountDownTimer {

    public final CallHeartbeatTracker reporter;
    public final String eventName;

    public TickCountDown(CallHeartbeatTracker reporter, String eventName,
                         long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.reporter = reporter;
        this.eventName = eventName;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Passes the tracker's current beat count and then increments it, so successive ticks
        // report consecutive numbers from a counter shared with the tracker.
        reporter.reportBeat(eventName, reporter.beatCount++, null);
    }

    @Override
    public void onFinish() {
        reporter.stopBeat("COUNTDOWN_CANCEL", null);
    }

}

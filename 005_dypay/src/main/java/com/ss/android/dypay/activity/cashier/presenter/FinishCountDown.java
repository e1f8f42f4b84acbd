/*
 * Countdown whose ticks do nothing; when the full duration elapses it asks its presenter to stop
 * the timer, so only expiry matters.
 */
package com.ss.android.dypay.activity.cashier.presenter;

import android.os.CountDownTimer;

/**
 * A timer when time out.
 */
public final class FinishCountDown extends CountDownTimer {

    public final CountdownPresenter host;

    public FinishCountDown(CountdownPresenter host, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.host = host;
    }

    /**
     * Left empty on purpose, because only the expiry triggers any action.
     */
    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        host.stopTimer();
    }

}

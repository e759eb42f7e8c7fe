package com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a repeat tap coming within MIN_CLICK_INTERVAL_IN_MILLIS of the last accepted one, so a
 * double tap cannot start the same action twice.
 */
public abstract class OneClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL_IN_MILLIS = 1000;

    /**
     * Set one interval in the past, so the first tap is always accepted.
     */
    private long mLastClickTime = -MIN_CLICK_INTERVAL_IN_MILLIS;

    /**
     * Called for each accepted tap.
     */
    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.elapsedRealtime();
        if (currentClickTime - mLastClickTime < MIN_CLICK_INTERVAL_IN_MILLIS) {
            return;
        }
        mLastClickTime = currentClickTime;
        onSingleClick(v);
    }
}

/*
 * Records the one result a ResultCallback gets and lets a test block on it. onSuccess or onFail
 * stores the value and sets done. await polls that flag while idling Robolectric's paused main
 * looper, so that callbacks posted to it actually run. idleFor moves the Robolectric clock forward
 * and drains every looper, so that delayed timers fire.
 */
package com.talvinia.remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** A ResultCallback that a test waits on; the main looper is run until the result arrives. */
public class Outcome implements ResultCallback {
    /**
     * These fields are volatile because onSuccess and onFail may run on another thread while await
     * polls them on the test thread.
     */
    volatile boolean done;
    public volatile String success;
    public volatile ResultMsg fail;

    @Override
    public void onPreExecute() {
    }

    @Override
    public void doInBackground() {
    }

    @Override
    public void onSuccess(String result) {
        success = result;
        done = true;
    }

    @Override
    public void onFail(ResultMsg result) {
        fail = result;
        done = true;
    }

    public Outcome await() throws InterruptedException {
        // await gives up after 20 seconds and returns with success and fail unchanged if no result
        // came.
        long end = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }

    /** Moves the clock on and lets the session timers run up to it. */
    public static void idleFor(int minutes) {
        ShadowSystemClock.advanceBy(minutes, TimeUnit.MINUTES);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}

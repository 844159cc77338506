package com.talvinia.remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** A ResultCallback that a test waits on; the main looper is run until the result arrives. */
class Outcome implements ResultCallback {
    volatile boolean done;
    volatile String success;
    volatile ResultMsg fail;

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

    Outcome await() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }
}

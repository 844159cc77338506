/*
 * Receives the outcome of an asynchronous call; the shown tasks end each call with a single
 * onSuccess or onFail.
 */
package com.talvinia.remote;

/**
 * Callback of an asynchronous connect, command or file transfer.
 */
public interface ResultCallback {
    public void onPreExecute();

    public void doInBackground();

    /**
     * @param result Payload of the box's or the relay's answer.
     */
    public void onSuccess(String result);

    public void onFail(ResultMsg result);
}

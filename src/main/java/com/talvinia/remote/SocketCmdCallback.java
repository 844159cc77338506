package com.talvinia.remote;

/**
 * CallBack interface for AsyncTask used to send socket command and get back
 * the execute result.
 *
 */
interface SocketCmdCallback {
    /**
     * Prepare to send socket command in UI thread.
     */
    public void onPreExecute();

    /**
     * Command sent and get the response.
     * @param result Reponse from server.
     */
    public void onResult(String result);

    /**
     * Occurs when AsyncTask is cancelled.
     */
    public void onCancelled();
}

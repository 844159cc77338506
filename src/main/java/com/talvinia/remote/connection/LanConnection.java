/*
 * Adapts a LanManager to the AbstractConnection contract so callers can send commands and move
 * files over a LAN link. Every operation is gated on the shared connected flag and is refused with
 * EC_NOT_CONNECTED until a connect attempt has succeeded. ConnectCB sits between the manager and
 * the caller's callback: it updates that flag on each success or failure and then forwards the
 * event.
 */
package com.talvinia.remote.connection;

import android.content.Context;

import com.talvinia.remote.ConnectionType;
import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;

class LanConnection extends AbstractConnection {
    private static final String TAG = "TalviniaLanConn";
    private final static boolean DBG = false;
    private final static boolean DBGTOAST = false;

    private Context mContext;
    private LanManager mLan;

    public LanConnection(Context ctx) {
        mContext = ctx;
        // The manager's default callback carries no caller callback, so outcomes it reports
        // outside a connect() call still update the connected flag.
        mLan = new LanManager(mContext, new ConnectCB(null));
    }

    @Override
    protected ConnectionType getConnType() {
        return ConnectionType.LAN;
    }

    protected void connect(ResultCallback resultCB) {
        // Cleared first so that commands issued while the attempt is pending fail fast instead of
        // reaching the manager.
        setIsConnected(false);
        mLan.connect(new ConnectCB(resultCB));
    }

    protected ResultMsg sendCmdForResult(String facName, String cmd) {
        if (!isConnected()){
            // The blocking variant reports the refusal as its return value instead of through a
            // callback.
            return ResultMsg.EC_NOT_CONNECTED;
        }
        return mLan.sendCmdForResult(facName, cmd);
    }

    protected void sendCmdForResult(String facName, String cmd, ResultCallback resultCB) {
        if (!isConnected()){
            // With a null callback, a refused request is dropped without any signal.
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mLan.sendCmdForResult(facName, cmd, resultCB);
        }
    }

    protected void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (!isConnected()) {
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mLan.downloadFromBox(localfilePath, boxfilePath, resultCB);
        }
    }

    protected void uploadToBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (!isConnected()) {
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mLan.uploadToBox(localfilePath, boxfilePath, resultCB);
        }
    }

    /**
     * Relays every event to the wrapped callback when one is given, so a null callback only loses
     * the notification and never the flag update.
     */
    private class ConnectCB implements ResultCallback {
        private static final String TAG = "LanConnectCB";
        private ResultCallback mCallback;

        ConnectCB(ResultCallback callback) {
            mCallback = callback;
        }

        public void onPreExecute() {
            if (mCallback != null) {
                mCallback.onPreExecute();
            }
        }

        public void doInBackground() {
            if (mCallback != null) {
                mCallback.doInBackground();
            }
        }

        public void onSuccess(String result) {
            // The flag is set before forwarding, so the caller's onSuccess can issue commands
            // immediately.
            setIsConnected(true);
            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
        }

        public void onFail(ResultMsg result) {
            setIsConnected(false);
            if (mCallback != null) {
                mCallback.onFail(result);
            }
        }
    }
}

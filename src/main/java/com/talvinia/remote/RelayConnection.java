/*
 * Adapts RelayManager to the AbstractConnection operations for access over the internet. connect
 * wraps the caller's callback in ConnectCB, clears the connected flag and starts the relay login;
 * ConnectCB then sets the flag from the login outcome before passing the outcome on. Every command
 * or transfer checks the flag first and fails with EC_NOT_CONNECTED until a login has succeeded.
 */
package com.talvinia.remote;

import android.content.Context;

import com.talvinia.remote.connection.AbstractConnection;
import com.talvinia.remote.connection.RelayManager;
import com.talvinia.remote.connection.RemoteUtils;

class RelayConnection extends AbstractConnection{
    private static final String TAG = "TalviniaRelayConn";
    private static final boolean DBG = false;
    private static final boolean DBGTOAST = false;
    private Context mContext;
    private RelayManager mRelay;

    /**
     * Forwards each hook to the caller's callback. The connected flag is updated before onSuccess
     * or onFail is forwarded, so code running inside those callbacks already sees the new state.
     */
    private class ConnectCB implements ResultCallback{
        private static final String TAG = "RelayConnectCB";
        private ResultCallback mCallback;

        ConnectCB(ResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onPreExecute() {
            if (mCallback != null) {
                mCallback.onPreExecute();
            }
        }

        @Override
        public void doInBackground() {
            if (mCallback != null) {
                mCallback.doInBackground();
            }
        }

        @Override
        public void onSuccess(String result) {
            RelayConnection.this.setIsConnected(true);
            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
        }

        @Override
        public void onFail(ResultMsg result) {
            RelayConnection.this.setIsConnected(false);
            if (mCallback != null) {
                mCallback.onFail(result);
            }
        }
    }

    public RelayConnection(Context ctx) {
        mContext = ctx;
        mRelay = new RelayManager(ctx);
    }

    @Override
    protected ConnectionType getConnType() {
        return ConnectionType.INTERNET;
    }

    @Override
    protected void connect(ResultCallback resultCB) {
        // The wrapper is installed before the login starts so the login's outcome reaches it.
        // Clearing the flag first makes commands issued during the login fail instead of using a
        // stale session.
        mRelay.mConnectCB = new ConnectCB(resultCB);
        setIsConnected(false);
        mRelay.startLoginTask();
    }

    @Override
    protected ResultMsg sendCmdForResult(String facName, String cmd) {
        // The synchronous form returns the code directly instead of calling back.
        if (!isConnected())
            return ResultMsg.EC_NOT_CONNECTED;
        String facCmd = RemoteUtils.catSPLITER(facName, cmd);
        return mRelay.sendCmdTask(facCmd);
    }

    @Override
    protected void sendCmdForResult(String facName, String cmd, ResultCallback resultCB) {
        if (!isConnected()) {
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            String facCmd = RemoteUtils.catSPLITER(facName, cmd);
            mRelay.sendCmdTask(facCmd, resultCB);
        }
    }

    @Override
    protected void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (!isConnected()) {
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mRelay.getFileTask(localfilePath, boxfilePath, resultCB);
        }
    }

    @Override
    protected void uploadToBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (!isConnected()) {
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mRelay.sendFileTask(localfilePath, boxfilePath, resultCB);
        }
    }

    public void setAccountInfo(String username, String password) {
        mRelay.setAccountInfo(username, password);
    }
}

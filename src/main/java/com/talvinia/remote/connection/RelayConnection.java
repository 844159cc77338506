/*
 * Provides the internet connection type by handing every operation to a RelayManager built on the
 * same context. The connected flag is only switched by ConnectCB, which wraps the caller's
 * callback around each login and sets the flag from the login outcome. Commands and file transfers
 * check that flag first. If it is not set, they answer EC_NOT_CONNECTED without touching the
 * relay.
 */
package com.talvinia.remote.connection;

import android.content.Context;

import com.talvinia.remote.ConnectionType;
import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;

class RelayConnection extends AbstractConnection {
    private static final String TAG = "TalviniaRelayConn";
    private final static boolean DBG = false;
    private final static boolean DBGTOAST = false;

    private Context mContext;
    private RelayManager mRelay;

    public RelayConnection(Context ctx) {
        mContext = ctx;
        mRelay = new RelayManager(ctx);
    }

    @Override
    protected ConnectionType getConnType() {
        return ConnectionType.INTERNET;
    }

    protected void connect(ResultCallback resultCB) {
        // The login task reads mConnectCB when it is built, so the wrapper must be installed
        // before startLoginTask runs.
        mRelay.mConnectCB = new ConnectCB(resultCB);
        // Cleared up front so that commands issued while the login is still running are refused
        // rather than sent without a session.
        setIsConnected(false);
        mRelay.startLoginTask();
    }

    protected ResultMsg sendCmdForResult(String facName, String cmd) {
        if (!isConnected()){
            return ResultMsg.EC_NOT_CONNECTED;
        }
        // Joins the factory name and the command with the splitter, giving the single line the
        // relay forwards to the box.
        String facCmd = RemoteUtils.catSPLITER(facName, cmd);
        // Blocks the calling thread until the relay exchange finishes.
        return mRelay.sendCmdTask(facCmd);
    }

    protected void sendCmdForResult(String facName, String cmd, ResultCallback resultCB) {
        if (!isConnected()){
            if (resultCB != null) {
                // The failure is reported synchronously, before this method returns; no task is
                // started.
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            String facCmd = RemoteUtils.catSPLITER(facName, cmd);
            mRelay.sendCmdTask(facCmd, resultCB);
        }
    }

    protected void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (!isConnected()){
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mRelay.getFileTask(localfilePath, boxfilePath, resultCB);
        }
    }

    protected void uploadToBox(String localfilePath, String boxfilePath, ResultCallback resultCB){
        if (!isConnected()){
            if (resultCB != null) {
                resultCB.onFail(ResultMsg.EC_NOT_CONNECTED);
            }
        } else {
            mRelay.sendFileTask(localfilePath, boxfilePath, resultCB);
        }
    }

    public void setAccountInfo(String username, String password) {
        mRelay.setAccountInfo(username,password);
    }

    /**
     * Sets the connected flag before forwarding each outcome, so the caller's callback already
     * sees the new state when it runs.
     */
    private class ConnectCB implements ResultCallback {
        private static final String TAG = "RelayConnectCB";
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

/*
 * Holds the connected flag that every connection shares and declares the operations called on
 * whichever connection is active. Subclasses set the flag from their own callbacks, as
 * RelayConnection does on login success or failure. The synchronous sendCmdForResult returns a
 * code, while the other operations report through a ResultCallback.
 */
package com.talvinia.remote.connection;

import com.talvinia.remote.ConnectionType;
import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;

/**
 * One way to reach the box: LanConnection, or a RelayConnection over the internet.
 */
public abstract class AbstractConnection {
    /**
     * Marked volatile because callbacks may set the flag on a different thread from the one that
     * reads it.
     */
    private volatile boolean mIsConnected = false;

    public boolean isConnected() {
        return mIsConnected;
    }

    protected void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    protected abstract ConnectionType getConnType();

    protected abstract void connect(ResultCallback resultCB);

    protected abstract ResultMsg sendCmdForResult(String facName, String cmd);

    protected abstract void sendCmdForResult(String facName, String cmd, ResultCallback resultCB);

    protected abstract void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback resultCB);

    protected abstract void uploadToBox(String localfilePath, String boxfilePath, ResultCallback resultCB);
}

/*
 * Forwards connection status, login and connect requests to the TalviniaRemote instance taken from
 * the context, adding no logic of its own; results come back through the supplied ResultCallback.
 */
package com.talvinia.remote;

import android.content.Context;

import com.talvinia.remote.connection.TalviniaRemote;

public class RemoteManager {
    private TalviniaRemote mTalviniaRemote;

    public RemoteManager(Context ctx) {
        mTalviniaRemote = TalviniaRemote.getInstance(ctx);
    }

    public boolean isConnected() {
        return mTalviniaRemote.isConnected();
    }

    public ConnectionType getCurrentConnType() {
        return mTalviniaRemote.getCurrentConnType();
    }

    public void login(String username, String password, ResultCallback cb) {
        mTalviniaRemote.login(username, password, cb);
    }

    /**
     * Picks no connection type itself; that choice is left to TalviniaRemote.
     */
    public void connect(ResultCallback cb) {
        mTalviniaRemote.connect(cb);
    }

    public void connect(ConnectionType connType, ResultCallback cb) {
        mTalviniaRemote.connect(connType, cb);
    }
}

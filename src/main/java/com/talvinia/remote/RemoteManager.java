package com.talvinia.remote;

import android.content.Context;

import com.talvinia.remote.connection.TalviniaRemote;

public class RemoteManager {
    private TalviniaRemote mTalviniaAgent;

    public RemoteManager(Context ctx) {
        mTalviniaAgent = TalviniaRemote.getInstance(ctx);
    }

    public boolean isConnected() {
        return mTalviniaAgent.isConnected();
    }

    public ConnectionType getCurrentConnType() {
        return mTalviniaAgent.getCurrentConnType();
    }

    public void login(String username, String password, ResultCallback cb) {
        mTalviniaAgent.login(username, password, cb);
    }

    public void connect(ResultCallback cb) {
        mTalviniaAgent.connect(cb);
    }

    public void connect(ConnectionType connType, ResultCallback cb) {
        mTalviniaAgent.connect(connType, cb);
    }
}

package com.talvinia.remote;

import android.content.Context;

public class RemoteMessage {
    private static final String FACTORYNAME = "MessageFactory";
    private TalviniaAgent mTalviniaAgent;

    public RemoteMessage(Context ctx) {
        mTalviniaAgent = TalviniaAgent.getInstance(ctx);
    }

    public void sendRemoteMsg(String packagename, String msg, ResultCallback cb) {
        if (packagename == null || msg == null) {
            if (cb != null) {
                cb.onFail(ResultMsg.EC_SEND_CMD_EXCEPTION);
            }
        } else {
            mTalviniaAgent.sendCmdforResult(FACTORYNAME, Utils.catSPLITER(packagename, msg), cb);
        }
    }
}

/*
 * Forwards a text message for a named package to the remote MessageFactory through the shared
 * TalviniaRemote, reporting the result via ResultCallback.
 */
package com.talvinia.remote;

import android.content.Context;

import com.talvinia.remote.connection.RemoteUtils;
import com.talvinia.remote.connection.TalviniaRemote;

public class RemoteMessage {
    private static final String FACTORYNAME = "MessageFactory";
    private TalviniaRemote mTalviniaRemote;

    public RemoteMessage(Context ctx) {
        mTalviniaRemote = TalviniaRemote.getInstance(ctx);
    }

    public void sendRemoteMsg(String packagename, String msg, ResultCallback cb) {
        // A null package or message fails at once with EC_SEND_CMD_EXCEPTION and sends nothing;
        // with a null callback the failure goes unreported.
        if (packagename == null || msg == null) {
            if (cb != null) {
                cb.onFail(ResultMsg.EC_SEND_CMD_EXCEPTION);
            }
        } else {
            mTalviniaRemote.sendCmdforResult(FACTORYNAME, RemoteUtils.catSPLITER(packagename, msg), cb);
        }
    }
}

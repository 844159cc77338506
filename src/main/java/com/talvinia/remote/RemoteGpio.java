/*
 * Sends GPIO read and write commands as text to the shared TalviniaRemote connection under the
 * GpioFactory name, and turns each synchronous reply into an int.
 */
package com.talvinia.remote;

import android.content.Context;

import com.talvinia.remote.connection.TalviniaRemote;

public class RemoteGpio {
    private static final String FACTORYNAME = "GpioFactory";
    private static final String CMD_ID = "gpio";
    private TalviniaRemote mTalviniaRemote;

    public RemoteGpio(Context ctx) {
        mTalviniaRemote = TalviniaRemote.getInstance(ctx);
    }

    public int writeGpio(char group, int num, int value) {
        // For example, writeGpio('B', 3, 1) builds "B 3 1", which is sent as "gpio_w B 3 1".
        String valueCmd = group + " " + num + " " + value;
        String retStr = mTalviniaRemote.sendCmdforResult(FACTORYNAME, CMD_ID + "_w " + valueCmd);
        int ret = -1;
        try {
            // Any reply that does not parse as an integer, including null, is caught and returns
            // -1, so -1 also stands for a failed exchange.
            ret = Integer.valueOf(retStr);
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    public int readGpio(char group, int num) {
        String valueCmd = group + " " + num;
        String retStr = mTalviniaRemote.sendCmdforResult(FACTORYNAME, CMD_ID + "_r " + valueCmd);
        int ret = -1;
        try {
            ret = Integer.valueOf(retStr);
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }
}

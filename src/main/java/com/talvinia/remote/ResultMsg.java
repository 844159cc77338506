/*
 * Gives each outcome a numeric code through toInt and a text slot that holds the latest payload.
 * Each constant is a single shared instance, so a setResult made for one call shows through
 * getResult wherever that constant is held; LanBroadcastTask, for example, stores the box's reply
 * on NOERROR.
 */
package com.talvinia.remote;

/**
 * Result codes of the box and the relay, as RemoteUtils.intToResultMsg maps them. setResult keeps
 * the payload on the constant itself; until one is set, getResult gives the constant's name.
 */
public enum ResultMsg {
    NOERROR(1),
    ER_HTTPSTATUS_FAIL(11),
    ER_LOGIN_EXCEPTION(12),
    ER_DEVICE_OFFLINE(13),
    ER_DEVICE_NOT_FOUND(14),
    EC_ACCOUNTINFO_FAIL(31),
    EC_CONNECT_EXCEPTION(32),
    EC_NOT_CONNECTED(33),
    EC_SEND_CMD_EXCEPTION(34),
    EC_CMD_RESULT_FAIL(35),
    ES_VERIFIEDFAIL(51),
    ES_EXCEPTION(52),
    ES_NORESPONSE(53),
    ES_FACTORY_NOT_FOUND_EXCEPTION(54),
    ES_METHOD_NOT_FOUND_EXCEPTION(55),
    ES_ILLEGAL_ACCESS_EXCEPTION(56),
    ES_INVOCATION_TARGET_EXCEPTION(57),
    ES_INSTANTIATION_EXCEPTION(58),
    ES_CMD_TIMEOUT(59),
    UNKNOW(0);

    private final int mNum;
    private volatile String mResult;

    ResultMsg(int num) {
        mNum = num;
        mResult = name();
    }

    public int toInt() {
        return mNum;
    }

    public String getResult() {
        return mResult;
    }

    public ResultMsg setResult(String result) {
        mResult = result;
        return this;
    }
}

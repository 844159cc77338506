package com.talvinia.remote.connection;

import com.talvinia.remote.ResultMsg;

public class RemoteUtils {
    public static final boolean DBG = false;
    public static final boolean DBGTOAST = false;
    /**
     * Used as a regex by split and replaceFirst. It has no metacharacters, so it matches
     * literally; adding any would change how results are parsed.
     */
    private static final String SPLITER = "94:GM";

    /**
     * Codes are grouped: 1 is success, and 11-14, 31-35 and 51-59 are error ranges. Any other
     * number becomes UNKNOW.
     */
    public static ResultMsg intToResultMsg(int num) {
        switch (num) {
            case 1:
                return ResultMsg.NOERROR; // success.
              //errors from pc server;
            case 11:
                return ResultMsg.ER_HTTPSTATUS_FAIL; //1.http error.
            case 12:
                return ResultMsg.ER_LOGIN_EXCEPTION; //false to login.
            case 13:
                return ResultMsg.ER_DEVICE_OFFLINE; //device offline.
            case 14:
                return ResultMsg.ER_DEVICE_NOT_FOUND; //not find device.

              //errors from AccountManage pc file app;
            case 31:
                return ResultMsg.EC_ACCOUNTINFO_FAIL; //false to login.
            case 32:
                return ResultMsg.EC_CONNECT_EXCEPTION; //connect exception.
            case 33:
                return ResultMsg.EC_NOT_CONNECTED; //not yet connect server for doing something.
            case 34:
                return ResultMsg.EC_SEND_CMD_EXCEPTION; //send cmd fail exception.
            case 35:
                return ResultMsg.EC_CMD_RESULT_FAIL; //session result fail.

              //errors of SendCmdTask;
            case 51:
                return ResultMsg.ES_VERIFIEDFAIL; //socket open request error;
            case 52:
                return ResultMsg.ES_EXCEPTION; //socket exception;
            case 53:
                return ResultMsg.ES_NORESPONSE; //no response from socket;
            case 54:
                return ResultMsg.ES_FACTORY_NOT_FOUND_EXCEPTION; //factory not found exception in socket;
            case 55:
                return ResultMsg.ES_METHOD_NOT_FOUND_EXCEPTION; //method not found exception in socket;
            case 56:
                return ResultMsg.ES_ILLEGAL_ACCESS_EXCEPTION; //illegal access to be reflection in socket;
            case 57:
                return ResultMsg.ES_INVOCATION_TARGET_EXCEPTION; //invocation target exception in socket;
            case 58:
                return ResultMsg.ES_INSTANTIATION_EXCEPTION; //instantiation exception in socket;
            case 59:
                return ResultMsg.ES_CMD_TIMEOUT; //cmd TimeOut in socket;
            default:
                return ResultMsg.UNKNOW;
        }
    }

    /**
     * The number runs straight into SPLITER, e.g. 1 gives "194:GM". Splitting still recovers "1"
     * because the first field ends at the leftmost match.
     */
    public static String composeResult(int rltNum) {
        StringBuilder sb = new StringBuilder(Integer.toString(rltNum));
        sb.append(SPLITER);

        return sb.toString();
    }

    /**
     * Null input throws NullPointerException, and a leading field that is not an integer throws
     * NumberFormatException. Input of exactly "94:GM" splits to an empty array and yields
     * EC_CMD_RESULT_FAIL.
     */
    public static ResultMsg stringToResultMsg(String result) {
        String[] resultAndCnt = result.split(SPLITER);
        if (resultAndCnt.length > 0) {
            final int rltNum = Integer.parseInt(resultAndCnt[0]);
            if (rltNum == ResultMsg.NOERROR.toInt()) {
                StringBuilder sb = new StringBuilder(resultAndCnt[0]);
                sb.append(SPLITER);
                // Only the first "<code>94:GM" is removed, so the payload may itself contain
                // SPLITER, e.g. "194:GMa94:GMb" gives "a94:GMb".
                final String rlt = result.replaceFirst(sb.toString(), "");
                return ResultMsg.NOERROR.setResult(rlt);
            } else {
                return intToResultMsg(rltNum);
            }
        } else {
            return ResultMsg.EC_CMD_RESULT_FAIL;
       }
    }

    /**
     * Parses like stringToResultMsg, but returns the payload on success and the error constant's
     * toString() otherwise.
     */
    public static String resultRidSPLITER(String result) {
        String[] resultAndCnt = result.split(SPLITER);
        if (resultAndCnt.length > 0) {
            final int rltNum = Integer.parseInt(resultAndCnt[0]);
            if (rltNum == ResultMsg.NOERROR.toInt()) {
                StringBuilder sb = new StringBuilder(resultAndCnt[0]);
                sb.append(SPLITER);
                return result.replaceFirst(sb.toString(), "");
            } else {
                return intToResultMsg(rltNum).toString();
            }
        } else {
            return ResultMsg.EC_CMD_RESULT_FAIL.toString();
       }
    }

    /**
     * e.g. ("f", "c") gives "f94:GMc".
     */
    public static String catSPLITER(String facName, String cmd) {
        StringBuilder sb = new StringBuilder(facName);
        sb.append(SPLITER);
        sb.append(cmd);

        return sb.toString();
    }
}

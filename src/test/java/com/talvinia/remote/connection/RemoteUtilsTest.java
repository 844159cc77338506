/*
 * Pins how RemoteUtils parses a line of the form code, 94:GM, payload. Code 1 gives NOERROR, with
 * the payload stored on that shared constant. Other known codes give their ResultMsg, an unknown
 * code gives UNKNOW, and a line with no code gives EC_CMD_RESULT_FAIL.
 */
package com.talvinia.remote.connection;

import static org.junit.Assert.assertEquals;

import com.talvinia.remote.ResultMsg;

import org.junit.Test;

public class RemoteUtilsTest {
    @Test
    public void successLineGivesItsPayload() {
        assertEquals(ResultMsg.NOERROR, RemoteUtils.stringToResultMsg("194:GM42"));
        // The payload is read back from the enum constant, so it holds whatever the last parse
        // stored there.
        assertEquals("42", ResultMsg.NOERROR.getResult());
        assertEquals("42", RemoteUtils.resultRidSPLITER("194:GM42"));
    }

    @Test
    public void errorCodeGivesItsConstant() {
        assertEquals(ResultMsg.ES_FACTORY_NOT_FOUND_EXCEPTION, RemoteUtils.stringToResultMsg("5494:GM"));
        // For an error code, resultRidSPLITER returns the constant's name in place of a payload.
        assertEquals("ER_LOGIN_EXCEPTION", RemoteUtils.resultRidSPLITER("1294:GM"));
    }

    @Test
    public void payloadKeepsSeparatorsAfterTheFirst() {
        assertEquals("a94:GMb", RemoteUtils.resultRidSPLITER("194:GMa94:GMb"));
        assertEquals("a94:GMb", RemoteUtils.stringToResultMsg("194:GMa94:GMb").getResult());
    }

    @Test
    public void unknownCodeAndBareSeparator() {
        assertEquals(ResultMsg.UNKNOW, RemoteUtils.stringToResultMsg("7794:GMx"));
        assertEquals(ResultMsg.EC_CMD_RESULT_FAIL, RemoteUtils.stringToResultMsg("94:GM"));
    }
}

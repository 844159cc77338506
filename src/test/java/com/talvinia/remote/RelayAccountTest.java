/*
 * Checks that an INTERNET connect made before any login in this JVM ends in onFail with
 * EC_ACCOUNTINFO_FAIL.
 */
package com.talvinia.remote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TalviniaRemote keeps the first context it gets, and with it the account of any login; surefire
 * runs each test class in a JVM of its own, so none has been given here.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayAccountTest {
    @Test
    public void connectOverInternetWithNoAccountEverGivenFails() throws Exception {
        Outcome cb = new Outcome();
        new RemoteManager(RuntimeEnvironment.getApplication()).connect(ConnectionType.INTERNET, cb);
        assertEquals(ResultMsg.EC_ACCOUNTINFO_FAIL, cb.await().fail);
    }
}

package com.talvinia.remote.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvinia.remote.Outcome;
import com.talvinia.remote.ResultMsg;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Box;

@RunWith(RobolectricTestRunner.class)
public class LanManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondConnectKeepsOneIdleTimer() throws Exception {
        try (Box box = new Box("127.0.0.1", "LAN_PASSWORD_PLACEHOLDER", tmp.newFolder("box"))) {
            AtomicInteger timeouts = new AtomicInteger();
            // This callback is the one that receives the timeout failures, while the Outcome given
            // to each connect receives only that connect's result.
            LanManager lan = new LanManager(RuntimeEnvironment.getApplication(), new Outcome() {
                @Override
                public void onFail(ResultMsg result) {
                    timeouts.incrementAndGet();
                }
            });
            for (int i = 0; i < 2; i++) {
                Outcome connected = new Outcome();
                lan.connect(connected);
                assertNull(connected.await().fail);
            }
            // A second timer left running would make the count 2.
            Outcome.idleFor(20);
            assertEquals(1, timeouts.get());
        }
    }
}

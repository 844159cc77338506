package com.talvinia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.talvinia.remote.connection.TalviniaRemote;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Box;

@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private Box box;
    private RemoteManager manager;

    @Before
    public void startBox() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        box = new Box("127.0.0.1", "LAN_PASSWORD_PLACEHOLDER", tmp.newFolder("box"));
        manager = new RemoteManager(ctx);
    }

    @After
    public void stopBox() {
        box.close();
    }

    private Outcome connectLan() throws InterruptedException {
        Outcome cb = new Outcome();
        manager.connect(ConnectionType.LAN, cb);
        return cb.await();
    }

    @Test
    public void connectsOverLanAndByDefault() throws Exception {
        Outcome cb = connectLan();
        assertNull(cb.fail);
        assertTrue(manager.isConnected());
        assertEquals(ConnectionType.LAN, manager.getCurrentConnType());
        Outcome byDefault = new Outcome();
        manager.connect(byDefault);
        assertNull(byDefault.await().fail);
        assertEquals(ConnectionType.LAN, manager.getCurrentConnType());
    }

    @Test
    public void failsWithNoBoxAndCommandsGiveMinusOne() throws Exception {
        box.close();
        Outcome cb = connectLan();
        assertEquals(ResultMsg.EC_CONNECT_EXCEPTION, cb.fail);
        assertEquals(ConnectionType.NOTCONNECT, manager.getCurrentConnType());
        assertEquals(-1, new RemoteGpio(ctx).writeGpio('A', 1, 1));
    }

    @Test
    public void writesThenReadsGpio() throws Exception {
        connectLan();
        RemoteGpio gpio = new RemoteGpio(ctx);
        assertEquals(1, gpio.writeGpio('B', 3, 1));
        assertEquals(1, gpio.readGpio('B', 3));
        assertEquals(0, gpio.readGpio('B', 4));
    }

    @Test
    public void sendsMessageToAppAndRefusesNullPackage() throws Exception {
        connectLan();
        RemoteMessage message = new RemoteMessage(ctx);
        Outcome sent = new Outcome();
        message.sendRemoteMsg("com.example.player", "play 94:GM now", sent);
        assertNull(sent.await().fail);
        assertEquals(Arrays.asList("play 94:GM now"), box.messages("com.example.player"));
        Outcome refused = new Outcome();
        message.sendRemoteMsg(null, "play", refused);
        assertEquals(ResultMsg.EC_SEND_CMD_EXCEPTION, refused.fail);
    }

    @Test
    public void factoryCommandsReturnBoxErrorCodes() throws Exception {
        connectLan();
        TalviniaRemote remote = TalviniaRemote.getInstance(ctx);
        assertEquals("0", remote.sendCmdforResult("GpioFactory", "gpio_r C 2"));
        assertEquals(ResultMsg.ES_METHOD_NOT_FOUND_EXCEPTION, remote.sendCmdforResultMsg("GpioFactory", "gpio_x C 2"));
        Outcome cb = new Outcome();
        remote.sendCmdforResult("NoSuchFactory", "anything", cb);
        assertEquals(ResultMsg.ES_FACTORY_NOT_FOUND_EXCEPTION, cb.await().fail);
    }

    @Test
    public void downloadsFileFromBox() throws Exception {
        Files.write(new File(tmp.getRoot(), "box/movie.txt").toPath(), "frames".getBytes());
        connectLan();
        Outcome cb = new Outcome();
        TalviniaRemote.getInstance(ctx).downloadFromBox("/got.txt", "/movie.txt", cb);
        assertNull(cb.await().fail);
        assertEquals("frames", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "got.txt").toPath())));
    }

    @Test
    public void uploadsFileToBox() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "up.txt").toPath(), "photo".getBytes());
        connectLan();
        Outcome cb = new Outcome();
        TalviniaRemote.getInstance(ctx).uploadToBox("/up.txt", "/in/up.txt", cb);
        assertNull(cb.await().fail);
        File stored = new File(tmp.getRoot(), "box/in/up.txt");
        for (int i = 0; i < 100 && stored.length() < 5; i++) {
            Thread.sleep(20);
        }
        assertEquals("photo", new String(Files.readAllBytes(stored.toPath())));
    }

    /** Moves the clock on and lets the session timers run up to it. */
    private void idleFor(int minutes) {
        ShadowSystemClock.advanceBy(minutes, TimeUnit.MINUTES);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void sessionLapsesAfterNineteenIdleMinutes() throws Exception {
        connectLan();
        idleFor(10);
        assertEquals(0, new RemoteGpio(ctx).readGpio('A', 1));
        idleFor(18);
        assertTrue(manager.isConnected());
        idleFor(2);
        assertFalse(manager.isConnected());
    }
}

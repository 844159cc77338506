package com.talvinia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import com.talvinia.remote.connection.TalviniaRemote;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Box;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private Box box;
    private Relay relay;
    private RemoteManager manager;

    /** The box stands at another loopback address, so the LAN login (sent to 127.0.0.1) finds none. */
    @Before
    public void startStandIns() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        box = new Box("127.0.0.2", "LAN_PASSWORD_PLACEHOLDER", tmp.newFolder("box"));
        // Port 0 lets the system pick a free port, which url() reports. The relay reaches the
        // box's TCP address directly, so only the LAN login misses the box.
        relay = new Relay("127.0.0.1", 0, "ann", "secret", box.commandAddress());
        System.setProperty("talvinia.relay", relay.url());
        manager = new RemoteManager(ctx);
    }

    @After
    public void stopStandIns() {
        relay.close();
        box.close();
    }

    private Outcome login(String password) throws InterruptedException {
        Outcome cb = new Outcome();
        manager.login("ann", password, cb);
        return cb.await();
    }

    @Test
    public void connectsOverInternetWithLastLogin() throws Exception {
        login("secret");
        Outcome cb = new Outcome();
        manager.connect(ConnectionType.INTERNET, cb);
        assertNull(cb.await().fail);
        assertEquals(ConnectionType.INTERNET, manager.getCurrentConnType());
    }

    @Test
    public void logsInAndRefusesWrongPassword() throws Exception {
        // For a wrong password the relay answers with code 12, which surfaces as
        // ER_LOGIN_EXCEPTION and leaves the manager unconnected. A later login with the right
        // password still succeeds.
        assertEquals(ResultMsg.ER_LOGIN_EXCEPTION, login("wrong").fail);
        assertFalse(manager.isConnected());
        assertNull(login("secret").fail);
        assertEquals(ConnectionType.INTERNET, manager.getCurrentConnType());
    }

    @Test
    public void defaultConnectFallsBackToRelay() throws Exception {
        login("secret");
        Outcome cb = new Outcome();
        manager.connect(cb);
        assertNull(cb.await().fail);
        assertEquals(ConnectionType.INTERNET, manager.getCurrentConnType());
    }

    @Test
    public void writesAndReadsGpioOverRelay() throws Exception {
        login("secret");
        RemoteGpio gpio = new RemoteGpio(ctx);
        assertEquals(1, gpio.writeGpio('C', 5, 1));
        assertEquals(1, gpio.readGpio('C', 5));
    }

    @Test
    public void downloadsAndUploadsOverRelay() throws Exception {
        Files.write(new File(tmp.getRoot(), "box/song.txt").toPath(), "notes".getBytes());
        Files.write(new File(Environment.getExternalStorageDirectory(), "pic.txt").toPath(), "pixels".getBytes());
        login("secret");
        TalviniaRemote remote = TalviniaRemote.getInstance(ctx);
        Outcome down = new Outcome();
        remote.downloadFromBox("/song.txt", "/song.txt", down);
        assertNull(down.await().fail);
        assertEquals("notes", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "song.txt").toPath())));
        Outcome up = new Outcome();
        remote.uploadToBox("/pic.txt", "/pic.txt", up);
        assertNull(up.await().fail);
        assertEquals("pixels", new String(Files.readAllBytes(new File(tmp.getRoot(), "box/pic.txt").toPath())));
    }

    @Test
    public void relayFailuresReachTheCaller() throws Exception {
        login("secret");
        // The new relay knows none of the earlier sessions, so the command sent with the old
        // session gets 401, reported as ER_HTTPSTATUS_FAIL.
        relay.close();
        relay = new Relay("127.0.0.1", 0, "ann", "secret", box.commandAddress());
        System.setProperty("talvinia.relay", relay.url());
        assertEquals(ResultMsg.ER_HTTPSTATUS_FAIL,
                TalviniaRemote.getInstance(ctx).sendCmdforResultMsg("GpioFactory", "gpio_r C 5"));
        relay.close();
        // Once the relay is stopped, nothing answers at its URL, so the login fails with
        // EC_CONNECT_EXCEPTION.
        assertEquals(ResultMsg.EC_CONNECT_EXCEPTION, login("secret").fail);
    }
}

/*
 * Runs the LAN path end to end under Robolectric against a Box that serves a temporary folder,
 * driving it through RemoteManager, TalviniaRemote and the feature classes. Each test gets a fresh
 * box and manager, and @After closes the box. Callbacks are collected in Outcome, whose await
 * returns it once an outcome arrives. Tests that need no box close it first, or replace it with
 * their own sockets.
 */
package com.talvinia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.talvinia.remote.connection.TalviniaRemote;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // Connecting without a type must pick LAN when the box is reachable.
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
        // With no connection, feature calls report -1 instead of throwing.
        assertEquals(-1, new RemoteGpio(ctx).writeGpio('A', 1, 1));
    }

    @Test
    public void commandFailsWhenBoxAcceptsButNeverAnswers() throws Exception {
        // Frees the login port so the test can bind it itself.
        box.close();
        try (DatagramSocket login = new DatagramSocket(new InetSocketAddress("127.0.0.1", Box.LOGIN_PORT));
             ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                // Answers every login datagram with the port of a TCP server that accepts
                // connections but never writes, so login succeeds and only commands hang.
                byte[] port = ("VerifiedPort:" + silent.getLocalPort()).getBytes();
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                        login.receive(packet);
                        login.send(new DatagramPacket(port, port.length, packet.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            });
            answer.setDaemon(true);
            answer.start();
            assertNull(connectLan().fail);
            Outcome cmd = new Outcome();
            TalviniaRemote.getInstance(ctx).sendCmdforResult("GpioFactory", "gpio_r A 1", cmd);
            assertEquals(ResultMsg.EC_SEND_CMD_EXCEPTION, cmd.await().fail);
            // Repeats the check on a LanManager built directly, so the failure does not depend on
            // the singleton's state.
            LanManager lan = new LanManager(ctx, null);
            Outcome connected = new Outcome();
            lan.connect(connected);
            assertNull(connected.await().fail);
            Outcome cmdOn001 = new Outcome();
            lan.sendCmdForResult("GpioFactory", "gpio_r A 1", cmdOn001);
            assertEquals(ResultMsg.EC_SEND_CMD_EXCEPTION, cmdOn001.await().fail);
        }
    }

    @Test
    public void writesThenReadsGpio() throws Exception {
        connectLan();
        RemoteGpio gpio = new RemoteGpio(ctx);
        // Writing pin B3 high returns 1. Reading it back gives 1, while untouched B4 reads 0.
        assertEquals(1, gpio.writeGpio('B', 3, 1));
        assertEquals(1, gpio.readGpio('B', 3));
        assertEquals(0, gpio.readGpio('B', 4));
    }

    @Test
    public void sendsMessageToAppAndRefusesNullPackage() throws Exception {
        connectLan();
        RemoteMessage message = new RemoteMessage(ctx);
        Outcome sent = new Outcome();
        // The payload contains the splitter text and must still reach the box unchanged.
        message.sendRemoteMsg("com.example.player", "play 94:GM now", sent);
        assertNull(sent.await().fail);
        assertEquals(Arrays.asList("play 94:GM now"), box.messages("com.example.player"));
        Outcome refused = new Outcome();
        message.sendRemoteMsg(null, "play", refused);
        // Checked without await, so the refusal must be reported before sendRemoteMsg returns.
        assertEquals(ResultMsg.EC_SEND_CMD_EXCEPTION, refused.fail);
    }

    @Test
    public void factoryCommandsReturnBoxErrorCodes() throws Exception {
        connectLan();
        TalviniaRemote remote = TalviniaRemote.getInstance(ctx);
        // Pin C2 was never written, so the synchronous call returns "0". A wrong method and a
        // wrong factory surface the box's own error codes.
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
        // The local path "/got.txt" lands under the external storage root.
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
        // The box may finish writing after the callback. Polls up to 100 times 20 ms, about two
        // seconds, until all 5 bytes of "photo" are there.
        for (int i = 0; i < 100 && stored.length() < 5; i++) {
            Thread.sleep(20);
        }
        assertEquals("photo", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void sessionLapsesAfterNineteenIdleMinutes() throws Exception {
        connectLan();
        Outcome.idleFor(10);
        // The read after 10 idle minutes must still succeed.
        assertEquals(0, new RemoteGpio(ctx).readGpio('A', 1));
        Outcome.idleFor(18);
        // The connection survives 18 idle minutes after that read and is gone after 2 more, so the
        // lapse falls between those two checks.
        assertTrue(manager.isConnected());
        Outcome.idleFor(2);
        assertFalse(manager.isConnected());
    }
}

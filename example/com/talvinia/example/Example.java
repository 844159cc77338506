/*
 * Each asynchronous step gets its own Printed callback and is awaited before the next one starts.
 * This keeps the printed results in order and lets later steps run on the connection that the LAN
 * connect made. The GPIO calls return their results directly and need no wait. At the end the test
 * prints the connection type reported after the internet login and reads the same pin once more.
 */
package com.talvinia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.talvinia.remote.ConnectionType;
import com.talvinia.remote.RemoteGpio;
import com.talvinia.remote.RemoteManager;
import com.talvinia.remote.RemoteMessage;
import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;
import com.talvinia.remote.connection.TalviniaRemote;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: LAN connect, a GPIO pin, a message, a file up and back, then the internet. It runs
 * under Robolectric, the Android host here, against the stand-ins (see README), and is not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Prints how a call ended; the app's main looper runs until it has. */
    private static class Printed implements ResultCallback {
        private final String what;
        /**
         * Marked volatile so that each pass of await rereads the flag instead of a cached value.
         */
        private volatile boolean done;

        Printed(String what) {
            this.what = what;
        }

        public void onPreExecute() {
        }

        public void doInBackground() {
        }

        public void onSuccess(String result) {
            // A null or empty payload prints no parentheses, so a bare success line means the call
            // carried no text back.
            System.out.println(what + ": success" + (result == null || result.isEmpty() ? "" : " (" + result + ")"));
            done = true;
        }

        public void onFail(ResultMsg result) {
            System.out.println(what + ": failed, " + result);
            done = true;
        }

        void await() throws InterruptedException {
            while (!done) {
                // Main-thread callbacks such as AsyncTask.onPostExecute run when the main looper
                // is idled here. The short sleep gives background work time to finish between
                // passes.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RemoteManager manager = new RemoteManager(ctx);
        Printed lan = new Printed("LAN connect");
        manager.connect(ConnectionType.LAN, lan);
        lan.await();

        RemoteGpio gpio = new RemoteGpio(ctx);
        System.out.println("write GPIO A 1 = 1: " + gpio.writeGpio('A', 1, 1));
        System.out.println("read GPIO A 1: " + gpio.readGpio('A', 1));

        Printed message = new Printed("message to com.example.player");
        new RemoteMessage(ctx).sendRemoteMsg("com.example.player", "play", message);
        message.await();

        File sdcard = Environment.getExternalStorageDirectory();
        // The file is written under external storage because LanCmdTask resolves local paths such
        // as /note.txt under that directory.
        Files.write(new File(sdcard, "note.txt").toPath(), "hello box".getBytes());
        TalviniaRemote remote = TalviniaRemote.getInstance(ctx);
        Printed upload = new Printed("upload /note.txt");
        remote.uploadToBox("/note.txt", "/note.txt", upload);
        upload.await();
        Printed download = new Printed("download /note.txt");
        // The download goes to a different local name, so the printed text comes from the box and
        // not from the file written above.
        remote.downloadFromBox("/note-copy.txt", "/note.txt", download);
        download.await();
        System.out.println("downloaded: " + new String(Files.readAllBytes(new File(sdcard, "note-copy.txt").toPath())));

        Printed login = new Printed("internet login");
        manager.login("ann", "secret", login);
        login.await();
        System.out.println("connection: " + manager.getCurrentConnType());
        System.out.println("read GPIO A 1 over the internet: " + gpio.readGpio('A', 1));
    }
}

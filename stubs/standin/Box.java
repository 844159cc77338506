/*
 * Stand-in for the box, a device that is not rebuilt here: it answers what LanManager sends, and
 * what the relay stand-in passes on.
 * UDP on 49528: "LOGIN:<password>" is answered with "VerifiedPort:<tcp port>".
 * TCP: one URL-encoded line per connection, "<factory>94:GM<command>", answered by one line
 * "<code>94:GM<payload>" (1 success, 54 unknown factory, 55 unknown method):
 * GpioFactory "gpio_w G N V" and "gpio_r G N" on pins it keeps, MessageFactory
 * "<package>94:GM<message>" kept per package, FDOWN (the file's bytes, then close) and FUP (READY,
 * then the bytes up to the end, stored) under a folder that stands for /mnt/sata/8_1.
 * Settings: -Dbox.password (required), -Dbox.address (127.0.0.1), -Dbox.folder (target/box-files).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Box implements Closeable {
    public static final int LOGIN_PORT = 49528;
    static final String SPLITER = "94:GM";
    private static final String BOX_DIR = "/mnt/sata/8_1";

    private final String password;
    private final File folder;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Thread logins;
    private final Map<String, Integer> pins = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();

    public Box(String address, String password, File folder) throws IOException {
        InetAddress host = InetAddress.getByName(address);
        this.password = password;
        this.folder = folder;
        folder.mkdirs();
        tcp = new ServerSocket(0, 50, host);
        udp = new DatagramSocket(new InetSocketAddress(host, LOGIN_PORT));
        logins = background(this::serveLogins);
        background(this::serveCommands);
    }

    public InetSocketAddress commandAddress() {
        return new InetSocketAddress(tcp.getInetAddress(), tcp.getLocalPort());
    }

    /** The messages that apps on the box got, for one package. */
    public List<String> messages(String packageName) {
        return messages.computeIfAbsent(packageName, k -> new CopyOnWriteArrayList<>());
    }

    @Override
    public String toString() {
        return "box stand-in: login on UDP " + LOGIN_PORT + ", commands on TCP "
                + tcp.getInetAddress().getHostAddress() + ":" + tcp.getLocalPort() + ", files in " + folder;
    }

    /** Returns once the login port is free again, so that the next box or a test can bind it. */
    @Override
    public void close() {
        udp.close();
        try {
            logins.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    interface Loop {
        void run() throws IOException;
    }

    static Thread background(Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // the socket was closed
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void serveLogins() throws IOException {
        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            udp.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (text.equals("LOGIN:" + password)) {
                byte[] answer = ("VerifiedPort:" + tcp.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        }
    }

    private void serveCommands() throws IOException {
        while (true) {
            Socket socket = tcp.accept();
            background(() -> serve(socket));
        }
    }

    /** Reads one line byte by byte, so that what follows it stays in the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private void serve(Socket socket) throws IOException {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = URLDecoder.decode(readLine(in), StandardCharsets.UTF_8.name());
            int cut = line.indexOf(SPLITER);
            String factory = cut < 0 ? line : line.substring(0, cut);
            String command = cut < 0 ? "" : line.substring(cut + SPLITER.length());
            switch (factory) {
                case "GpioFactory":
                    answer(out, gpio(command.split(" ")));
                    break;
                case "MessageFactory":
                    int end = command.indexOf(SPLITER);
                    if (end < 0) {
                        answer(out, "55" + SPLITER);
                    } else {
                        messages(command.substring(0, end)).add(command.substring(end + SPLITER.length()));
                        answer(out, "1" + SPLITER);
                    }
                    break;
                case "FDOWN":
                    File file = file(command);
                    if (file.isFile()) {
                        Files.copy(file.toPath(), out);
                    }
                    break;
                case "FUP":
                    File target = file(command);
                    answer(out, "READY");
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    break;
                default:
                    answer(out, "54" + SPLITER);
            }
        }
    }

    private String gpio(String[] args) {
        if (args[0].equals("gpio_w") && args.length == 4) {
            int value = Integer.parseInt(args[3]);
            pins.put(args[1] + args[2], value);
            return "1" + SPLITER + value;
        }
        if (args[0].equals("gpio_r") && args.length == 3) {
            return "1" + SPLITER + pins.getOrDefault(args[1] + args[2], 0);
        }
        return "55" + SPLITER;
    }

    private File file(String boxPath) throws IOException {
        if (!boxPath.startsWith(BOX_DIR + "/")) {
            throw new IOException("not under " + BOX_DIR + ": " + boxPath);
        }
        return new File(folder, boxPath.substring(BOX_DIR.length()));
    }

    private static void answer(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static Box fromSettings() throws IOException {
        String password = System.getProperty("box.password");
        if (password == null) {
            throw new IllegalArgumentException("set -Dbox.password to the password that LanManager sends");
        }
        return new Box(System.getProperty("box.address", "127.0.0.1"), password,
                new File(System.getProperty("box.folder", "target/box-files")));
    }

    public static void main(String[] args) throws Exception {
        Box box = fromSettings();
        System.out.println(box);
        Thread.currentThread().join();
    }
}

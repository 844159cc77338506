/*
 * Stand-in for the relay server, a server that commands the box and is not rebuilt here: it
 * answers what RelayManager sends. It knows one account; POST /login (form username, password)
 * answers "194:GM<session>" or, for any other account, "1294:GM". With that session in the
 * "Session" header, GET /cmd?line=<line> passes the URL-encoded command line on to the box and
 * answers with the box's line (13, device offline, when the box can't be reached),
 * GET /file?line=<FDOWN line> answers with the file's bytes, and POST /file?line=<FUP line> sends
 * the body to the box. Another session gets 401.
 * Settings: -Drelay.username and -Drelay.password (required), -Drelay.address (127.0.0.1),
 * -Drelay.port (8080); main starts the box stand-in too, from its own settings, and the relay in
 * front of it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Relay implements AutoCloseable {
    private static final String SPLITER = Box.SPLITER;

    private final HttpServer server;
    private final String username;
    private final String password;
    private final InetSocketAddress box;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public Relay(String address, int port, String username, String password, InetSocketAddress box)
            throws IOException {
        this.username = username;
        this.password = password;
        this.box = box;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/login", this::login);
        server.createContext("/cmd", ex -> forward(ex, false));
        server.createContext("/file", ex -> forward(ex, true));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address that RelayManager's setting is to name. */
    public String url() {
        InetSocketAddress at = server.getAddress();
        return "http://" + at.getHostString() + ":" + at.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()));
            }
        }
        if (username.equals(form.get("username")) && password.equals(form.get("password"))) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            answer(ex, 200, "1" + SPLITER + session);
        } else {
            answer(ex, 200, "12" + SPLITER);
        }
    }

    private void forward(HttpExchange ex, boolean file) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (!sessions.contains(String.valueOf(ex.getRequestHeaders().getFirst("Session")))
                || query == null || !query.startsWith("line=")) {
            answer(ex, 401, "");
            return;
        }
        try (Socket socket = new Socket()) {
            try {
                socket.connect(box, 2000);
            } catch (IOException offline) {
                answer(ex, 200, "13" + SPLITER);
                return;
            }
            OutputStream toBox = socket.getOutputStream();
            InputStream fromBox = socket.getInputStream();
            toBox.write((query.substring("line=".length()) + "\n").getBytes(StandardCharsets.UTF_8));
            toBox.flush();
            if (!file) {
                answer(ex, 200, Box.readLine(fromBox));
            } else if (ex.getRequestMethod().equals("GET")) {
                ex.sendResponseHeaders(200, 0);
                try (OutputStream body = ex.getResponseBody()) {
                    fromBox.transferTo(body);
                }
            } else if (Box.readLine(fromBox).equals("READY")) {
                ex.getRequestBody().transferTo(toBox);
                socket.shutdownOutput();
                fromBox.read();
                answer(ex, 200, "1" + SPLITER);
            } else {
                answer(ex, 200, "53" + SPLITER);
            }
        }
    }

    private static void answer(HttpExchange ex, int status, String line) throws IOException {
        byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        Box box = Box.fromSettings();
        String username = System.getProperty("relay.username");
        String password = System.getProperty("relay.password");
        if (username == null || password == null) {
            throw new IllegalArgumentException("set -Drelay.username and -Drelay.password to the one account");
        }
        Relay relay = new Relay(System.getProperty("relay.address", "127.0.0.1"),
                Integer.parseInt(System.getProperty("relay.port", "8080")), username, password,
                box.commandAddress());
        System.out.println(box);
        System.out.println("relay stand-in: " + relay.url() + ", account " + username);
        Thread.currentThread().join();
    }
}

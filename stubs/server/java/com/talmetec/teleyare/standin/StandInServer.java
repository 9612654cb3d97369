/*
 * STAND-IN for the Teleyare backend, which can't be had here: the company's web API (common API v1,
 * mobile API v0/v1/v2, api/call, api/users), its SMS/voice verification sender (codes are printed to
 * this server's log instead), its telephone exchange (startCall records the call request and rings
 * nothing), its payment gateway (mobileBuyCharge and charge cards answer unpaid), the GCM push send
 * service (gcm/send accepts and records messages) and its file host (attachments, images, <abbr>.lng
 * language files, the apk of the version check).
 *
 * Data: stubs/server/data.json, loaded fresh at every start and kept in memory; every request reads
 * or changes it (Backend). Files: stubs/server/files/, served under BASE_URL + "files/".
 * Run: see README.md, "Stand-in server". Tests: StandInServer.start(0), then stop().
 */
package com.talmetec.teleyare.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StandInServer {

    public static final int DEFAULT_PORT = 18080;

    /** The API bases that G defines, relative to BASE_URL, and their short names. */
    private static final String[][] BASES = {
            {"common/api/v1/", "CO"}, {"mobile/api/v0/", "M0"}, {"mobile/api/v1/", "M1"}, {"mobile/api/v2/", "M2"}};

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Backend backend;
    private final File dir;

    private StandInServer(HttpServer http, File dir) throws Exception {
        this.http = http;
        this.dir = dir;
        this.backend = new Backend(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Starts a server on 127.0.0.1 with a fresh copy of the data; port 0 takes any free port
     * (getPort tells which).
     */
    public static StandInServer start(int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final StandInServer server = new StandInServer(http, new File(System.getProperty("standin.dir", "stubs/server")));
        http.createContext("/", exchange -> server.serve(exchange));
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** BASE_URL of this server, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The verification code last sent to this phone (what an SMS would carry), or null. */
    public String verificationCode(String phone) {
        return backend.verificationCode(phone);
    }

    /** Copies of what was recorded under this name in data.json (e.g. "callRequests", "pushMessages"). */
    public List<JSONObject> recorded(String kind) {
        return backend.recorded(kind);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("[stand-in] Teleyare stand-in server at " + server.getBaseUrl() + " (Ctrl-C stops it)");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(read(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "server error: " + e);
        }
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) throws Exception {
        String path = r.path;
        for (String[] base : BASES) {
            if (path.startsWith(base[0]) && path.length() > base[0].length()) {
                List<String> segments = new ArrayList<>(Arrays.asList(path.substring(base[0].length()).split("/", -1)));
                r.name = segments.remove(0);
                r.args = segments;
                return backend.api(base[1], r);
            }
        }
        if (path.equals("api/call")) {
            return backend.legacyCall(r);
        } else if (path.equals("api/users")) {
            return backend.users();
        } else if (path.equals("mobileBuyCharge")) {
            return backend.paymentPage(r);
        } else if (path.equals("gcm/send") && r.method.equals("POST")) {
            return backend.push(new String(r.body, StandardCharsets.UTF_8));
        } else if (path.startsWith("files/")) {
            return file(path.substring("files/".length()));
        }
        return Reply.text(404, "not found");
    }

    /** Static files: stubs/server/files, uploads kept in memory, and the built-in languages' files. */
    private Reply file(String name) throws IOException {
        byte[] uploaded = backend.upload(name);
        if (uploaded != null) {
            return new Reply(200, contentType(name), uploaded);
        }
        File f = new File(dir, "files/" + name);
        if (!name.contains("..") && f.isFile()) {
            return new Reply(200, contentType(name), Files.readAllBytes(f.toPath()));
        }
        // lng/fa.lng, iraz, irkr: the app's own built-in language files (res/raw/<abbr>.*)
        if (name.startsWith("lng/") && name.endsWith(".lng") && !name.contains("..")) {
            String abbr = name.substring(4, name.length() - 4);
            File[] raw = new File("src/main/res/raw").listFiles((d, n) -> n.equals(abbr) || n.startsWith(abbr + "."));
            if (raw != null && raw.length > 0) {
                return new Reply(200, contentType(name), Files.readAllBytes(raw[0].toPath()));
            }
        }
        return Reply.text(404, "not found");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".lng")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req r = new Req();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath().substring(1);
        r.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        r.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String host = exchange.getRequestHeaders().getFirst("Host");
        r.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            r.body = out.toByteArray();
        }
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        if (!r.contentType.startsWith("multipart/") && !r.contentType.startsWith("application/json")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    /** Adds the pairs of a query string or url-encoded form; the first value of a name wins. */
    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    /** One request: path relative to BASE_URL; for API calls the endpoint name and the path segments after it. */
    static class Req {
        String method, path, name, contentType, authorization, baseUrl;
        List<String> args = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body;

        String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }
}

// Stand-in for the game's servers, which can't be had here: one loopback HTTP server that does their
// work from its input. Passport: uc_getopenid.ashx turns the posted gid and token into an account
// id, uc_createsign.ashx signs the posted text (MD5). Stats: addlog.ashx keeps and prints each post.
// Upload: a multipart post with the field "file" is saved and answered with the URL where it now
// lies, under /files/.
package com.cydatro.stubs;

import com.cydatro.adapter.Md5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    /** Each request as "path body" (an upload as "path file name"), in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path files;

    public GameServer() throws IOException {
        files = Files.createTempDirectory("game-server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(text);
        byte[] answer;
        if (path.startsWith("/files/") && Files.exists(files.resolve(name))) {
            answer = Files.readAllBytes(files.resolve(name));
            text = "sent " + answer.length + " bytes";
        } else if (name.equals("uc_getopenid.ashx")) {
            answer = (form.containsKey("gid") && form.containsKey("token")
                    ? "uc" + Md5Util.md5(form.get("gid") + ":" + form.get("token")).substring(0, 12) : "1").getBytes();
        } else if (name.equals("uc_createsign.ashx")) {
            answer = (form.containsKey("text") ? Md5Util.md5(form.get("text")) : "1").getBytes();
        } else if (name.equals("addlog.ashx")) {
            answer = "1".getBytes();
        } else {
            String saved = exchange.getRequestMethod().equals("POST") ? multipartFile(exchange, body) : null;
            if (saved == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            text = "file " + saved;
            answer = (url() + "/files/" + saved).getBytes();
        }
        received.add(path + " " + text);
        System.out.println("server <- " + path + " " + text);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** A form body as the code posts it, name=value joined by '&', values as sent. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return form;
    }

    /** Saves the part named "file" of a multipart body and gives its saved name, or null. */
    private String multipartFile(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"file\"")) continue;
            String headers = part.substring(0, headersEnd);
            int fileName = headers.indexOf("filename=\"");
            String saved = System.nanoTime() + "-" + (fileName < 0 ? "upload"
                    : headers.substring(fileName + 10, headers.indexOf('"', fileName + 10)).replaceAll("[^\\w.-]", "_"));
            String content = part.substring(headersEnd + 4, part.length() - 2);
            Files.write(files.resolve(saved), content.getBytes(StandardCharsets.ISO_8859_1));
            return saved;
        }
        return null;
    }
}

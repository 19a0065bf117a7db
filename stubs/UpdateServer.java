/*
 * Stand-in for the game's update server, which can't be had here: a small JDK HTTP server on
 * 127.0.0.1 that serves the files under FOLDER, and at GET /manifest.json the manifest that
 * MainActivity reads, built from FOLDER at each request. Each request is logged on stdout.
 *
 *   java stubs/UpdateServer.java FOLDER PORT [VERSION]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        String version = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root, port, version);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Update server: http://127.0.0.1:" + port + "/manifest.json serves " + root);
    }

    static void handle(HttpExchange exchange, Path root, int port, String version) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (path.equals("/manifest.json")) {
            System.out.println("GET " + path + " -> 200");
            byte[] body = manifest(root, port, version).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            System.out.println("GET " + path + " -> 404");
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long size = Files.size(file);
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        int code = from > 0 && from < size ? 206 : 200;
        if (code == 206) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        else from = 0;
        System.out.println("GET " + path + (range != null ? " " + range : "") + " -> " + code);
        exchange.sendResponseHeaders(code, size - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    static String manifest(Path root, int port, String version) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder json = new StringBuilder("{");
        if (version != null) json.append("\"version\":").append(quote(version)).append(',');
        json.append("\"files\":[");
        for (Path file : files) {
            String rel = root.relativize(file).toString().replace('\\', '/');
            String url = new URI("http", null, "127.0.0.1", port, "/" + rel, null, null).toASCIIString();
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"path\":").append(quote(rel))
                    .append(",\"url\":").append(quote(url))
                    .append(",\"size\":").append(Files.size(file))
                    .append(",\"sha256\":").append(quote(sha256(file)))
                    .append(",\"extract_zip\":").append(rel.toLowerCase().endsWith(".zip"))
                    .append('}');
        }
        return json.append("]}").toString();
    }

    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}

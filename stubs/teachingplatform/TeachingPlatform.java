// Stand-in for the teaching platform's upload URL (the QR code "uploadurl::host:port/path?uuid=..."): takes the
// multipart POST (uuid, filesize, file), keeps the file in a folder and answers JSON. Plain Java, on loopback.
package teachingplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeachingPlatform {
    private final File folder;
    private final HttpServer server;
    private final List<File> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> uuids = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 takes any free port. */
    public TeachingPlatform(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<File> received() {
        return new ArrayList<>(received);
    }

    public List<String> uuids() {
        return new ArrayList<>(uuids);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileBytes = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, start);
            int split = text.indexOf("\r\n\r\n", start);
            if (next < 0 || split < 0 || split > next) break;
            String headers = text.substring(start, split);
            String name = param(headers, "name");
            String file = param(headers, "filename");
            if (file != null) {
                fileName = new File(file).getName();
                fileBytes = new byte[next - split - 4];
                System.arraycopy(body, split + 4, fileBytes, 0, fileBytes.length);
            } else if (name != null) {
                fields.put(name, new String(body, split + 4, next - split - 4, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
        String uuid = fields.get("uuid");
        File kept = new File(folder, uuid.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + fileName);
        try (OutputStream out = new FileOutputStream(kept)) {
            out.write(fileBytes);
        }
        uuids.add(uuid);
        received.add(kept);
        log("kept " + kept + " (" + fileBytes.length + " bytes) for uuid " + uuid);
        answer(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"uuid\":\"" + uuid + "\",\"size\":" + fileBytes.length + "}");
    }

    private static String param(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println("[platform] " + line);
    }

    /** Runs on its own: args port folder. Its QR code is "uploadurl::127.0.0.1:port/upload?uuid=...". */
    public static void main(String[] args) throws IOException {
        TeachingPlatform platform = new TeachingPlatform(Integer.parseInt(args[0]), new File(args[1]));
        platform.start();
        log("listening on 127.0.0.1:" + platform.port());
    }
}

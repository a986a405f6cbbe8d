// Stand-in for the app's API server: HTTP side (POST /api multipart form -> AES reply, GET /h5/*, GET /download/app.apk).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Start with {@link #start(int)} (0 = a free port) or {@code java stubserver.ApiServer [port]}. Binds 127.0.0.1 only.
 * Every POST /api reply is {"success":..,"error":..,"data":..} as JSON, AES/ECB/PKCS5Padding with the key
 * "YOUR_AES_KEY_16B", Base64 encoded. All data lives in memory, per instance.
 */
public final class ApiServer {
    static final String AES_KEY = "YOUR_AES_KEY_16B";

    private final HttpServer http;
    private final ApiBackend backend = new ApiBackend();
    private final byte[] apk = new byte[96 * 1024]; // the "app.apk" served for Upgrade

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private ApiServer(HttpServer http) {
        this.http = http;
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);
    }

    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiServer server = new ApiServer(http);
            http.createContext("/", server::handle); // requests are handled one at a time on the server's thread
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Last SMS code "sent" to this mobile (register, forgot password or carrier check); null if none. */
    public String lastCode(String mobile) { return backend.lastCode(mobile); }

    /** Last picture code behind a student-site task_id, or behind a mobile for the carrier check; null if none. */
    public String lastPicCode(String taskIdOrMobile) { return backend.lastPicCode(taskIdOrMobile); }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String url = "http://127.0.0.1:" + server.port();
        System.out.println("Stub API server: " + url + "  (app setting: -Dqianmi.site=" + url + ")");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String verb = ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (path.equals("/api") && verb.equals("POST")) {
                Map<String, String> fields = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = ex.getRequestBody().readAllBytes();
                if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, boundary(type), fields, files);
                Map<String, Object> reply = backend.call(fields, files, base);
                System.out.println("[stubserver] " + fields.get("method") + " user=" + fields.get("userId") + " files="
                        + files.keySet() + " -> " + (Boolean.TRUE.equals(reply.get("success")) ? "ok" : "fail " + reply.get("error")));
                send(ex, 200, "text/plain; charset=utf-8", encrypt(json(reply)).getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("/h5/") && verb.equals("GET")) {
                String page = escapeHtml(path.substring(4).replaceFirst("\\.html$", ""));
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page
                        + "</title></head><body><h1>" + page + "</h1><p>stub page " + page + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download/app.apk") && verb.equals("GET")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.matches("/img/banner\\d\\.png") && verb.equals("GET")) {
                send(ex, 200, "image/png", png(path.substring(11, 12), 3, 0x4883c7));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "404 not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length); // sets Content-Length
            ex.getResponseBody().write(body);
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to fields (UTF-8). */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        if (boundary.isEmpty()) return;
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        int pos = indexOf(body, first, 0);
        if (pos < 0) return;
        int start = pos + first.length;
        while (start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) { // "--" closes the body
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, blank, start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher n = name.matcher(head);
            if (n.find()) {
                if (fileName.matcher(head).find()) files.put(n.group(1), content);
                else fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next + delim.length;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- JSON (writing only) ----

    /** A JSON object with the given key/value pairs, in order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Writes Map (object), Collection (array), String, Number, Boolean or null as JSON text. */
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> map) {
            StringJoiner members = new StringJoiner(",", "{", "}");
            map.forEach((key, value) -> members.add(json(String.valueOf(key)) + ":" + json(value)));
            return members.toString();
        }
        if (v instanceof Collection<?> items) {
            StringJoiner elements = new StringJoiner(",", "[", "]");
            for (Object item : items) elements.add(json(item));
            return elements.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // ---- pictures (java.awt, headless; digits drawn from a 3x5 bitmap font, so no fonts are needed) ----

    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** Base64 (standard, no prefix) PNG showing the digits of code. */
    static String pngBase64(String code) { return Base64.getEncoder().encodeToString(png(code, 6, 0x333333)); }

    static byte[] png(String digits, int scale, int rgb) {
        int w = 8 + digits.length() * 4 * scale, h = 8 + 5 * scale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf0f0f0));
        g.fillRect(0, 0, w, h);
        Random noise = new Random();
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(noise.nextInt(0xffffff)));
            g.drawLine(noise.nextInt(w), noise.nextInt(h), noise.nextInt(w), noise.nextInt(h));
        }
        g.setColor(new Color(rgb));
        for (int d = 0; d < digits.length(); d++) {
            String glyph = DIGITS[Character.digit(digits.charAt(d), 10)];
            for (int i = 0; i < 15; i++) if (glyph.charAt(i) == '1') g.fillRect(4 + (d * 4 + i % 3) * scale, 4 + (i / 3) * scale, scale, scale);
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

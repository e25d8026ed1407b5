// Stand-in for the IxbeNia backend (IxbeNia.SERVER_URL), which can't be had: a small HTTP server on
// the JDK's com.sun.net.httpserver. It reads requests the way the app sends them (query, form,
// multipart and JSON bodies, Basic auth), hands the API calls to Store, and serves the plain
// content the app's strings point at: /pages/display/... (terms, privacy), RSS 2.0 feeds at
// /feeds/NAME.rss and placeholder map tiles at /tiles/Z/X/Y.png.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    private static final String TAG = "BackendServer";
    public static final int DEFAULT_PORT = 8642;

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern TILE = Pattern.compile("/tiles/\\d+/\\d+/\\d+\\.png");
    private static final Map<String, String> PAGE_TITLES = new HashMap<>();

    static {
        PAGE_TITLES.put("nutzungsbedingungen", "Nutzungsbedingungen");
        PAGE_TITLES.put("datenschutz", "Datenschutzerklärung");
        PAGE_TITLES.put("terms", "Terms of use");
        PAGE_TITLES.put("privacy", "Privacy policy");
        PAGE_TITLES.put("gebruikersvoorwaarden", "Gebruikersvoorwaarden");
    }

    private static byte[] sTile;
    private static boolean sVerbose;

    /** A file part of a multipart body. */
    static final class Upload {
        String fileName;
        String type;
        byte[] data;
    }

    /** One request as Store sees it. */
    static final class Req {
        String method;
        /** Path segments without ".json"; CakePHP named segments ("page:2") go to named. */
        final List<String> parts = new ArrayList<>();
        final Map<String, String> named = new HashMap<>();
        /** Query, form, multipart and top-level JSON body values. */
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        Object json;
        String authEmail;
        String authPassword;
        String remote;
        /** "http://host:port" as the client addressed us, for URLs in answers. */
        String base;

        String p(String key) {
            return params.get(key);
        }

        String part(int i) {
            return i < parts.size() ? parts.get(i) : "";
        }
    }

    /** One answer. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Res(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Store mStore = new Store();

    private BackendServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
    }

    /** Starts the server on port (0 = a free one). */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.mServer.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    /** The addresses invited by e-mail so far. */
    public List<String> invitations() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.mInvitations);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) {
        sVerbose = true;
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println(TAG + ": IxbeNia backend stand-in at " + server.url());
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        String path = ex.getRequestURI().getPath();
        try {
            Req req = read(ex);
            if (path.startsWith("/pages/display/")) {
                res = page(path.substring("/pages/display/".length()));
            } else if (path.startsWith("/feeds/") && path.endsWith(".rss")) {
                res = feed(req.base, path.substring(7, path.length() - 4));
            } else if (TILE.matcher(path).matches()) {
                res = new Res(200, "image/png", tile());
            } else {
                res = mStore.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Store.error(500, 500, String.valueOf(e));
        }
        if (sVerbose) {
            System.out.println(TAG + ": " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status);
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());

        String path = ex.getRequestURI().getPath();
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - 5);
        }
        for (String s : path.split("/")) {
            int colon = s.indexOf(':');
            if (colon > 0) {
                r.named.put(s.substring(0, colon), s.substring(colon + 1));
            } else if (!s.isEmpty()) {
                r.parts.add(s);
            }
        }
        parseForm(ex.getRequestURI().getRawQuery(), r.params);

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    r.authEmail = pair.substring(0, colon);
                    r.authPassword = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException ignore) {
                // not Base64: no credentials
            }
        }

        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type != null ? type.toLowerCase(Locale.ROOT) : "";
        if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) {
                parseMultipart(body, m.group(1), r);
            }
        } else if (type.contains("json") && body.length > 0) {
            r.json = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (r.json instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) r.json).entrySet()) {
                    Object v = e.getValue();
                    if (v != null && !(v instanceof Map) && !(v instanceof List)) {
                        r.params.put(String.valueOf(e.getKey()), String.valueOf(v));
                    }
                }
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int dataStart = indexOf(body, headEnd, start);
            if (next < 0 || dataStart < 0 || dataStart > next) {
                break;
            }
            String head = new String(body, start, dataStart - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, dataStart + 4, Math.max(dataStart + 4, next - 2));
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (name != null && fileName != null) {
                Upload up = new Upload();
                up.fileName = fileName;
                Matcher m = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
                up.type = m.find() ? m.group(1) : "application/octet-stream";
                up.data = data;
                r.files.put(name, up);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** /pages/display/[lang/]name: a plain HTML page. */
    private static Res page(String rest) {
        String name = rest.substring(rest.lastIndexOf('/') + 1);
        if (!NAME.matcher(name).matches()) {
            return new Res(404, "text/plain; charset=utf-8", "not found");
        }
        String title = PAGE_TITLES.getOrDefault(name, name);
        return new Res(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>IxbeNia – " + title
                + ". Diese Seite liefert der lokale Ersatz des IxbeNia-Servers.</p></body></html>");
    }

    /** /feeds/NAME.rss: an RSS 2.0 feed with a few dated items, each with a picture (a placeholder tile). */
    private static Res feed(String base, String name) {
        if (!NAME.matcher(name).matches()) {
            return new Res(404, "text/plain; charset=utf-8", "not found");
        }
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
                + "<title>" + name + "</title><link>" + base + "/feeds/" + name + ".rss</link>"
                + "<description>Feed " + name + "</description>");
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            sb.append("<item><title>").append(name).append(": Meldung ").append(i).append("</title>")
                    .append("<link>").append(base).append("/pages/display/").append(name).append("-").append(i).append("</link>")
                    .append("<description>Meldung ").append(i).append(" aus dem Feed ").append(name).append(".</description>")
                    .append("<content:encoded><![CDATA[<img src=\"").append(base).append("/tiles/").append(i).append("/0/0.png\" />")
                    .append("<p>Meldung ").append(i).append(" aus dem Feed ").append(name)
                    .append(".</p>]]></content:encoded>")
                    .append("<author>").append(name).append("</author>")
                    .append("<pubDate>").append(df.format(new Date(now - i * 86400000L))).append("</pubDate></item>");
        }
        sb.append("</channel></rss>");
        return new Res(200, "application/rss+xml; charset=utf-8", sb.toString());
    }

    /** A 256x256 light map tile with a border line, encoded as PNG by hand. */
    static synchronized byte[] tile() throws IOException {
        if (sTile == null) {
            int size = 256;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    boolean border = x == 0 || y == 0;
                    raw.write(border ? 0xC8 : 0xEE);
                    raw.write(border ? 0xC8 : 0xEB);
                    raw.write(border ? 0xC0 : 0xE2);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
                raw.writeTo(out);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            sTile = png.toByteArray();
        }
        return sTile;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

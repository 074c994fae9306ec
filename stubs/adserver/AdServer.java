/*
 * Stand-in for the Elmelia ad server, which can't be had here. It serves on 127.0.0.1 what the
 * client asks for at the paths VDOCommons.getURL builds: the playlist, the ad fetch and the
 * tracker. Start it with `java stubs/adserver/AdServer.java PORT APPKEY...` and point the client
 * at the address it prints with the system property elmelia.server; tests and the example start
 * it in-process.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {

    /** What the client adds to the signed part of a URL before it takes the MD5. */
    private static final String SIGN_SUFFIX = "test string to check logging";

    private final HttpServer server;
    private final Set<String> appKeys;
    private final List<Map<String, String>> trackerHits = new CopyOnWriteArrayList<>();

    public AdServer(int port, String... appKeys) throws IOException {
        this.appKeys = new HashSet<>(Arrays.asList(appKeys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adserver/appResolver.php", this::playlist);
        server.createContext("/adserver/html5/adFetch/", this::adFetch);
        server.createContext("/adserver/tracker.php", this::tracker);
        server.createContext("/landing", exchange -> reply(exchange, 200, "text/html",
                "<html><body><h1>Landing page</h1></body></html>"));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/adserver/AdServer.java PORT APPKEY...");
            System.exit(2);
        }
        AdServer adServer = new AdServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        adServer.start();
        System.out.println("Ad server listening on " + adServer.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the client as elmelia.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The query of each signed tracker hit that arrived, in order: ak, di, at, me, ts. */
    public List<Map<String, String>> trackerHits() {
        return trackerHits;
    }

    private void playlist(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            reply(exchange, 403, "text/plain", "bad signature");
            return;
        }
        String tracker = url() + "/adserver/tracker.php?ak=[vdo_ak]&amp;di=[vdo_di]&amp;at=[vdo_at]"
                + "&amp;me=[vdo_measure]&amp;ts=[vdo_ts]&amp;t=[vdo_sign]";
        reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plist version=\"1.0\"><dict>\n"
                + "<key>basetracker</key><string>" + tracker + "</string>\n"
                + "<key>chsettings</key><dict>\n"
                + "<key>skipas</key><integer>1</integer>\n"
                + "<key>vdoTitle</key><string>Advertisement</string>\n"
                + "<key>vdoAdTO</key><string>5</string>\n"
                + "<key>alpha</key><string>0.65</string>\n"
                + "</dict>\n"
                + "</dict></plist>\n");
    }

    private void adFetch(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String format = query.get("adFormat");
        String formatType = "vdobanner".equals(format) ? "banner"
                : "inappvideo".equals(format) ? "interstitial" : null;
        if (!appKeys.contains(query.get("ak")) || formatType == null) {
            reply(exchange, 204, "text/html", "");
            return;
        }
        String size = "";
        if ("banner".equals(formatType)) {
            String[] wh = query.getOrDefault("bannerSize", "320X48").split("[xX]");
            size = " style=\"width:" + wh[0] + "px;height:" + wh[1] + "px\"";
        }
        reply(exchange, 200, "text/html", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>\n"
                + "<meta name=\"FormatType\" content=\"" + formatType + "\"/>\n"
                + "<meta name=\"vdoTitle\" content=\"Sponsored\"/>\n"
                + "<meta name=\"skipas\" content=\"1\"/>\n"
                + "<title>Ad</title></head>\n"
                + "<body><div" + size + "><a href=\"" + url() + "/landing?ak=" + query.get("ak")
                + "\">Visit the advertiser</a></div></body></html>\n");
    }

    private void tracker(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            reply(exchange, 403, "text/plain", "bad signature");
            return;
        }
        Map<String, String> hit = query(exchange);
        trackerHits.add(hit);
        System.out.println("tracker hit: ak=" + hit.get("ak") + " di=" + hit.get("di")
                + " at=" + hit.get("at") + " me=" + hit.get("me"));
        reply(exchange, 200, "text/plain", "1");
    }

    /** The t= parameter must be the MD5 of the query before "&t=" plus the client's suffix. */
    private static boolean signed(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        int end = raw == null ? -1 : raw.indexOf("&t=");
        if (end <= 0) {
            return false;
        }
        return md5(raw.substring(0, end) + SIGN_SUFFIX).equals(raw.substring(end + 3));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) {
                out.write(bytes);
            }
        }
    }
}

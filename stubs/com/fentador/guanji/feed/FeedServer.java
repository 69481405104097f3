/*
 * Stand-in for the quote-feed server, which is not part of this repository: the widget fetches
 * GET <base>/widget/feed?days=7&tz=<zone> from it (GanzhiWidget.maybeFetchFeedAsync). It listens on
 * a free loopback port and builds every answer from a quote file, one quote a line with id, wuxing,
 * zh, tw and en separated by tabs (# starts a comment; quotes.tsv beside this file): all quotes
 * make the pool, and each of the requested days from today in the requested zone gets one quote in
 * turn. A quote file that cannot be read or holds no quote gives {"ok":false}, which is not a valid
 * feed; after stop() nothing answers. The tests start it and give start()'s base to
 * GjWidget.setFeed; main starts it alone and prints that base.
 */
package com.fentador.guanji.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class FeedServer {
    /** The quote file shipped beside this class, relative to the project directory. */
    public static final String QUOTES = "stubs/com/fentador/guanji/feed/quotes.tsv";
    /** Seconds the widget should keep an answer before it asks again. */
    static final long TTL = 21_600L;

    private final Path quotes;
    private HttpServer server;

    public FeedServer(Path quotes) {
        this.quotes = quotes;
    }

    /** Serves QUOTES, or the quote file named first, until the process ends; prints the base. */
    public static void main(String[] args) throws IOException {
        System.out.println(new FeedServer(Paths.get(args.length > 0 ? args[0] : QUOTES)).start());
    }

    /** Starts listening on a free loopback port and returns the feed base, http://<loopback>:<port>. */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/widget/feed", this::answer);
        server.start();
        String host = loopback.getHostAddress();
        return "http://" + (loopback instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String body;
        try {
            body = feed(Integer.parseInt(q.getOrDefault("days", "7")), q.getOrDefault("tz", "UTC"));
        } catch (IOException e) {
            body = "{\"ok\":false,\"error\":" + str(e.toString()) + "}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The feed for n days from today in zone tz: day d gets quote (d's epoch day mod the number of
     * quotes); ver is the quote file's modification time and ts the answer's, both in seconds.
     */
    private String feed(int n, String tz) throws IOException {
        List<String> quoteJson = new ArrayList<>();
        for (String line : Files.readAllLines(quotes, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = Arrays.copyOf(line.split("\t", -1), 5);
            quoteJson.add("\"id\":" + str(f[0]) + ",\"wx\":" + str(f[1]) + ",\"zh\":" + str(f[2])
                    + ",\"tw\":" + str(f[3]) + ",\"en\":" + str(f[4]));
        }
        if (quoteJson.isEmpty()) throw new IOException("no quotes in " + quotes);
        long now = System.currentTimeMillis();
        LocalDate today = Instant.ofEpochMilli(now).atZone(TimeZone.getTimeZone(tz).toZoneId()).toLocalDate();
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < n; i++) {
            LocalDate d = today.plusDays(i);
            days.append(i > 0 ? "," : "").append("{\"d\":").append(str(d.toString())).append(',')
                    .append(quoteJson.get((int) Math.floorMod(d.toEpochDay(), (long) quoteJson.size()))).append('}');
        }
        return "{\"ok\":true,\"ver\":" + Files.getLastModifiedTime(quotes).to(TimeUnit.SECONDS)
                + ",\"ts\":" + now / 1000L + ",\"ttl\":" + TTL + ",\"days\":[" + days
                + "],\"pool\":[{" + String.join("},{", quoteJson) + "}]}";
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}

// Stand-in for the station's web, stream and URL-shortener servers, for local runs and tests.
// Serves the data files of stubs/station-data (relative to the working directory) on 127.0.0.1.
package stationstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The station's servers in one HTTP server: JSON services, files, shortener and live audio streams. */
public class StationServer {
    private static final Path DATA = Paths.get("stubs", "station-data");
    /** Sample rate of all audio (16-bit stereo PCM). */
    private static final int RATE = 22050;
    private static final int META_INT = 8192;
    private static final int SEGMENT = 4 * RATE;
    private static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                r = r < 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            }
            CRC[i] = r;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final long startNanos = System.nanoTime();
    private final String base;
    private final List<Map<String, String>> tracks;
    private final List<Map<String, String>> catalogue;
    /** Sample where each track of the cycle ends, and its tone. */
    private final long[] ends;
    private final int[] freqs;
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    private final AtomicInteger nextCode = new AtomicInteger(1296);

    private StationServer(int port) throws IOException {
        tracks = objects("tracks.json");
        catalogue = objects("catalogue.json");
        ends = new long[tracks.size()];
        freqs = new int[ends.length];
        long end = 0;
        for (int i = 0; i < ends.length; i++) {
            ends[i] = end += Long.parseLong(tracks.get(i).get("seconds")) * RATE;
            freqs[i] = Integer.parseInt(tracks.get(i).get("frequency"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on the port (its threads are daemons). */
    public static StationServer start(int port) throws Exception {
        StationServer s = new StationServer(port);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread t = new Thread(s.server::start);
        t.setDaemon(true);
        t.start();
        t.join();
        return s;
    }

    /** Stops the server and ends its streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange x) {
        try {
            String p = x.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) {
                        q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            Matcher seg = Pattern.compile("/hls/seg(\\d+)\\.wav").matcher(p);
            if (p.equals("/songinfo")) {
                songInfo(x, q.getOrDefault("artist", ""), q.getOrDefault("title", ""));
            } else if (p.equals("/share")) {
                String t = html(q.getOrDefault("title", "")), c = q.getOrDefault("cover", "");
                send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + t
                        + "</title></head>\n<body><h1>" + t + "</h1><p>" + html(q.getOrDefault("artist", "")) + "</p>"
                        + (c.startsWith("http") ? "<img src=\"" + html(c) + "\">" : "") + "</body></html>\n");
            } else if (p.equals("/shorten")) {
                shorten(x, q.get("url"));
            } else if (p.startsWith("/s/") && shortLinks.containsKey(p.substring(3))) {
                x.getResponseHeaders().set("Location", shortLinks.get(p.substring(3)));
                x.sendResponseHeaders(302, -1);
            } else if (p.equals("/live") || p.equals("/stall")) {
                live(x, p.equals("/stall"));
            } else if (p.equals("/ogg")) {
                x.getResponseHeaders().set("Content-Type", "application/ogg");
                x.sendResponseHeaders(200, 0);
                stream(new Ogg(x.getResponseBody()), Long.MAX_VALUE);
            } else if (p.equals("/hls/live.m3u8")) {
                long last = now() / SEGMENT, first = Math.max(0, last - 2);
                StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
                for (long k = first; k <= last; k++) {
                    m.append("#EXTINF:4.0,").append(streamTitle(k * SEGMENT)).append("\n/hls/seg").append(k).append(".wav\n");
                }
                send(x, 200, "application/vnd.apple.mpegurl", m.toString());
            } else if (seg.matches()) {
                byte[] body = ByteBuffer.allocate(44 + SEGMENT * 4).put(wav(SEGMENT * 4))
                        .put(pcm(Long.parseLong(seg.group(1)) * SEGMENT, SEGMENT)).array();
                send(x, 200, "audio/wav", body);
            } else if (p.matches("/(banner[\\w-]*\\.json|schedule/tv\\.json|images/[\\w-]+\\.png|pages/[\\w-]+\\.html|podcasts/[\\w-]+\\.wav)")
                    && Files.isRegularFile(DATA.resolve(p.substring(1)))) {
                String ext = p.substring(p.lastIndexOf('.') + 1);
                send(x, 200, Map.of("json", "application/json", "png", "image/png", "html", "text/html; charset=utf-8",
                        "wav", "audio/wav").get(ext), Files.readAllBytes(DATA.resolve(p.substring(1))));
            } else {
                x.sendResponseHeaders(404, -1);
            }
        } catch (IllegalArgumentException e) {
            try {
                x.sendResponseHeaders(400, -1);
            } catch (IOException ignored) {
                // the client has gone
            }
        } catch (Exception ignored) {
            // the client has gone, or the server stops
        } finally {
            x.close();
        }
    }

    /** Answers the catalogue entry of a song: its cover URL when known. */
    private void songInfo(HttpExchange x, String artist, String title) throws IOException {
        String cover = null;
        for (Map<String, String> c : catalogue) {
            if (artist.equalsIgnoreCase(c.get("artist")) && title.equalsIgnoreCase(c.get("title")) && c.get("cover") != null) {
                cover = base + "/images/" + c.get("cover") + ".png";
            }
        }
        send(x, 200, "application/json", "{\"title\":\"" + json(title) + "\",\"artist\":\"" + json(artist) + "\","
                + (cover != null ? "\"coverUrl\":\"" + cover + "\"," : "") + "\"shareable\":true}");
    }

    /** Stores the Base64-encoded long URL under a new code and answers its short URL. */
    private void shorten(HttpExchange x, String encoded) throws IOException {
        String url = new String(Base64.getMimeDecoder().decode(encoded == null ? "" : encoded), StandardCharsets.UTF_8);
        if (!url.matches("https?://\\S+")) {
            throw new IllegalArgumentException(url);
        }
        String code = Integer.toString(nextCode.getAndIncrement(), 36);
        shortLinks.put(code, url);
        send(x, 200, "application/json", "{\"shortUrl\":\"" + (base + "/s/" + code).replace("/", "\\/") + "\"}");
    }

    /** Streams WAV audio with ICY metadata when asked; a stalled stream stops after 2 s and idles for 60 s. */
    private void live(HttpExchange x, boolean stall) throws Exception {
        boolean meta = "1".equals(x.getRequestHeaders().getFirst("Icy-MetaData"));
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        if (meta) {
            x.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        x.sendResponseHeaders(200, 0);
        Icy icy = new Icy(x.getResponseBody(), meta);
        // A WAV header of the largest size: the stream has no end.
        icy.write(wav(-37), now());
        stream(icy, stall ? 2 * RATE : Long.MAX_VALUE);
        if (stall) {
            Thread.sleep(60000);
        }
    }

    /** Sends audio from now on to the sink, 1 s ahead then in real time, until limit samples are sent. */
    private void stream(Sink sink, long limit) throws Exception {
        long start = now(), t0 = System.nanoTime(), sent = 0;
        while (sent < limit) {
            long due = Math.min(limit, RATE + (System.nanoTime() - t0) * RATE / 1000000000L);
            if (due - sent < RATE / 10 && due < limit) {
                Thread.sleep(50);
            } else {
                sent += sink.send(start + sent, (int) Math.min(due - sent, RATE / 5));
            }
        }
    }

    /** Takes up to n samples from position pos on, returns how many it took. */
    private interface Sink {
        int send(long pos, int n) throws IOException;
    }

    /** Writes audio bytes, with an ICY metadata block after every META_INT of them when asked. */
    private class Icy implements Sink {
        private final OutputStream out;
        private final boolean meta;
        private long count;
        private String last;

        Icy(OutputStream out, boolean meta) {
            this.out = out;
            this.meta = meta;
        }

        @Override
        public int send(long pos, int n) throws IOException {
            write(pcm(pos, n), pos);
            return n;
        }

        /** Writes the bytes of the audio from sample pos on. */
        void write(byte[] data, long pos) throws IOException {
            for (int off = 0; off < data.length; ) {
                int len = meta ? (int) Math.min(data.length - off, META_INT - count % META_INT) : data.length - off;
                out.write(data, off, len);
                off += len;
                count += len;
                if (meta && count % META_INT == 0) {
                    // The title of the audio that follows; N = 0 when unchanged.
                    String title = streamTitle(pos + off / 4);
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = title.equals(last) ? 0 : (text.length + 15) / 16;
                    out.write(ByteBuffer.allocate(1 + blocks * 16).put((byte) blocks).put(text, 0, blocks > 0 ? text.length : 0).array());
                    last = title;
                }
            }
            out.flush();
        }
    }

    /** Writes a chained Ogg stream: one logical stream per track, with PCM header and comment pages. */
    private class Ogg implements Sink {
        private final OutputStream out;
        private int serial = (int) System.nanoTime(), seq;
        private long granule;

        Ogg(OutputStream out) {
            this.out = out;
        }

        @Override
        public int send(long pos, int n) throws IOException {
            int i = track(pos);
            long left = ends[i] - pos % ends[ends.length - 1];
            if (seq == 0) {
                page(2, ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put("PCM     ".getBytes(StandardCharsets.US_ASCII))
                        .putInt(RATE).put((byte) 2).put((byte) 16).array());
                List<byte[]> tags = new ArrayList<>();
                for (String k : new String[] {"artist", "title"}) {
                    if (tracks.get(i).get(k) != null) {
                        tags.add((k.toUpperCase() + "=" + tracks.get(i).get(k)).getBytes(StandardCharsets.UTF_8));
                    }
                }
                byte[] vendor = "Telvenia stub".getBytes(StandardCharsets.UTF_8);
                ByteBuffer c = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).putInt(vendor.length).put(vendor).putInt(tags.size());
                for (byte[] t : tags) {
                    c.putInt(t.length).put(t);
                }
                byte[] comments = new byte[c.position()];
                c.flip().get(comments);
                page(0, comments);
            }
            n = (int) Math.min(n, left);
            granule += n;
            page(n == left ? 4 : 0, pcm(pos, n));
            out.flush();
            if (n == left) {
                serial++;
                seq = 0;
                granule = 0;
            }
            return n;
        }

        /** Writes one page holding one packet. */
        private void page(int type, byte[] data) throws IOException {
            int segs = data.length / 255 + 1;
            ByteBuffer b = ByteBuffer.allocate(27 + segs + data.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) type).putLong(granule)
                    .putInt(serial).putInt(seq++).putInt(0).put((byte) segs);
            for (int k = 1; k < segs; k++) {
                b.put((byte) 255);
            }
            b.put((byte) (data.length % 255)).put(data);
            int crc = 0;
            for (byte v : b.array()) {
                crc = (crc << 8) ^ CRC[((crc >>> 24) ^ v) & 0xff];
            }
            out.write(b.putInt(22, crc).array());
        }
    }

    /** The current position in samples since the server started. */
    private long now() {
        return (System.nanoTime() - startNanos) / 1000 * RATE / 1000000;
    }

    /** The index of the track playing at sample pos (the track list repeats). */
    private int track(long pos) {
        long q = pos % ends[ends.length - 1];
        int i = 0;
        while (q >= ends[i]) {
            i++;
        }
        return i;
    }

    /** "Artist - Title" of the track at sample pos, or the title alone when it has no artist. */
    private String streamTitle(long pos) {
        Map<String, String> t = tracks.get(track(pos));
        return t.get("artist") == null ? t.get("title") : t.get("artist") + " - " + t.get("title");
    }

    /** n stereo samples from pos on: the sine tone of the track playing at each. */
    private byte[] pcm(long pos, int n) {
        ByteBuffer b = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (long s = pos; s < pos + n; s++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * freqs[track(s)] * (s % RATE) / RATE));
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    /** The 44-byte header of a WAV file of dataLen bytes of 16-bit stereo PCM. */
    private static byte[] wav(int dataLen) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(dataLen + 36).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(RATE).putInt(RATE * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen).array();
    }

    /** The flat objects of a JSON data file, their values as strings. */
    private static List<Map<String, String>> objects(String file) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        Matcher o = Pattern.compile("\\{([^{}]*)}").matcher(Files.readString(DATA.resolve(file)));
        while (o.find()) {
            Map<String, String> m = new HashMap<>();
            Matcher f = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,\\s]+))").matcher(o.group(1));
            while (f.find()) {
                m.put(f.group(1), f.group(2) != null ? f.group(2) : f.group(3));
            }
            list.add(m);
        }
        return list;
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }
}

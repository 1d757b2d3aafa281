/*
 * Stand-in for the native BASS audio engine (no registry serves it). It does the stream work in
 * Java over HTTP: WAV with ICY metadata, chained Ogg carrying PCM, HLS playlists of WAV segments;
 * it drives the channel states, positions, tags, levels and syncs. It outputs no sound, because
 * there is no audio device here: "playing" only moves the position at the stream's byte rate.
 * Only the members the app uses exist; constant values other than the app's literals are its own.
 */
package com.un4seen.bass;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A static map of Stream objects keyed by handle, guarded by lock L, backs every BASS_* call. Each
 * call first brings its stream up to the current time through get and sets the shared error code.
 * BASS_StreamCreateURL parses the stream head on the caller's thread, then starts a reader thread
 * that appends PCM and a clock thread that advances the position every 20 ms. Tag changes wait at
 * byte positions until playback reaches them. Sync callbacks are queued under L and called by the
 * clock thread after it leaves L.
 */
public class BASS {
    public static final int BASS_ACTIVE_STOPPED = 0, BASS_ACTIVE_PLAYING = 1, BASS_ACTIVE_STALLED = 2, BASS_ACTIVE_PAUSED = 3;
    public static final int BASS_CONFIG_NET_PLAYLIST = 1;
    public static final int BASS_STREAM_BLOCK = 0x1000, BASS_STREAM_STATUS = 0x2000, BASS_STREAM_AUTOFREE = 0x4000;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_TAG_META = 1, BASS_TAG_OGG = 2;
    public static final int BASS_LEVEL_STEREO = 2;
    public static final int BASS_SYNC_META = 1, BASS_SYNC_OGG_CHANGE = 2, BASS_SYNC_STALL = 3, BASS_SYNC_END = 4, BASS_SYNC_DOWNLOAD = 5;
    public static final int BASS_ERROR_POSITION = 5;
    private static final int OK = 0, E_INIT = 1, E_HANDLE = 2, E_FILEOPEN = 3, E_FORMAT = 4, E_NOTAVAIL = 6, E_NOPLAY = 7, E_ALREADY = 14;
    private static final int TAG_HLS = 81920, SYNC_HLS = 66304;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq, chans, flags, ctype, origres, plugin, sample;
        public String filename;
    }

    private static final Object L = new Object();
    private static final Map<Integer, Stream> streams = new HashMap<>();
    private static boolean inited;
    private static int lastHandle;
    private static volatile int error;

    private static boolean fail(int code) {
        error = code;
        return false;
    }

    private static boolean ok() {
        error = OK;
        return true;
    }

    /** The stream for h brought up to now, or null with the handle error. Call under L. */
    private static Stream get(int h) {
        Stream s = streams.get(h);
        if (s != null) {
            s.tick();
            s = streams.get(h);
        }
        if (s == null) {
            fail(E_HANDLE);
        } else {
            ok();
        }
        return s;
    }

    /** Wall-clock millis; java.time because Robolectric fakes System.nanoTime/currentTimeMillis. */
    private static long now() {
        return java.time.Clock.systemUTC().millis();
    }

    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * device, freq and flags are ignored and no output device is opened, so this fails only when
     * already initialised; BASS itself can also fail here with a device error.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (L) {
            if (inited) {
                return fail(E_ALREADY);
            }
            inited = true;
            return ok();
        }
    }

    public static boolean BASS_Free() {
        synchronized (L) {
            if (!inited) {
                return fail(E_INIT);
            }
            for (Stream s : streams.values()) {
                s.close();
            }
            streams.clear();
            inited = false;
            return ok();
        }
    }

    public static int BASS_ErrorGetCode() {
        // The error code is one static value shared by all threads, so a call on another thread
        // can overwrite it; BASS keeps the last error per thread.
        return error;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        // Every option and value is ignored, BASS_CONFIG_NET_PLAYLIST included, whereas BASS
        // applies the setting.
        return ok();
    }

    /** HLS and HTTPS are built in, so any plugin "loads". */
    public static int BASS_PluginLoad(String file, int flags) {
        ok();
        return 1;
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        synchronized (L) {
            if (!inited) {
                fail(E_INIT);
                return 0;
            }
        }
        // offset is never used, so streaming always starts at the beginning of the file; in BASS
        // it is the file position to start from.
        Stream s = new Stream(url, flags, proc, user);
        try {
            s.open();
        } catch (Exception e) {
            s.close();
            fail(s.code);
            return 0;
        }
        synchronized (L) {
            if (!inited) {
                s.close();
                fail(E_INIT);
                return 0;
            }
            s.handle = ++lastHandle;
            streams.put(s.handle, s);
        }
        for (Thread t : new Thread[]{s.reader = new Thread(s::read, "BASS-read-" + s.handle), new Thread(s::clock, "BASS-clock-" + s.handle)}) {
            t.setDaemon(true);
            t.start();
        }
        ok();
        return s.handle;
    }

    public static boolean BASS_StreamFree(int h) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            s.free();
            return true;
        }
    }

    public static int BASS_ChannelIsActive(int h) {
        synchronized (L) {
            Stream s = get(h);
            return s == null ? BASS_ACTIVE_STOPPED : s.state;
        }
    }

    public static boolean BASS_ChannelPlay(int h, boolean restart) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            if (restart && (s.flags & BASS_STREAM_BLOCK) == 0) {
                s.pos = 0;
            }
            if (s.state == BASS_ACTIVE_STOPPED || s.state == BASS_ACTIVE_PAUSED) {
                s.acc = 0;
                s.state = s.done || s.end() - s.pos >= s.prebuf ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED;
            }
            return true;
        }
    }

    public static boolean BASS_ChannelPause(int h) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            if (s.state != BASS_ACTIVE_PLAYING && s.state != BASS_ACTIVE_STALLED) {
                return fail(E_NOPLAY);
            }
            s.state = BASS_ACTIVE_PAUSED;
            return true;
        }
    }

    public static boolean BASS_ChannelStop(int h) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            s.state = BASS_ACTIVE_STOPPED;
            if ((s.flags & BASS_STREAM_AUTOFREE) != 0) {
                s.free();
            }
            return true;
        }
    }

    /** Total PCM bytes of a finite stream, else -1. */
    public static long BASS_ChannelGetLength(int h, int mode) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return -1;
            }
            if (s.len < 0) {
                fail(E_NOTAVAIL);
            }
            return s.len;
        }
    }

    /**
     * Like BASS_ChannelGetLength and BASS_ChannelSetPosition, this ignores mode and always counts
     * bytes, whereas BASS also accepts other position modes.
     */
    public static long BASS_ChannelGetPosition(int h, int mode) {
        synchronized (L) {
            Stream s = get(h);
            return s == null ? -1 : s.pos;
        }
    }

    /** Seeks within the downloaded data of a non-BLOCK stream. */
    public static boolean BASS_ChannelSetPosition(int h, long pos, int mode) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            if ((s.flags & BASS_STREAM_BLOCK) != 0) {
                return fail(E_NOTAVAIL);
            }
            if (pos < 0 || pos > s.end()) {
                return fail(BASS_ERROR_POSITION);
            }
            s.pos = pos - pos % s.align;
            s.acc = 0;
            return true;
        }
    }

    public static double BASS_ChannelBytes2Seconds(int h, long pos) {
        synchronized (L) {
            Stream s = get(h);
            return s == null ? -1 : (double) pos / s.rate;
        }
    }

    public static long BASS_ChannelSeconds2Bytes(int h, double secs) {
        synchronized (L) {
            Stream s = get(h);
            return s == null ? -1 : s.bytes(secs);
        }
    }

    /** Mode 9: percent of the pre-buffer still to fill before playback resumes; other modes: bytes downloaded. */
    public static long BASS_StreamGetFilePosition(int h, int mode) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return -1;
            }
            // BASS gives each file-position mode its own meaning, such as whether the connection
            // is still open, which this stub does not follow.
            return mode != 9 ? s.got : s.done ? 0 : 100 - Math.min(100, (s.end() - s.pos) * 100 / s.prebuf);
        }
    }

    public static Object BASS_ChannelGetTags(int h, int tags) {
        synchronized (L) {
            Stream s = get(h);
            Object t = s == null ? null : s.tags.get(tags);
            if (s != null && t == null) {
                fail(E_NOTAVAIL);
            }
            return t;
        }
    }

    /** Peak levels (0..1) of the left/right samples in the `length` seconds before the position. */
    public static boolean BASS_ChannelGetLevelEx(int h, float[] levels, float length, int flags) {
        Arrays.fill(levels, 0);
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            // flags are ignored, so the result is always a per-channel peak, never the RMS or mono
            // level that BASS_LEVEL_RMS or BASS_LEVEL_MONO give in BASS. Only 16-bit data is
            // measured; any other format fails with E_NOPLAY.
            if (s.state != BASS_ACTIVE_PLAYING || s.bits != 16) {
                return fail(E_NOPLAY);
            }
            int[] peak = new int[2];
            for (long p = Math.max(s.base, s.pos - s.bytes(length)); p + s.align <= s.pos; p += s.align) {
                int i = (int) (p - s.base);
                for (int k = 0; k < 2; k++) {
                    int j = i + (k < s.chans ? 2 * k : 0);
                    peak[k] = Math.max(peak[k], Math.abs((short) ((s.buf[j] & 255) | s.buf[j + 1] << 8)));
                }
            }
            for (int k = 0; k < levels.length && k < 2; k++) {
                levels[k] = peak[k] / 32768f;
            }
            return true;
        }
    }

    public static int BASS_ChannelSetSync(int h, int type, long param, SYNCPROC proc, Object user) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return 0;
            }
            // param is ignored and pend matches type exactly, so a type combined with
            // BASS_SYNC_ONETIME or BASS_SYNC_MIXTIME never fires, and no sync is ever removed
            // after its call.
            Sync y = new Sync();
            y.id = ++lastHandle;
            y.type = type;
            y.proc = proc;
            y.user = user;
            s.syncs.add(y);
            return y.id;
        }
    }

    public static boolean BASS_ChannelGetInfo(int h, BASS_CHANNELINFO info) {
        synchronized (L) {
            Stream s = get(h);
            if (s == null) {
                return false;
            }
            info.freq = s.freq;
            info.chans = s.chans;
            info.origres = s.bits;
            info.flags = s.flags;
            // ctype is this stub's own 1 for WAV, 2 for Ogg or 3 for HLS, not a BASS_CTYPE value;
            // plugin and sample are not written.
            info.ctype = s.ctype;
            info.filename = s.url;
            return true;
        }
    }

    private static class Sync {
        int id, type;
        SYNCPROC proc;
        Object user;
    }

    /** One URL stream: a reader thread fills the PCM buffer, a clock thread plays it. */
    private static class Stream {
        final String url;
        final int flags;
        final DOWNLOADPROC proc;
        final Object user;
        int handle, code = E_FILEOPEN, ctype;
        int freq, chans, bits, align, rate;
        long prebuf;
        // PCM buffer: buf[0..total-base) holds the bytes from absolute offset base.
        byte[] buf = new byte[1 << 16];
        long base, total, pos, got, len = -1, remain;
        double acc;
        long last = now();
        int state = BASS_ACTIVE_STOPPED;
        boolean done, stalled, hls, ogg, endList;
        volatile boolean dead;
        volatile HttpURLConnection conn;
        volatile Thread reader;
        InputStream in;
        int metaint, left, packets;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long lastSeq = -1, target = 4;
        final ArrayDeque<Object[]> segments = new ArrayDeque<>();
        final ArrayDeque<Object[]> marks = new ArrayDeque<>();
        final Map<Integer, Object> tags = new HashMap<>();
        final List<Sync> syncs = new ArrayList<>();
        final List<Object[]> calls = new ArrayList<>();

        Stream(String url, int flags, DOWNLOADPROC proc, Object user) {
            this.url = url;
            this.flags = flags;
            this.proc = proc;
            this.user = user;
        }

        long end() {
            return total - total % align;
        }

        long bytes(double secs) {
            long b = (long) (secs * rate);
            return b - b % align;
        }

        void close() {
            dead = true;
            calls.clear();
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
            if (reader != null) {
                reader.interrupt();
            }
        }

        /** Under L: unregisters and closes. */
        void free() {
            streams.remove(handle);
            close();
        }

        HttpURLConnection get(String u) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setRequestProperty("Icy-MetaData", "1");
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            conn = c;
            if (dead || c.getResponseCode() >= 400) {
                c.disconnect();
                throw new IOException("HTTP " + u);
            }
            return c;
        }

        IOException badFormat() {
            code = E_FORMAT;
            return new IOException("format");
        }

        /** Connects and reads until the audio format (and Ogg comments) are known. */
        void open() throws IOException {
            HttpURLConnection c = get(url);
            String type = String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT);
            if (new URL(url).getPath().endsWith(".m3u8") || type.contains("mpegurl")) {
                hls = true;
                ctype = 3;
                playlist(c);
                nextSegment();
                // Segments come whole as they are published: start one target duration behind.
                prebuf += bytes(target);
                return;
            }
            in = c.getInputStream();
            String mi = c.getHeaderField("icy-metaint");
            left = metaint = mi == null ? 0 : Integer.parseInt(mi.trim());
            String magic = magic();
            if (magic.equals("OggS")) {
                ogg = true;
                ctype = 2;
                oggBody();
                while (tags.get(BASS_TAG_OGG) == null) {
                    oggPage();
                }
            } else if (magic.equals("RIFF")) {
                ctype = 1;
                wav();
                long cl = c.getContentLengthLong();
                len = remain < 0x7fff0000L ? remain : cl >= 0 ? cl - got : -1;
                len -= len > 0 ? len % align : 0;
            } else {
                throw badFormat();
            }
        }

        /** Reads audio bytes, stripping ICY metadata blocks, and hands them to the DOWNLOADPROC. */
        int rd(byte[] b, int o, int n) throws IOException {
            if (metaint > 0) {
                if (left == 0) {
                    int m = in.read();
                    if (m < 0) {
                        throw new EOFException();
                    }
                    if (m > 0) {
                        byte[] t = new byte[m * 16];
                        full(t, true);
                        mark(BASS_TAG_META, new String(t, StandardCharsets.UTF_8).replace("\0", ""));
                    }
                    left = metaint;
                }
                n = Math.min(n, left);
            }
            int r = in.read(b, o, n);
            if (r > 0) {
                left -= r;
                got += r;
                if (proc != null) {
                    // The end of the download is never signalled here, whereas BASS makes a final
                    // call with a null buffer. Headers are never passed either, though with
                    // BASS_STREAM_STATUS BASS passes the HTTP or ICY headers.
                    proc.DOWNLOADPROC(ByteBuffer.wrap(Arrays.copyOfRange(b, o, o + r)), r, user);
                }
            }
            return r;
        }

        void full(byte[] b, boolean raw) throws IOException {
            for (int o = 0, r; o < b.length; o += r) {
                if ((r = raw ? in.read(b, o, b.length - o) : rd(b, o, b.length - o)) < 0) {
                    throw new EOFException();
                }
            }
        }

        String magic() throws IOException {
            byte[] m = new byte[4];
            full(m, false);
            return new String(m, StandardCharsets.ISO_8859_1);
        }

        static long le(byte[] b, int o, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = v << 8 | (b[o + i] & 255);
            }
            return v;
        }

        void format(long f, int c, int b) throws IOException {
            if (f <= 0 || c <= 0 || b <= 0 || b % 8 != 0) {
                throw badFormat();
            }
            if (freq == 0) {
                freq = (int) f;
                chans = c;
                bits = b;
                align = c * b / 8;
                rate = freq * align;
                // Playback starts or resumes after a fixed 0.5 s of buffered audio; BASS waits for
                // a configurable share of its network buffer instead.
                prebuf = Math.max(align, bytes(0.5));
            }
        }

        /** Parses a WAV header after "RIFF" up to the data chunk; remain = its size. */
        void wav() throws IOException {
            byte[] h = new byte[8];
            full(h, false);
            if (!new String(h, 4, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
                throw badFormat();
            }
            while (true) {
                full(h, false);
                long n = le(h, 4, 4);
                String id = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
                if (id.equals("data")) {
                    remain = n == 0 ? Long.MAX_VALUE : n;
                    if (freq == 0) {
                        throw badFormat();
                    }
                    return;
                }
                byte[] c = new byte[(int) Math.min(n + (n & 1), 1 << 16)];
                full(c, false);
                if (id.equals("fmt ") && n >= 16) {
                    format(le(c, 4, 4), (int) le(c, 2, 2), (int) le(c, 14, 2));
                }
            }
        }

        void oggPage() throws IOException {
            if (!magic().equals("OggS")) {
                throw badFormat();
            }
            oggBody();
        }

        /** One Ogg page after "OggS": header packets are assembled, later packets are PCM. */
        void oggBody() throws IOException {
            byte[] h = new byte[23];
            full(h, false);
            byte[] lacing = new byte[h[22] & 255];
            full(lacing, false);
            if ((h[1] & 2) != 0) {
                packets = 0;
                packet.reset();
            }
            for (byte l : lacing) {
                byte[] d = new byte[l & 255];
                full(d, false);
                if (packets >= 2) {
                    add(d);
                } else {
                    packet.write(d, 0, d.length);
                    if (d.length < 255) {
                        oggPacket(packet.toByteArray());
                        packet.reset();
                        packets++;
                    }
                }
            }
        }

        void oggPacket(byte[] p) throws IOException {
            if (packets == 0) {
                if (p.length < 14 || !new String(p, 0, 8, StandardCharsets.ISO_8859_1).equals("PCM     ")) {
                    throw badFormat();
                }
                format(le(p, 8, 4), p[12] & 255, p[13] & 255);
            } else {
                int o = 4 + (int) le(p, 0, 4);
                String[] c = new String[(int) le(p, o, 4)];
                o += 4;
                for (int i = 0; i < c.length; i++) {
                    int n = (int) le(p, o, 4);
                    c[i] = new String(p, o + 4, n, StandardCharsets.UTF_8);
                    o += 4 + n;
                }
                mark(BASS_TAG_OGG, c);
            }
        }

        /** Reads an HLS playlist, queueing the segments not fetched yet (at first the last 2). */
        void playlist(HttpURLConnection c) throws IOException {
            boolean first = lastSeq < 0;
            List<Object[]> found = new ArrayList<>();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            long seq = 0;
            String inf = null;
            for (String l; (l = r.readLine()) != null; ) {
                l = l.trim();
                if (l.startsWith("#EXT-X-TARGETDURATION:")) {
                    target = Math.max(1, (long) Double.parseDouble(l.substring(22)));
                } else if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    seq = Long.parseLong(l.substring(22));
                } else if (l.startsWith("#EXTINF:")) {
                    inf = l.substring(8);
                } else if (l.startsWith("#EXT-X-ENDLIST")) {
                    endList = true;
                } else if (!l.isEmpty() && !l.startsWith("#")) {
                    if (seq > lastSeq) {
                        found.add(new Object[]{inf, new URL(c.getURL(), l).toString()});
                        lastSeq = seq;
                    }
                    seq++;
                    inf = null;
                }
            }
            r.close();
            segments.addAll(first ? found.subList(Math.max(0, found.size() - 2), found.size()) : found);
        }

        /** Opens the next HLS segment, re-reading the playlist every half target duration. */
        void nextSegment() throws IOException {
            while (segments.isEmpty()) {
                if (endList || dead) {
                    throw new EOFException();
                }
                nap(target * 500);
                playlist(get(url));
            }
            Object[] seg = segments.poll();
            in = get((String) seg[1]).getInputStream();
            if (!magic().equals("RIFF")) {
                throw badFormat();
            }
            wav();
            mark(TAG_HLS, seg[0]);
        }

        /** Reader thread: the rest of the download, then the DOWNLOAD sync. */
        void read() {
            try {
                byte[] b = new byte[4096];
                do {
                    if (ogg) {
                        oggPage();
                        continue;
                    }
                    for (int n; remain > 0 && (n = rd(b, 0, (int) Math.min(b.length, remain))) > 0; remain -= n) {
                        add(Arrays.copyOf(b, n));
                    }
                    if (hls) {
                        nextSegment();
                    }
                } while (hls || ogg);
            } catch (Exception ignored) {
            }
            synchronized (L) {
                done = true;
                pend(BASS_SYNC_DOWNLOAD, 0);
            }
        }

        /** Appends PCM; a BLOCK stream waits while 20 s are buffered ahead and drops old data. */
        void add(byte[] d) throws IOException {
            while (true) {
                synchronized (L) {
                    if (dead) {
                        throw new EOFException();
                    }
                    if ((flags & BASS_STREAM_BLOCK) == 0 || total - pos < 20L * rate) {
                        int n = (int) (total - base);
                        if (n + d.length > buf.length) {
                            buf = Arrays.copyOf(buf, Math.max(n + d.length, buf.length * 2));
                        }
                        System.arraycopy(d, 0, buf, n, d.length);
                        total += d.length;
                        long drop = pos - rate - base;
                        if ((flags & BASS_STREAM_BLOCK) != 0 && drop > 1 << 16) {
                            System.arraycopy(buf, (int) drop, buf, 0, (int) (total - base - drop));
                            base += drop;
                        }
                        return;
                    }
                }
                nap(50);
            }
        }

        /** Tags a position: the tag changes (and its syncs fire) when playback gets there. */
        void mark(int tag, Object value) {
            synchronized (L) {
                if (marks.isEmpty() && total <= pos) {
                    apply(tag, value);
                } else {
                    marks.add(new Object[]{total, tag, value});
                }
            }
        }

        void apply(int tag, Object value) {
            if (!Objects.deepEquals(tags.put(tag, value), value)) {
                pend(tag == BASS_TAG_META ? BASS_SYNC_META : tag == BASS_TAG_OGG ? BASS_SYNC_OGG_CHANGE : SYNC_HLS, 0);
            }
        }

        /** Under L: queues the calls of the syncs of this type, made later by the clock thread. */
        void pend(int type, int data) {
            for (Sync y : syncs) {
                if (y.type == type && !dead) {
                    calls.add(new Object[]{y, data});
                }
            }
        }

        /** Clock thread: every 20 ms advances the position, detects stalls and the end, fires the syncs due. */
        void clock() {
            for (boolean run = true; run; ) {
                nap(20);
                List<Object[]> fire;
                synchronized (L) {
                    run = !dead;
                    if (run) {
                        tick();
                    }
                    fire = new ArrayList<>(calls);
                    calls.clear();
                }
                for (Object[] c : fire) {
                    Sync y = (Sync) c[0];
                    try {
                        y.proc.SYNCPROC(y.id, handle, (Integer) c[1], y.user);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }

        void tick() {
            long t = now(), end = end();
            if (state == BASS_ACTIVE_PLAYING) {
                acc += (t - last) * rate / 1000.0;
                long step = (long) acc - (long) acc % align;
                acc -= step;
                pos = Math.min(end, pos + step);
                if (pos >= end && !done) {
                    state = BASS_ACTIVE_STALLED;
                    stalled = true;
                    pend(BASS_SYNC_STALL, 0);
                }
            } else if (state == BASS_ACTIVE_STALLED && (done || end - pos >= prebuf)) {
                state = BASS_ACTIVE_PLAYING;
                acc = 0;
                if (stalled) {
                    stalled = false;
                    pend(BASS_SYNC_STALL, 1);
                }
            }
            last = t;
            while (!marks.isEmpty() && (long) marks.peek()[0] <= pos) {
                Object[] m = marks.poll();
                apply((Integer) m[1], m[2]);
            }
            if (state == BASS_ACTIVE_PLAYING && done && pos >= end) {
                state = BASS_ACTIVE_STOPPED;
                pend(BASS_SYNC_END, 0);
                if ((flags & BASS_STREAM_AUTOFREE) != 0) {
                    streams.remove(handle);
                    dead = true;
                }
            }
        }
    }
}

// Stand-in for a live platform's RTMP ingest server (YouTube, Facebook, Twitch or the multicast
// relay), which can't be reached here. It accepts RTMP publishers on this machine: handshake,
// "connect", "createStream" and "publish" are answered as an ingest server answers them, and the
// audio and video messages that follow are counted per stream name. Start it with start(port) and
// give the app an RTMP address such as "rtmp://127.0.0.1:PORT/live2/KEY".
package standin.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RtmpIngestServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** What one published stream has received so far. */
    public static class StreamStats {
        public final AtomicInteger videoMessages = new AtomicInteger();
        public final AtomicInteger audioMessages = new AtomicInteger();
        public volatile boolean videoHeader;
        public volatile boolean audioHeader;
        public volatile String app;
    }

    private final Map<String, StreamStats> streams = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private volatile boolean running;

    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        running = true;
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "rtmp-ingest-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp-ingest");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /** The stats of a stream published under this name (the part after the app), or null. */
    public StreamStats getStream(String streamName) {
        return streams.get(streamName);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // handshake: C0 C1 in, S0 S1 S2 out, C2 in
            in.readUnsignedByte();
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);

            Connection conn = new Connection(in, out);
            String app = null;
            StreamStats stats = null;
            while (true) {
                Message msg = conn.read();
                if (msg.type == 1 && msg.body.length >= 4) {
                    conn.inChunkSize = ByteBuffer.wrap(msg.body).getInt() & 0x7fffffff;
                } else if (msg.type == 20) {
                    List<Object> cmd = decode(msg.body);
                    String name = String.valueOf(cmd.get(0));
                    double txn = cmd.size() > 1 && cmd.get(1) instanceof Double ? (Double) cmd.get(1) : 0;
                    if ("connect".equals(name)) {
                        app = String.valueOf(((Map<?, ?>) cmd.get(2)).get("app"));
                        conn.send(3, 20, 0, new Amf().string("_result").number(txn).objectStart()
                                .key("fmsVer").string("FMS/3,0,1,123").objectEnd().objectStart()
                                .key("level").string("status").key("code")
                                .string("NetConnection.Connect.Success").objectEnd().bytes());
                    } else if ("createStream".equals(name)) {
                        conn.send(3, 20, 0, new Amf().string("_result").number(txn).nul().number(1).bytes());
                    } else if ("publish".equals(name) && cmd.size() > 3) {
                        String streamName = String.valueOf(cmd.get(3));
                        stats = new StreamStats();
                        stats.app = app;
                        streams.put(streamName, stats);
                        conn.send(5, 20, msg.streamId, new Amf().string("onStatus").number(0).nul()
                                .objectStart().key("level").string("status").key("code")
                                .string("NetStream.Publish.Start").objectEnd().bytes());
                    }
                } else if (msg.type == 9 && stats != null && msg.body.length > 1) {
                    if (msg.body[1] == 0) {
                        stats.videoHeader = true;
                    } else {
                        stats.videoMessages.incrementAndGet();
                    }
                } else if (msg.type == 8 && stats != null && msg.body.length > 1) {
                    if (msg.body[1] == 0) {
                        stats.audioHeader = true;
                    } else {
                        stats.audioMessages.incrementAndGet();
                    }
                }
            }
        } catch (IOException e) {
            // the publisher went away
        }
    }

    private static class Message {
        int type;
        int streamId;
        byte[] body;
    }

    private static class Connection {
        final DataInputStream in;
        final OutputStream out;
        int inChunkSize = 128;
        final int[] length = new int[64];
        final int[] type = new int[64];
        final int[] streamIds = new int[64];
        final boolean[] extended = new boolean[64];
        final ByteArrayOutputStream[] partial = new ByteArrayOutputStream[64];

        Connection(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        Message read() throws IOException {
            while (true) {
                int basic = in.readUnsignedByte();
                int fmt = basic >> 6;
                int csid = basic & 0x3f;
                if (csid == 0) {
                    csid = 64 + in.readUnsignedByte();
                } else if (csid == 1) {
                    csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
                }
                int slot = csid % 64;
                int ts = 0;
                if (fmt <= 2) {
                    ts = readInt(3);
                    extended[slot] = ts == 0xffffff;
                }
                if (fmt <= 1) {
                    length[slot] = readInt(3);
                    type[slot] = in.readUnsignedByte();
                }
                if (fmt == 0) {
                    byte[] sid = new byte[4];
                    in.readFully(sid);
                    streamIds[slot] = (sid[0] & 0xff) | (sid[1] & 0xff) << 8 | (sid[2] & 0xff) << 16 | (sid[3] & 0xff) << 24;
                }
                // the extended timestamp also follows the chunks that continue such a header
                if (extended[slot]) {
                    in.readFully(new byte[4]);
                }
                if (partial[slot] == null) {
                    partial[slot] = new ByteArrayOutputStream();
                }
                int n = Math.min(inChunkSize, length[slot] - partial[slot].size());
                byte[] chunk = new byte[n];
                in.readFully(chunk);
                partial[slot].write(chunk);
                if (partial[slot].size() >= length[slot]) {
                    Message msg = new Message();
                    msg.type = type[slot];
                    msg.streamId = streamIds[slot];
                    msg.body = partial[slot].toByteArray();
                    partial[slot] = null;
                    return msg;
                }
            }
        }

        int readInt(int bytes) throws IOException {
            int v = 0;
            for (int i = 0; i < bytes; i++) {
                v = (v << 8) | in.readUnsignedByte();
            }
            return v;
        }

        void send(int csid, int msgType, int streamId, byte[] body) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(csid);
            buf.write(new byte[3]);
            buf.write(body.length >> 16);
            buf.write(body.length >> 8);
            buf.write(body.length);
            buf.write(msgType);
            buf.write(streamId);
            buf.write(streamId >> 8);
            buf.write(streamId >> 16);
            buf.write(streamId >> 24);
            for (int pos = 0; pos < body.length; pos += 128) {
                if (pos > 0) {
                    buf.write(0xc0 | csid);
                }
                buf.write(body, pos, Math.min(128, body.length - pos));
            }
            out.write(buf.toByteArray());
            out.flush();
        }
    }

    private static class Amf {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Amf number(double v) {
            buf.write(0);
            long bits = Double.doubleToLongBits(v);
            for (int s = 56; s >= 0; s -= 8) buf.write((int) (bits >> s));
            return this;
        }

        Amf string(String v) {
            buf.write(2);
            return key(v);
        }

        Amf key(String v) {
            byte[] b = v.getBytes(UTF8);
            buf.write(b.length >> 8);
            buf.write(b.length);
            buf.write(b, 0, b.length);
            return this;
        }

        Amf nul() {
            buf.write(5);
            return this;
        }

        Amf objectStart() {
            buf.write(3);
            return this;
        }

        Amf objectEnd() {
            buf.write(0);
            buf.write(0);
            buf.write(9);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    static List<Object> decode(byte[] body) throws IOException {
        List<Object> values = new ArrayList<>();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        while (in.available() > 0) {
            values.add(readValue(in));
        }
        return values;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int t = in.readUnsignedByte();
        switch (t) {
            case 0:
                return in.readDouble();
            case 1:
                return in.readUnsignedByte() != 0;
            case 2:
                return readUtf(in);
            case 3:
            case 8: {
                if (t == 8) in.readInt();
                Map<String, Object> map = new ConcurrentHashMap<>();
                while (true) {
                    String k = readUtf(in);
                    if (k.isEmpty()) {
                        in.readUnsignedByte();
                        return map;
                    }
                    Object v = readValue(in);
                    if (v != null) map.put(k, v);
                }
            }
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("unsupported amf type " + t);
        }
    }

    private static String readUtf(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, UTF8);
    }
}

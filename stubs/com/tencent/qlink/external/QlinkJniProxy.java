// Stand-in for the native transport library behind the plug-in (not available here). Commands go
// between phones as UDP datagrams on this phone's address (setting qlink.local.ip, default
// 127.0.0.1); files are served and fetched over HTTP (the JDK's com.sun.net.httpserver).
// Datagram layout, big-endian: cmd (2 bytes), seq (4), cookie (8), target (8), then the body.
package com.tencent.qlink.external;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qlink.core.QlinkNetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * start binds a UDP command socket and an HTTP server on the local address, then a daemon thread
 * passes each datagram at least a header long to the listener as sender IP, port, cmd, body and
 * cookie, dropping seq and target. sendData wraps a body in the same header and sends it from that
 * socket. The server returns files registered by shareFile under their URL path, 404 otherwise;
 * download fetches such a URL. stop closes both, which ends the receiving thread.
 */
public class QlinkJniProxy {
    private static final int HEADER_SIZE = 2 + 4 + 8 + 8;

    public interface Listener {
        void onC2cData(int fromIP, short fromPort, int cmd, byte[] data, long cookie);
    }

    public interface ProgressListener {
        void onProgress(long done, long total);
    }

    private final String localAddress;
    private final Map<String, String> sharedFiles = new ConcurrentHashMap<>();
    private volatile Listener listener;
    private DatagramSocket cmdSocket;
    private HttpServer webServer;
    private short cmdPort;

    public QlinkJniProxy() {
        this(System.getProperty("qlink.local.ip", "127.0.0.1"));
    }

    public QlinkJniProxy(String localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * Port 0 binds a free port (getCmdPort tells which for commands). A second start while running
     * keeps the sockets and only takes the new listener.
     */
    public synchronized boolean start(long selfUin, short cmdPort, short webPort, Listener listener) {
        this.listener = listener;
        if (cmdSocket != null) {
            return true;
        }
        try {
            InetAddress address = InetAddress.getByName(localAddress);
            cmdSocket = new DatagramSocket(new InetSocketAddress(address, cmdPort & 0xFFFF));
            webServer = HttpServer.create(new InetSocketAddress(address, webPort & 0xFFFF), 0);
        } catch (IOException e) {
            stop();
            return false;
        }
        webServer.createContext("/", this::serve);
        webServer.start();
        this.cmdPort = (short) cmdSocket.getLocalPort();
        final DatagramSocket socket = cmdSocket;
        Thread receiver = new Thread(() -> receive(socket), "QlinkJniProxy-recv-" + localAddress);
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    public synchronized void stop() {
        if (cmdSocket != null) {
            cmdSocket.close();
            cmdSocket = null;
        }
        if (webServer != null) {
            webServer.stop(0);
            webServer = null;
        }
    }

    public int getLocalIp() {
        return QlinkNetworkUtil.ipToInt(localAddress);
    }

    public short getCmdPort() {
        return cmdPort;
    }

    /**
     * Sends one command datagram from the command socket and returns whether it went out. Port 0
     * means the peer's command port has this phone's number.
     */
    public synchronized boolean sendData(int ip, short port, long target, char cmd, byte[] data, long cookie, int seq) {
        if (cmdSocket == null) {
            return false;
        }
        ByteBuffer datagram = ByteBuffer.allocate(HEADER_SIZE + data.length);
        datagram.putChar(cmd).putInt(seq).putLong(cookie).putLong(target).put(data);
        int toPort = ((port == 0) ? cmdPort : port) & 0xFFFF;
        try {
            InetAddress to = InetAddress.getByName(QlinkNetworkUtil.intToIp(ip));
            cmdSocket.send(new DatagramPacket(datagram.array(), datagram.capacity(), to, toPort));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void shareFile(String urlPath, String filePath) {
        sharedFiles.put(urlPath, filePath);
    }

    public void unshareFile(String urlPath) {
        sharedFiles.remove(urlPath);
    }

    /**
     * Blocking GET of url into destPath; true when the whole body arrived.
     */
    public boolean download(String url, String destPath, ProgressListener l) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destPath)) {
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (l != null) {
                            l.onProgress(done, total);
                        }
                    }
                }
                // With no known length (-1) any finished read counts; otherwise all bytes must
                // arrive, e.g. 1000 of 1000.
                return total < 0 || done == total;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() < HEADER_SIZE) {
                continue;
            }
            ByteBuffer datagram = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            int cmd = datagram.getChar();
            datagram.getInt();
            long cookie = datagram.getLong();
            datagram.getLong();
            byte[] body = Arrays.copyOfRange(packet.getData(), HEADER_SIZE, packet.getLength());
            int fromIp = QlinkNetworkUtil.ipToInt(packet.getAddress().getHostAddress());
            listener.onC2cData(fromIp, (short) packet.getPort(), cmd, body, cookie);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String filePath = sharedFiles.get(exchange.getRequestURI().getPath());
        File file = (filePath == null) ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        // a length of 0 would mean a chunked body of unknown length, -1 means no body
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, (file.length() == 0) ? -1 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}

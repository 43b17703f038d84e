package com.github.meltelor.juniemugba.network;

import com.github.meltelor.juniemugba.GBAMod;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Temporary TCP relay server for Link Cable data exchange.
 * Accepts exactly 2 client connections (one from each linked player, each
 * opening with the link's id) and bidirectionally forwards all data between them.
 *
 * Runs on the Minecraft server when a link is established.
 * Discarded after both clients disconnect.
 */
public class LinkRelayServer {
    private final ServerSocket serverSocket;
    private final int port;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final UUID linkId;
    private Thread acceptThread;
    private volatile Socket clientA;
    private volatile Socket clientB;

    public LinkRelayServer(UUID linkId) throws IOException {
        this.linkId = linkId;
        this.serverSocket = new ServerSocket(0, 2, InetAddress.getByName("0.0.0.0"));
        this.port = serverSocket.getLocalPort();
        GBAMod.LOGGER.info("[Relay] Listening on port {}", port);
    }

    public int getPort() {
        return port;
    }

    /**
     * Get the local address the relay is listening on.
     */
    public InetAddress getLocalAddress() {
        return serverSocket.getInetAddress();
    }

    /**
     * Start accepting connections in a background thread.
     * Returns immediately. Server shuts itself down after both clients disconnect.
     */
    public void start() {
        acceptThread = new Thread(() -> {
            try {
                GBAMod.LOGGER.info("[Relay] Waiting for client A");
                // Client A is whichever matching client connects first, not necessarily the
                // requester.
                clientA = acceptLinked();
                clientA.setTcpNoDelay(true);
                GBAMod.LOGGER.info("[Relay] Client A connected: {}", clientA.getRemoteSocketAddress());

                GBAMod.LOGGER.info("[Relay] Waiting for client B");
                clientB = acceptLinked();
                clientB.setTcpNoDelay(true);
                GBAMod.LOGGER.info("[Relay] Client B connected: {}", clientB.getRemoteSocketAddress());

                // Relaying starts only once both clients are connected. Anything A sends earlier
                // waits in its socket buffer.
                relayLoop(clientA, clientB);
            } catch (IOException e) {
                // Closing the sockets during shutdown makes accept throw. running is false at that
                // point, so the error is not logged.
                if (running.get()) {
                    GBAMod.LOGGER.error("[Relay] Accept error", e);
                }
            }
        }, "relay-accept");
        acceptThread.start();
    }

    /**
     * Accept the next connection that opens with this link's id (16 bytes); others are closed.
     */
    private Socket acceptLinked() throws IOException {
        while (true) {
            Socket s = serverSocket.accept();
            try {
                // A client has 5 seconds to send the 16-byte id. After a match the timeout is
                // cleared so an idle link is not dropped.
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The id is read as two longs, most significant first, matching UUID(long, long).
                if (new UUID(in.readLong(), in.readLong()).equals(linkId)) {
                    s.setSoTimeout(0);
                    return s;
                }
            } catch (IOException e) {
                // closed, or no id within the time
            }
            // Connections that time out, fail or send another id are closed, and the loop waits
            // for the next one.
            GBAMod.LOGGER.warn("[Relay] Refused {} on port {}: not a client of this link", s.getRemoteSocketAddress(), port);
            closeSilent(s);
        }
    }

    /**
     * Bidirectional relay between two sockets using two pump threads.
     * Each pump reads from one socket and writes to the other.
     * The relay shuts down once both directions have ended.
     */
    private void relayLoop(Socket a, Socket b) {
        Thread a2b = new Thread(() -> pump(a, b, "A->B"), "relay-a2b");
        Thread b2a = new Thread(() -> pump(b, a, "B->A"), "relay-b2a");
        a2b.start();
        b2a.start();

        // Wait for both pumps to finish, then shut down
        try {
            // When one direction ends, the other keeps running until its own source closes.
            // Shutdown only happens after both have ended.
            a2b.join();
            b2a.join();
        } catch (InterruptedException e) {
            // ignore
        }
        GBAMod.LOGGER.info("[Relay] Both directions closed");
        shutdown();
    }

    private void pump(Socket from, Socket to, String label) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                // Flushing every chunk, together with setTcpNoDelay, keeps latency low.
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            if (running.get()) {
                GBAMod.LOGGER.info("[Relay] {} pump ended: {}", label, e.getMessage());
            }
        }
    }

    /**
     * Shut down the relay server and all client connections.
     */
    public void shutdown() {
        // compareAndSet makes shutdown run once, whether it is called from relayLoop or from
        // LinkCableManager.
        if (!running.compareAndSet(true, false)) return;
        GBAMod.LOGGER.info("[Relay] Shutting down relay on port {}", port);
        try { serverSocket.close(); } catch (IOException ignored) {}
        // Closing the client sockets unblocks the pump reads, which then end quietly because
        // running is false.
        closeSilent(clientA);
        closeSilent(clientB);
        if (acceptThread != null && acceptThread.isAlive()) {
            acceptThread.interrupt();
        }
    }

    private static void closeSilent(Socket s) {
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }
}

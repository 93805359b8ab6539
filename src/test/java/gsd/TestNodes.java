/*
 * Starts real overlay channels on the loopback interface for the tests and offers two helpers: a
 * background reader that turns channel reads into a queue, and a polling wait. join makes each
 * later node join through the first one and waits until it has a nesos before starting the next.
 */
package gsd;

import gsd.api.OvernesiaPlabP2PChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Nodes for the tests, on this machine.
 */
public class TestNodes {

    /**
     * An address on the given host whose port is free.
     */
    public static InetSocketAddress freeAddress(String host) throws IOException {
        // Port 0 lets the system pick a free port, and the socket is closed on return so the
        // channel can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            return new InetSocketAddress(host, s.getLocalPort());
        }
    }

    /**
     * Opens n channels on 127.0.0.1: the first starts the overlay, each other joins through it.
     */
    public static List<OvernesiaPlabP2PChannel> join(int n) throws Exception {
        List<OvernesiaPlabP2PChannel> ret = new ArrayList<OvernesiaPlabP2PChannel>();
        for (int i = 0; i < n; i++) {
            final OvernesiaPlabP2PChannel c = new OvernesiaPlabP2PChannel(freeAddress("127.0.0.1"));
            // null makes the first channel start the overlay; the others contact the first one's
            // address.
            c.connect(i == 0 ? null : ret.get(0).getLocalSocketAddress());
            ret.add(c);
            // The result is not checked, so after 10 s the next node starts anyway.
            await(() -> c.getGossipNodeID().getNesosUUID() != null, 10000);
        }
        return ret;
    }

    /**
     * Reads the channel in the background: each message read lands in the queue.
     */
    public static BlockingQueue<ByteBuffer> reader(final OvernesiaPlabP2PChannel channel) {
        final BlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<ByteBuffer>();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // A fresh 1024-byte buffer for each read means queued messages are never
                    // overwritten; the flip lets the consumer read from the start.
                    ByteBuffer bb = ByteBuffer.allocate(1024);
                    channel.read(bb);
                    bb.flip();
                    queue.add(bb);
                }
            } catch (IOException e) {
                // The channel closed.
            }
        });
        // A daemon thread, so a reader blocked in read doesn't keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return queue;
    }

    /**
     * Waits until the condition holds, at most ms; tells whether it holds.
     */
    public static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Checked once more after the deadline, so a condition that turns true during the last
        // sleep still counts; with ms 0 no sleep happens.
        return condition.getAsBoolean();
    }
}

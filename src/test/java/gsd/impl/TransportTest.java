/*
 * Runs two transports on the loopback address and turns every listener callback into an entry on a
 * queue for each transport, so each test can wait for callbacks and compare them. start builds a
 * transport, wires its connection listener and a data listener for port 1 only, and runs it on its
 * own daemon thread. setUp builds a and b, and tearDown closes both. Tests drive one transport and
 * poll the queues, treating null as nothing having arrived.
 */
package gsd.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import gsd.TestNodes;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two transports on 127.0.0.1 that record what their listeners are told.
 */
public class TransportTest {

    private Transport a, b;
    /**
     * The transport's loop thread fills these and the test thread drains them, so blocking queues
     * let the test wait for events instead of racing the loop.
     */
    private BlockingQueue<Object> eventsA = new LinkedBlockingQueue<Object>();
    private BlockingQueue<Object> eventsB = new LinkedBlockingQueue<Object>();

    /**
     * Open is recorded as the Connection itself, while close and failed are recorded as prefixed
     * strings, so tests can tell the event kinds apart by type or by prefix.
     */
    private Transport start(final BlockingQueue<Object> events) throws Exception {
        final Transport t = new Transport(new Random(), TestNodes.freeAddress("127.0.0.1"));
        t.setConnectionListener(new ConnectionListener() {
            public void open(Connection info) {
                events.add(info);
            }

            public void close(Connection info) {
                events.add("close " + info);
            }

            public void failed(InetSocketAddress info) {
                events.add("failed " + info);
            }
        });
        t.setDataListener(new DataListener() {
            public void receive(ByteBuffer[] msg, Connection info, short port) {
                // A null connection is labelled udp and any other is labelled tcp; getInt reads
                // the first int of the first buffer and advances it, so message(3) over TCP on
                // port 1 becomes "port 1 3 tcp".
                events.add("port " + port + " " + msg[0].getInt() + " " + (info == null ? "udp" : "tcp"));
            }
        }, (short) 1);
        Thread loop = new Thread(t);
        loop.setDaemon(true);
        loop.start();
        return t;
    }

    @Before
    public void setUp() throws Exception {
        a = start(eventsA);
        b = start(eventsB);
    }

    @After
    public void tearDown() {
        a.close();
        b.close();
    }

    private static ByteBuffer[] message(int value) {
        ByteBuffer msg = ByteBuffer.allocate(4);
        // flip sets position 0 and limit 4, so the receiver reads exactly the one int.
        msg.putInt(value).flip();
        return new ByteBuffer[]{msg};
    }

    private static Object next(BlockingQueue<Object> events) throws InterruptedException {
        // Waits at most five seconds and returns null if nothing came.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Connects a to b; returns a's end, after b saw its own.
     */
    private Connection connect() throws InterruptedException {
        // The first entry on eventsA must be a's open Connection, whose peer is b's address.
        a.add(b.id());
        Connection conn = (Connection) next(eventsA);
        assertEquals(b.id(), conn.getPeer());
        // Draining b's own open here keeps it from being taken for an event of the test that
        // follows.
        assertNotNull(next(eventsB));
        return conn;
    }

    @Test
    public void frameReachesOnlyTheListenerOfItsPort() throws Exception {
        Connection conn = connect();
        // The port-2 frame goes first, so if it reached the port-1 listener it would show up
        // before or after the expected entry.
        conn.send(message(2), (short) 2);
        conn.send(message(1), (short) 1);

        assertEquals("port 1 1 tcp", next(eventsB));
        // A quiet 300 ms after the port-1 entry shows that the port-2 frame produced nothing.
        assertNull(eventsB.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void remoteAndLocalCloseAreEachToldOnce() throws Exception {
        Connection conn = connect();
        conn.close();
        // A local close is told before close() returns.
        assertEquals("close " + conn, eventsA.poll());
        // A second close on the same connection must tell nobody again.
        conn.close();
        // b reports its own Connection object, so only the "close" prefix is compared.
        assertEquals("close", ((String) next(eventsB)).substring(0, 5));
        assertNull(eventsA.poll(300, TimeUnit.MILLISECONDS));
        assertNull(eventsB.poll());
    }

    @Test
    public void addToAPortNobodyListensOnFails() throws Exception {
        InetSocketAddress nobody = TestNodes.freeAddress("127.0.0.1");
        a.add(nobody);
        assertEquals("failed " + nobody, next(eventsA));
    }

    @Test
    public void datagramReachesTheListenerOfItsPort() throws Exception {
        // Both ends enable UDP before the send, so b is able to receive the datagram.
        b.activateUDP();
        a.activateUDP();
        a.udpSend(message(3), (short) 1, b.id());
        assertEquals("port 1 3 udp", next(eventsB));
    }

    @Test
    public void periodicRunsAgainOnTheLoop() throws Exception {
        final BlockingQueue<Thread> runs = new LinkedBlockingQueue<Thread>();
        new Periodic(new Random(), a, 50, 20) {
            public void run() {
                runs.add(Thread.currentThread());
            }
        }.start();
        final Thread[] loop = new Thread[1];
        // The queued task runs on a's loop thread and records that thread; each periodic run must
        // report the same thread.
        a.queue(() -> loop[0] = Thread.currentThread());
        for (int i = 0; i < 3; i++) {
            Thread run = runs.poll(5, TimeUnit.SECONDS);
            assertSame(loop[0], run);
        }
    }
}

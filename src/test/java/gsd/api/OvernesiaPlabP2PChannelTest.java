/*
 * Runs three channels on one machine and checks, through their public API, how often each
 * dissemination mode delivers. The three nodes are joined once for the class, each with a
 * background reader queue, and setup waits until all report a nesos of size 3. Each test starts
 * with empty queues, counts what lands in them, and waits 500 ms at the end to catch late
 * duplicates. A fourth, lone channel tests loopback, truncation and close.
 */
package gsd.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gsd.TestNodes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Broadcast, random walk and queries between three channels joined through the first.
 */
public class OvernesiaPlabP2PChannelTest {

    private static List<OvernesiaPlabP2PChannel> channels;
    private static BlockingQueue<ByteBuffer>[] read;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void join() throws Exception {
        channels = TestNodes.join(3);
        read = new BlockingQueue[3];
        for (int i = 0; i < 3; i++)
            read[i] = TestNodes.reader(channels.get(i));
        // The tests expect one nesos holding all three nodes.
        for (final OvernesiaPlabP2PChannel c : channels)
            assertTrue(TestNodes.await(() -> c.getOverlayInstance().getNesosSize() == 3, 10000));
    }

    @AfterClass
    public static void close() {
        for (OvernesiaPlabP2PChannel c : channels)
            c.close();
    }

    @Before
    public void drain() {
        // Clears what earlier tests left, so each test counts only its own deliveries.
        for (BlockingQueue<ByteBuffer> q : read)
            q.clear();
    }

    private static ByteBuffer[] message(int value) {
        ByteBuffer msg = ByteBuffer.allocate(4);
        // Flipped so the channel sends the 4 bytes from position 0.
        msg.putInt(value).flip();
        return new ByteBuffer[]{msg};
    }

    private static int next(int node) throws InterruptedException {
        ByteBuffer msg = read[node].poll(5, TimeUnit.SECONDS);
        if (msg == null)
            fail("node " + node + " read nothing");
        // Reads the int from the start of the buffer, which the reader thread has already flipped.
        return msg.getInt();
    }

    @Test
    public void broadcastIsReadOnceByEveryOtherNode() throws Exception {
        channels.get(0).broadcast(message(7));

        // Nodes 1 and 2 must each read it within 5 s.
        assertEquals(7, next(1));
        assertEquals(7, next(2));
        Thread.sleep(500);
        // After 500 ms no node holds more: no second copy at 1 or 2, and none at the sender.
        for (BlockingQueue<ByteBuffer> q : read)
            assertNull(q.poll());
    }

    @Test
    public void randomWalkIsReadByOneNode() throws Exception {
        channels.get(0).randomWalk(message(8));

        // Waits for the first delivery anywhere, and the sleep then lets any extra copy arrive
        // before the count must be exactly one.
        assertTrue(TestNodes.await(() -> read[0].size() + read[1].size() + read[2].size() > 0, 5000));
        Thread.sleep(500);
        assertEquals(1, read[0].size() + read[1].size() + read[2].size());
    }

    @Test
    public void queryReachesOtherNodesOnceAndTheirRepliesReachTheIssuer() throws Exception {
        InetSocketAddress issuer = channels.get(0).getLocalSocketAddress();
        channels.get(0).disseminateQuery(message(9));

        for (int node = 1; node < 3; node++) {
            assertEquals(9, next(node));
            // Each replier sends 11 or 12 straight to the issuer's address.
            channels.get(node).replyToQuery(message(10 + node), issuer);
        }
        // Summing makes the check independent of which reply arrives first: 11 + 12 = 23.
        int replies = next(0) + next(0);
        assertEquals(11 + 12, replies);
        Thread.sleep(500);
        for (BlockingQueue<ByteBuffer> q : read)
            assertNull(q.poll());

        ByteArrayOutputStream stats = new ByteArrayOutputStream();
        channels.get(1).flushStatistics(new PrintStream(stats, true));
        // Node 1 issued nothing, got one copy on the issuer-nesos port and none over external
        // links or spread, sent one reply and received none; \S+ matches the timestamp.
        assertTrue(stats.toString(), stats.toString().matches("QSTAT \\S+ issued 0 nesos 1 external 0 spread 0 duplicates 0 repliesSent 1 repliesReceived 0\\s*"));
    }

    @Test
    public void channelReadsItsOwnBroadcastInLoopbackModeAndEndsOnClose() throws Exception {
        final OvernesiaPlabP2PChannel c = new OvernesiaPlabP2PChannel(TestNodes.freeAddress("127.0.0.1"));
        c.connect(null);
        // Loopback lets the lone channel read its own broadcast.
        c.setLoopbackMode(true);
        c.broadcast(message(5));

        try {
            // A 2-byte buffer can't hold the 4-byte message, and with truncation off the read
            // fails.
            c.read(ByteBuffer.allocate(2));
            fail("a message larger than the buffer was read");
        } catch (BufferOverflowException e) {
            // Truncate mode is off.
        }
        c.setTruncateMode(true);
        ByteBuffer bb = ByteBuffer.allocate(2);
        // The message is still there after the failed read; truncated to 2 bytes it gives the high
        // half of the int 5, which is 0.
        assertEquals(2, c.read(bb));
        assertEquals(0, bb.flip().getShort());

        // The one-element array lets the lambda hand its exception back to the test thread.
        final Exception[] thrown = new Exception[1];
        Thread reader = new Thread(() -> {
            try {
                c.read(ByteBuffer.allocate(8));
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        reader.start();
        // Gives the reader time to block in read before the close.
        Thread.sleep(200);
        c.close();
        reader.join(5000);
        // Closing must wake the blocked reader with an AsynchronousCloseException.
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof AsynchronousCloseException);
    }
}

/*
 * Starts seventeen channels through TestNodes.join and waits up to 120 seconds for them to split
 * into two nesoi with no node holding more than three external neighbors, then checks that the
 * split still holds three seconds later. A query from the first channel must then reach all
 * sixteen others. After ttl is set to 0 on every channel, the same query must reach only the
 * issuer's own nesos. The channels are closed in finally whatever the outcome.
 */
package gsd.impl.overnesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gsd.TestNodes;
import gsd.api.OvernesiaPlabP2PChannel;
import gsd.appl.Parameter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Seventeen nodes, one above ns_max, joined through the first.
 */
public class OvernesiaDivisionTest {

    /**
     * merge starts a nesos at 1 and adds 1 for each further member, so sizes 9 and 8 come back as
     * two entries of 9 and 8.
     */
    private static Map<UUID, Integer> nesoi(List<OvernesiaPlabP2PChannel> channels) {
        Map<UUID, Integer> ret = new HashMap<UUID, Integer>();
        for (OvernesiaPlabP2PChannel c : channels)
            ret.merge(c.getGossipNodeID().getNesosUUID(), 1, Integer::sum);
        return ret;
    }

    private static boolean divided(List<OvernesiaPlabP2PChannel> channels) {
        Map<UUID, Integer> nesoi = nesoi(channels);
        // One node with more than three external neighbors fails the check before the nesos sizes
        // are looked at.
        for (OvernesiaPlabP2PChannel c : channels)
            if (c.getOverlayInstance().getExternalNeighborsSize() > 3)
                return false;
        // With 17 nodes in exactly two nesoi, each holding more than six, only the splits from
        // 7/10 to 10/7 pass.
        return nesoi.size() == 2 && nesoi.values().stream().allMatch(n -> n > 6);
    }

    /**
     * Sends a query from the first node; returns how many other nodes read it.
     */
    private static int queryReaches(List<OvernesiaPlabP2PChannel> channels, BlockingQueue<ByteBuffer>[] read) throws Exception {
        ByteBuffer msg = ByteBuffer.allocate(4);
        msg.putInt(1).flip();
        channels.get(0).disseminateQuery(new ByteBuffer[]{msg});
        // Counts whatever arrived within the two seconds.
        Thread.sleep(2000);
        int ret = 0;
        for (BlockingQueue<ByteBuffer> q : read)
            ret += q.size();
        // Clearing the queues makes the next call count only its own query.
        for (BlockingQueue<ByteBuffer> q : read)
            q.clear();
        return ret;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nesosAboveMaximumDividesInTwoLinkedNesoi() throws Exception {
        final List<OvernesiaPlabP2PChannel> channels = TestNodes.join(17);
        try {
            assertTrue(String.valueOf(nesoi(channels)), TestNodes.await(() -> divided(channels), 120000));
            // Later steps keep the division.
            Thread.sleep(3000);
            assertTrue(String.valueOf(nesoi(channels)), divided(channels));

            // The first channel issues the query and has no reader, so 16 reads means every other
            // node was reached.
            BlockingQueue<ByteBuffer>[] read = new BlockingQueue[16];
            for (int i = 0; i < 16; i++)
                read[i] = TestNodes.reader(channels.get(i + 1));
            assertEquals(16, queryReaches(channels, read));

            // With TTL 0 a query stays in the issuer's nesos.
            for (OvernesiaPlabP2PChannel c : channels)
                c.applyReconfiguration(new Parameter(Parameter.encode("ttl"), (short) 0));
            // own includes the issuer, which has no reader, hence own - 1.
            int own = nesoi(channels).get(channels.get(0).getGossipNodeID().getNesosUUID());
            assertEquals(own - 1, queryReaches(channels, read));
        } finally {
            for (OvernesiaPlabP2PChannel c : channels)
                c.close();
        }
    }
}

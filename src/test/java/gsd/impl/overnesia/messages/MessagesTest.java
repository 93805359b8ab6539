/*
 * Writes node ids and two overlay messages with their static buffer writers, reads them back with
 * the matching readers, and compares the fields. Also checks the order in which a TreeSet ranks
 * NesosDivision proposals.
 */
package gsd.impl.overnesia.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import gsd.common.OvernesiaNodeID;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;

/**
 * Node ids and overlay messages on the wire.
 */
public class MessagesTest {

    /**
     * nesos may be null, which gives an id with no nesos set.
     */
    private static OvernesiaNodeID node(int port, UUID nesos) {
        OvernesiaNodeID id = new OvernesiaNodeID(new InetSocketAddress("127.0.0.1", port));
        id.setNesosUUID(nesos);
        return id;
    }

    @Test
    public void nodeIdWithoutNesosIsReadBackInItsOwnBytes() {
        OvernesiaNodeID id = node(65000, null);
        // Allocates more than the 38 bytes the test expects to be written.
        ByteBuffer buf = ByteBuffer.allocate(48);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, id);
        assertEquals(38, buf.position());

        // flip makes the reader start at 0 and stop at the written 38 bytes.
        buf.flip();
        OvernesiaNodeID read = OvernesiaNodeID.readNodeIDFromBuffer(buf);
        // Equality and a null nesos after reading show that an id without a nesos comes back
        // without one.
        assertEquals(id, read);
        assertNull(read.getNesosUUID());
        assertEquals(id.getSocketAddress(), read.getSocketAddress());
    }

    @Test
    public void messagesAreReadBackWithTheirListsAndCounters() {
        UUID nesos = UUID.randomUUID();
        OvernesiaNodeID sender = node(1, nesos), a = node(2, nesos), b = node(3, nesos), c = node(4, UUID.randomUUID());
        // The writer returns one buffer, which the reader takes inside an array.
        NesosDivision division = NesosDivision.readNesosDivisionFromBuffer(new ByteBuffer[]{NesosDivision.writeNesosDivisionToBuffer(
                new NesosDivision(sender, UUID.randomUUID(), UUID.randomUUID(), new ArrayList<OvernesiaNodeID>(Arrays.asList(sender, a)), new ArrayList<OvernesiaNodeID>(Arrays.asList(b))))});
        assertEquals(Arrays.asList(sender, a), division.getFiliationNesosA());
        assertEquals(Arrays.asList(b), division.getFiliationNesosB());
        // The nesos of each listed member survives the round trip, not just its address.
        assertEquals(nesos, division.getFiliationNesosB().get(0).getNesosUUID());

        ExternalNeighboringRequest request = new ExternalNeighboringRequest(sender, Arrays.asList(c), false, (short) 10, (short) 5);
        // The external TTL goes from 10 to 9 before writing, so the decreased value is what gets
        // written; the internal TTL stays at 5.
        request.decreaseExternalTTL();
        request = ExternalNeighboringRequest.readExternalNeighboringRequestFromBuffer(new ByteBuffer[]{ExternalNeighboringRequest.writeExternalNeighboringRequestToBuffer(request)});
        assertEquals(9, request.getExternalTTL());
        assertEquals(5, request.getInternalTTL());
        // Known nesoi come back as the UUID of c's nesos.
        assertEquals(Arrays.asList(c.getNesosUUID()), request.getKnownNesoi());
        assertEquals(nesos, request.getOriginalSender().getNesosUUID());
    }

    @Test
    public void everyMemberElectsTheProposalOfTheLowestSenderThenTheLowestNesosA() {
        OvernesiaNodeID low = new OvernesiaNodeID(new InetSocketAddress("127.0.0.1", 1));
        OvernesiaNodeID high = new OvernesiaNodeID(new InetSocketAddress("127.0.0.1", 2));
        // The swap makes low the id with the smaller UUID, whatever UUIDs the two ids carry.
        if (low.getUUID().compareTo(high.getUUID()) > 0) {
            OvernesiaNodeID t = low;
            low = high;
            high = t;
        }
        UUID first = new UUID(0, 1), second = new UUID(0, 2);
        ArrayList<OvernesiaNodeID> none = new ArrayList<OvernesiaNodeID>();
        NesosDivision elected = new NesosDivision(low, first, second, none, none);
        TreeSet<NesosDivision> proposals = new TreeSet<NesosDivision>();
        // This proposal loses on its sender despite having the lower nesos A.
        proposals.add(new NesosDivision(high, first, second, none, none));
        // This one ties with elected on the sender and loses on nesos A, because second is greater
        // than first.
        proposals.add(new NesosDivision(low, second, first, none, none));
        proposals.add(elected);

        // first() returns the least proposal by compareTo, so the order is by sender UUID, then by
        // nesos A.
        assertSame(elected, proposals.first());
        // A size of 3 shows that no two of the proposals compare as equal.
        assertEquals(3, proposals.size());
    }
}

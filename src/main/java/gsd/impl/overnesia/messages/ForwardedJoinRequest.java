/*
 * Carries a FORWARD-JOIN request: the new node's id, a TTL and the nesoi visited so far, kept
 * without duplicates. The layout is the id, the short TTL and the visited UUIDs through IdLists.
 * Decoding builds the object and then replaces the visited list with the one read from the buffer.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * FORWARD-JOIN request: a join that walks the overlay until a nesos accepts the new node.
 */
public class ForwardedJoinRequest {

    private OvernesiaNodeID newNode;
    private short ttl;
    /**
     * A list kept free of duplicates by markNesosAsVisited, in the order the nesoi were visited.
     */
    private ArrayList<UUID> visitedNesoi = new ArrayList<UUID>();

    /**
     * @param visitedNesos the nesos of the node that starts the forwarding.
     */
    public ForwardedJoinRequest(OvernesiaNodeID newNode, short ttl, UUID visitedNesos) {
        this.newNode = newNode;
        this.ttl = ttl;
        // The starting nesos counts as visited at once.
        markNesosAsVisited(visitedNesos);
    }

    public OvernesiaNodeID getNewNode() {
        return newNode;
    }

    public short getTTL() {
        return ttl;
    }

    public void decrementTTL() {
        ttl--;
    }

    public Collection<UUID> getVisitedNesoi() {
        return visitedNesoi;
    }

    public void markNesosAsVisited(UUID nesos) {
        // The linear contains check ignores duplicates: with [A], marking A changes nothing and
        // marking B gives [A, B].
        if(!visitedNesoi.contains(nesos)){
            visitedNesoi.add(nesos);
        }
    }

    public static ByteBuffer writeForwardedJoinRequestToBuffer(ForwardedJoinRequest msg) {
        // The id and the short TTL take ID + 2 bytes; 2 more are reserved for what
        // IdLists.writeUUIDs adds beyond the UUIDs.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID + 4 + IdLists.UUID_SIZE * msg.visitedNesoi.size());
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.newNode);
        buf.putShort(msg.ttl);
        IdLists.writeUUIDs(buf, msg.visitedNesoi);
        buf.flip();
        return buf;
    }

    public static ForwardedJoinRequest readForwardedJoinRequestFromBuffer(ByteBuffer[] msg) {
        // The id is read before the TTL because arguments are evaluated left to right; the null
        // visited nesos that the constructor records is dropped on the next line.
        ForwardedJoinRequest ret = new ForwardedJoinRequest(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), msg[0].getShort(), null);
        // The decoded list replaces the constructor's, so the visited nesoi are exactly those in
        // the message.
        ret.visitedNesoi = IdLists.readUUIDs(msg[0]);
        return ret;
    }
}

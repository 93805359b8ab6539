/*
 * Carries a search for a nesos to move to: the originating node, a TTL that decreaseTTL lowers by
 * one, and a repeat-free list of nesos UUIDs seen so far. It encodes as the id, the two-byte TTL
 * and an IdLists UUID list, so each holder can decode it, update it and encode it again.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * REALLOCATE request: a node of a small nesos looks for a nesos to move to. It walks the
 * overlay while its TTL lasts and collects the nesoi it crossed.
 */
public class ReallocateRequest {

    private OvernesiaNodeID originalSender;
    private short ttl;
    private ArrayList<UUID> knownNesoi = new ArrayList<UUID>();

    public ReallocateRequest(OvernesiaNodeID originalSender, short ttl) {
        this.originalSender = originalSender;
        this.ttl = ttl;
    }

    public OvernesiaNodeID getOriginalSender() {
        return originalSender;
    }

    public short getTTL() {
        return ttl;
    }

    public void decreaseTTL() {
        // There is no floor: called at 0, it goes to -1.
        ttl--;
    }

    public ArrayList<UUID> getKnownNesoi() {
        return knownNesoi;
    }

    public void addNesosToKnownNesoiSet(UUID nesos) {
        // A linear scan keeps the list free of repeats, and adding a UUID that is already there
        // does nothing.
        if(!knownNesoi.contains(nesos)){
            knownNesoi.add(nesos);
        }
    }

    public static ByteBuffer writeReallocateRequestToBuffer(ReallocateRequest msg) {
        // ID bytes for the sender, 2 for the TTL and 2 for the list count, plus 16 per known
        // nesos.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID + 4 + IdLists.UUID_SIZE * msg.knownNesoi.size());
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.originalSender);
        buf.putShort(msg.ttl);
        IdLists.writeUUIDs(buf, msg.knownNesoi);
        buf.flip();
        return buf;
    }

    public static ReallocateRequest readReallocateRequestFromBuffer(ByteBuffer[] msg) {
        ReallocateRequest ret = new ReallocateRequest(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), msg[0].getShort());
        // Replaces the empty list made by the field initializer with the decoded one.
        ret.knownNesoi = IdLists.readUUIDs(msg[0]);
        return ret;
    }
}

/*
 * Encodes and decodes an EXTERNAL-NEIGHBORING reply: the sender's node id followed by one UUID, in
 * a buffer sized to exactly these two fields.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;
import gsd.impl.UUIDs;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * EXTERNAL-NEIGHBORING reply: the sender took the requester as an external neighbor, knowing it
 * in the given nesos.
 */
public class ExternalNeighboringReply {

    private OvernesiaNodeID sender;
    private UUID remoteNesosID;

    public ExternalNeighboringReply(OvernesiaNodeID sender, UUID remoteNesosID) {
        this.sender = sender;
        this.remoteNesosID = remoteNesosID;
    }

    public OvernesiaNodeID getSender() {
        return sender;
    }

    public UUID getRemoteNesosID() {
        return remoteNesosID;
    }

    public static ByteBuffer writeExternalNeighboringReplyToBuffer(ExternalNeighboringReply msg) {
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID + IdLists.UUID_SIZE);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.sender);
        // A null remote nesos UUID is written as zero bytes and reads back as null.
        UUIDs.writeUUIDToBuffer(buf, msg.remoteNesosID);
        buf.flip();
        return buf;
    }

    public static ExternalNeighboringReply readExternalNeighboringReplyFromBuffer(ByteBuffer[] msg) {
        // Java evaluates arguments left to right, so the id is read before the UUID, in the order
        // they were written.
        return new ExternalNeighboringReply(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), UUIDs.readUUIDFromBuffer(msg[0]));
    }
}

/*
 * Encodes a DISCONNECT request as the nesos UUID, the old nesos UUID and a one-byte flag; a null
 * UUID is written as zero bytes.
 */
package gsd.impl.overnesia.messages;

import gsd.impl.UUIDs;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * DISCONNECT request: the receiver drops the link it came on.
 */
public class DisconnectRequest {

    private UUID nesosID;
    private UUID oldNesosID;
    private boolean nesosNeighbor;

    public DisconnectRequest(UUID nesosID, UUID oldNesosID, boolean nesosNeighbor) {
        this.nesosID = nesosID;
        this.oldNesosID = oldNesosID;
        this.nesosNeighbor = nesosNeighbor;
    }

    public static ByteBuffer writeDisconnectRequestToBuffer(DisconnectRequest msg) {
        ByteBuffer buf = ByteBuffer.allocate(2 * IdLists.UUID_SIZE + 1);
        UUIDs.writeUUIDToBuffer(buf, msg.nesosID);
        UUIDs.writeUUIDToBuffer(buf, msg.oldNesosID);
        // The flag takes one byte: 1 for a nesos neighbor, 0 otherwise.
        buf.put((byte) (msg.nesosNeighbor ? 1 : 0));
        // The buffer is flipped, ready to send.
        buf.flip();
        return buf;
    }
}

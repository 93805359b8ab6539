/*
 * Tells a receiver that a node changed nesos, giving its current id, the UUID of the nesos it left
 * and a flag. The encoding is the id, the 16-byte old UUID and one flag byte, read back in the
 * same order.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;
import gsd.impl.UUIDs;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * NESOS-UPDATE: the sender moved from its old nesos to the one in its id.
 */
public class NesosUpdate {

    private OvernesiaNodeID sender;
    private UUID oldNesosID;
    private boolean nesosNeighbor;

    /**
     * @param nesosNeighbor whether it goes to a nesos neighbor rather than an external one.
     */
    public NesosUpdate(OvernesiaNodeID sender, UUID oldNesosID, boolean nesosNeighbor) {
        this.sender = sender;
        this.oldNesosID = oldNesosID;
        this.nesosNeighbor = nesosNeighbor;
    }

    public OvernesiaNodeID getSender() {
        return sender;
    }

    public UUID getOldNesosID() {
        return oldNesosID;
    }

    public boolean isNesosNeighbor() {
        return nesosNeighbor;
    }

    public static ByteBuffer writeNesosUpdateToBuffer(NesosUpdate msg) {
        // ID bytes for the sender, 16 for the old UUID and 1 for the flag byte.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID + IdLists.UUID_SIZE + 1);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.sender);
        UUIDs.writeUUIDToBuffer(buf, msg.oldNesosID);
        // The flag is written as 1 or 0; the reader counts only 1 as true, so any other byte
        // decodes as false.
        buf.put((byte) (msg.nesosNeighbor ? 1 : 0));
        buf.flip();
        return buf;
    }

    public static NesosUpdate readNesosUpdateFromBuffer(ByteBuffer[] msg) {
        return new NesosUpdate(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), UUIDs.readUUIDFromBuffer(msg[0]), msg[0].get() == 1);
    }
}

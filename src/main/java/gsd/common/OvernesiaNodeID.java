/*
 * Extends the node id with the mutable UUID of the node's nesos and serialises the whole id to and
 * from buffers in a fixed 38-byte layout: 16 + 16 + 4 + 2. Writing and reading must use the same
 * order of fields. A null nesos UUID travels as 16 zero bytes and reads back as null.
 */
package gsd.common;

import gsd.impl.UUIDs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A node id with the UUID of the nesos the node is in (null until it joins one). The nesos UUID
 * changes while ids are map keys, so equals and hashCode leave it out.
 *
 * On the wire it takes 38 bytes: node UUID, nesos UUID, IPv4 address and port.
 */
public class OvernesiaNodeID extends NodeID {

    private UUID nesosUUID;

    public OvernesiaNodeID(InetSocketAddress address) {
        super(address);
    }

    private OvernesiaNodeID(UUID uuid, UUID nesosUUID, InetSocketAddress address) {
        super(uuid, address);
        this.nesosUUID = nesosUUID;
    }

    public UUID getNesosUUID() {
        return nesosUUID;
    }

    public void setNesosUUID(UUID nesosUUID) {
        this.nesosUUID = nesosUUID;
    }

    @Override
    public String toString() {
        // Prints the node UUID, the nesos UUID (or "null") and the numeric host and port, with
        // slashes between them.
        return getUUID() + "/" + nesosUUID + "/" + getSocketAddress().getAddress().getHostAddress() + ":" + getSocketAddress().getPort();
    }

    public static void writeNodeIdToBuffer(ByteBuffer buf, OvernesiaNodeID id) {
        UUIDs.writeUUIDToBuffer(buf, id.getUUID());
        UUIDs.writeUUIDToBuffer(buf, id.getNesosUUID());
        // The address must be IPv4 so that exactly 4 bytes go here and the 38-byte layout holds.
        buf.put(id.getSocketAddress().getAddress().getAddress());
        // Ports above 32767 wrap to a negative short here; the reader undoes this.
        buf.putShort((short) id.getSocketAddress().getPort());
    }

    public static OvernesiaNodeID readNodeIDFromBuffer(ByteBuffer buf) {
        UUID uuid = UUIDs.readUUIDFromBuffer(buf);
        UUID nesosUUID = UUIDs.readUUIDFromBuffer(buf);
        byte[] addr = new byte[4];
        buf.get(addr);
        // The mask restores the unsigned port: 40000 is written as -25536 and reads back as 40000.
        int port = buf.getShort() & 0xFFFF;
        try {
            return new OvernesiaNodeID(uuid, nesosUUID, new InetSocketAddress(InetAddress.getByAddress(addr), port));
        } catch (UnknownHostException e) {
            // The checked exception becomes unchecked, so callers that decode messages need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }
}

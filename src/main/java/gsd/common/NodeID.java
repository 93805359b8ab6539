/*
 * Identifies a node by a UUID and keeps its socket address alongside; identity rests on the UUID
 * alone, so ids work as map and set keys whatever address they carry.
 */
package gsd.common;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * A node: a unique id and the address it listens on. Two ids are equal when their UUIDs are.
 */
public class NodeID {

    private UUID uuid;
    private InetSocketAddress address;

    public NodeID(InetSocketAddress address) {
        // A new node gets a random UUID; the protected constructor rebuilds a known id, such as
        // one read off the wire.
        this(UUID.randomUUID(), address);
    }

    protected NodeID(UUID uuid, InetSocketAddress address) {
        this.uuid = uuid;
        this.address = address;
    }

    public UUID getUUID() {
        return uuid;
    }

    public InetSocketAddress getSocketAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        // The address plays no part, so two ids with the same UUID and different addresses are
        // equal, which matches hashCode.
        return o instanceof NodeID && uuid.equals(((NodeID) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}

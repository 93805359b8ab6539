/*
 * Encodes lists of node ids and of UUIDs into a ByteBuffer as a two-byte count followed by each
 * item, and decodes them in the same order. The message classes of this package size their buffers
 * from ID and UUID_SIZE and share this one list layout. Reading must start exactly where the
 * matching write began.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;
import gsd.impl.UUIDs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Lists in messages: a short count, then the items.
 */
class IdLists {

    // Bytes of a node id and of a UUID on the wire.
    static final int ID = 38;
    static final int UUID_SIZE = 16;

    static void writeIds(ByteBuffer buf, Collection<OvernesiaNodeID> ids) {
        // The count takes two bytes, which every message buffer adds to its size; a list of 3 ids
        // takes 2 + 3 * ID bytes.
        buf.putShort((short) ids.size());
        for(OvernesiaNodeID id : ids){
            OvernesiaNodeID.writeNodeIdToBuffer(buf, id);
        }
    }

    static ArrayList<OvernesiaNodeID> readIds(ByteBuffer buf) {
        // Exactly the written number of items is read, which leaves the buffer positioned at
        // whatever follows the list.
        int n = buf.getShort();
        ArrayList<OvernesiaNodeID> ret = new ArrayList<OvernesiaNodeID>(n);
        for(int i=0; i<n; i++){
            ret.add(OvernesiaNodeID.readNodeIDFromBuffer(buf));
        }
        return ret;
    }

    static void writeUUIDs(ByteBuffer buf, Collection<UUID> uuids) {
        // Same layout as writeIds with fixed 16-byte items, so 2 UUIDs take 2 + 32 bytes.
        buf.putShort((short) uuids.size());
        for(UUID uuid : uuids){
            UUIDs.writeUUIDToBuffer(buf, uuid);
        }
    }

    static ArrayList<UUID> readUUIDs(ByteBuffer buf) {
        int n = buf.getShort();
        ArrayList<UUID> ret = new ArrayList<UUID>(n);
        for(int i=0; i<n; i++){
            ret.add(UUIDs.readUUIDFromBuffer(buf));
        }
        return ret;
    }

    /**
     * The nesos UUIDs of the given ids.
     */
    static ArrayList<UUID> nesoi(Collection<OvernesiaNodeID> ids) {
        // One UUID per id, in input order, so ids that share a nesos give repeated UUIDs.
        ArrayList<UUID> ret = new ArrayList<UUID>(ids.size());
        for(OvernesiaNodeID id : ids){
            ret.add(id.getNesosUUID());
        }
        return ret;
    }
}

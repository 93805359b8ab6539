/*
 * Encodes a proposed split in a fixed order: sender id, nesos A UUID, nesos B UUID, then the
 * member list of A and the member list of B. Decoding reads the fields back in that same order.
 * compareTo gives competing proposals a total order, so holders of the same set of proposals pick
 * the same one.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;
import gsd.impl.UUIDs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * NESOS-DIVISION proposal: split the nesos into nesos A and nesos B with the given members.
 * Proposals are ordered by the sender's node UUID, then nesos A's UUID, so every member elects
 * the same one.
 */
public class NesosDivision implements Comparable<NesosDivision> {

    private OvernesiaNodeID sender;
    private UUID nesosA;
    private UUID nesosB;
    private ArrayList<OvernesiaNodeID> filiationNesosA;
    private ArrayList<OvernesiaNodeID> filiationNesosB;

    /**
     * Stores the given lists without copying them, so changes the caller makes afterwards show in
     * this proposal and in its encoding.
     */
    public NesosDivision(OvernesiaNodeID sender, UUID nesosA, UUID nesosB, ArrayList<OvernesiaNodeID> filiationNesosA, ArrayList<OvernesiaNodeID> filiationNesosB) {
        this.sender = sender;
        this.nesosA = nesosA;
        this.nesosB = nesosB;
        this.filiationNesosA = filiationNesosA;
        this.filiationNesosB = filiationNesosB;
    }

    public OvernesiaNodeID getSender() {
        return sender;
    }

    public UUID getNesosA() {
        return nesosA;
    }

    public UUID getNesosB() {
        return nesosB;
    }

    public ArrayList<OvernesiaNodeID> getFiliationNesosA() {
        return filiationNesosA;
    }

    public ArrayList<OvernesiaNodeID> getFiliationNesosB() {
        return filiationNesosB;
    }

    public int compareTo(NesosDivision o) {
        // A tie on the sender's UUID, as with two proposals from one node, falls back to nesos A's
        // UUID; proposals equal in both compare as 0.
        int ret = sender.getUUID().compareTo(o.sender.getUUID());
        return ret != 0 ? ret : nesosA.compareTo(o.nesosA);
    }

    public static ByteBuffer writeNesosDivisionToBuffer(NesosDivision msg) {
        // One ID for the sender plus one per member of either list, 32 bytes for the two nesos
        // UUIDs and 4 bytes for the two list counts; 2 and 3 members give 6 * ID + 36.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID * (1 + msg.filiationNesosA.size() + msg.filiationNesosB.size()) + 2 * IdLists.UUID_SIZE + 4);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.sender);
        UUIDs.writeUUIDToBuffer(buf, msg.nesosA);
        UUIDs.writeUUIDToBuffer(buf, msg.nesosB);
        IdLists.writeIds(buf, msg.filiationNesosA);
        IdLists.writeIds(buf, msg.filiationNesosB);
        buf.flip();
        return buf;
    }

    public static NesosDivision readNesosDivisionFromBuffer(ByteBuffer[] msg) {
        ByteBuffer buf = msg[0];
        // Java evaluates constructor arguments left to right, which is what makes these reads
        // follow the write order.
        return new NesosDivision(OvernesiaNodeID.readNodeIDFromBuffer(buf), UUIDs.readUUIDFromBuffer(buf), UUIDs.readUUIDFromBuffer(buf), IdLists.readIds(buf), IdLists.readIds(buf));
    }
}

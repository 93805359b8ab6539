/*
 * Packs a node's view of its own nesos and of its external side into one message: the originator's
 * id, a list of member ids and a list of nesos UUIDs. The public constructor reduces the external
 * neighbor ids to their nesos UUIDs, so only nesos identity travels for the external side. The
 * private constructor takes decoded lists as they are.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * NESOS-GOSSIP: the members of the originator's nesos that it knows, and the nesoi of its
 * external neighbors.
 */
public class NesosGossip {

    private OvernesiaNodeID originator;
    private ArrayList<OvernesiaNodeID> filiation;
    private ArrayList<UUID> externalNesoi;

    public NesosGossip(OvernesiaNodeID originator, Collection<OvernesiaNodeID> filiation, Collection<OvernesiaNodeID> externals) {
        // IdLists.nesoi keeps one entry per external neighbor, so two neighbors in the same nesos
        // send its UUID twice.
        this(originator, new ArrayList<OvernesiaNodeID>(filiation), IdLists.nesoi(externals));
    }

    private NesosGossip(OvernesiaNodeID originator, ArrayList<OvernesiaNodeID> filiation, ArrayList<UUID> externalNesoi) {
        this.originator = originator;
        this.filiation = filiation;
        this.externalNesoi = externalNesoi;
    }

    public OvernesiaNodeID getOriginator() {
        return originator;
    }

    public ArrayList<OvernesiaNodeID> getFiliation() {
        return filiation;
    }

    public ArrayList<UUID> getExternalNesoi() {
        return externalNesoi;
    }

    public static ByteBuffer writeNesosGossipToBuffer(NesosGossip msg) {
        // One ID for the originator and one per member, 16 bytes per nesos UUID and 4 bytes for
        // the two counts: 3 members and 2 nesoi take 4 * ID + 36.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID * (1 + msg.filiation.size()) + IdLists.UUID_SIZE * msg.externalNesoi.size() + 4);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.originator);
        IdLists.writeIds(buf, msg.filiation);
        IdLists.writeUUIDs(buf, msg.externalNesoi);
        buf.flip();
        return buf;
    }

    public static NesosGossip readNesosGossipFromBuffer(ByteBuffer[] msg) {
        ByteBuffer buf = msg[0];
        // The arguments follow the write order, and the decoded UUID list goes through the private
        // constructor so it isn't mapped a second time.
        return new NesosGossip(OvernesiaNodeID.readNodeIDFromBuffer(buf), IdLists.readIds(buf), IdLists.readUUIDs(buf));
    }
}

package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * REALLOCATE reply: the rebalancer and the members of the nesos the requester moves to.
 */
public class ReallocateReply {

    private OvernesiaNodeID sender;
    private ArrayList<OvernesiaNodeID> filiation;

    public ReallocateReply(OvernesiaNodeID sender, Collection<OvernesiaNodeID> filiation) {
        this.sender = sender;
        this.filiation = new ArrayList<OvernesiaNodeID>(filiation);
    }

    public OvernesiaNodeID getSender() {
        return sender;
    }

    public ArrayList<OvernesiaNodeID> getFiliation() {
        return filiation;
    }

    public static ByteBuffer writeReallocateReplyToBuffer(ReallocateReply msg) {
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID * (1 + msg.filiation.size()) + 2);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.sender);
        IdLists.writeIds(buf, msg.filiation);
        buf.flip();
        return buf;
    }

    public static ReallocateReply readReallocateReplyFromBuffer(ByteBuffer[] msg) {
        return new ReallocateReply(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), IdLists.readIds(msg[0]));
    }
}

/*
 * Carries the answer to a join as the sender's id followed by an IdLists id list. Writing returns
 * a flipped buffer ready to send, and reading consumes the first buffer of a received message in
 * the same order.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * JOIN reply: the accepting node and the members of its nesos.
 */
public class JoinReply {

    private OvernesiaNodeID sender;
    private ArrayList<OvernesiaNodeID> filiation;

    public JoinReply(OvernesiaNodeID sender, Collection<OvernesiaNodeID> filiation) {
        this.sender = sender;
        // Copies the given collection, so later changes to the caller's collection don't alter the
        // reply.
        this.filiation = new ArrayList<OvernesiaNodeID>(filiation);
    }

    public OvernesiaNodeID getSender() {
        return sender;
    }

    public ArrayList<OvernesiaNodeID> getFiliation() {
        return filiation;
    }

    public static ByteBuffer writeJoinReplyToBuffer(JoinReply msg) {
        // One ID for the sender, one ID per list entry and two bytes for the count: 4 members take
        // 5 * ID + 2.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID * (1 + msg.filiation.size()) + 2);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.sender);
        IdLists.writeIds(buf, msg.filiation);
        buf.flip();
        return buf;
    }

    public static JoinReply readJoinReplyFromBuffer(ByteBuffer[] msg) {
        return new JoinReply(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), IdLists.readIds(msg[0]));
    }
}

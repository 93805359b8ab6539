/*
 * Reuses JoinReply's fields and wire layout for a different message, so a buffer written by either
 * class decodes with the other and the bytes alone don't tell the two apart.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * REALLOCATE reply: the rebalancer and the members of the nesos the requester moves to, laid
 * out as a JOIN reply.
 */
public class ReallocateReply extends JoinReply {

    public ReallocateReply(OvernesiaNodeID sender, Collection<OvernesiaNodeID> filiation) {
        super(sender, filiation);
    }

    public static ByteBuffer writeReallocateReplyToBuffer(ReallocateReply msg) {
        return writeJoinReplyToBuffer(msg);
    }

    public static ReallocateReply readReallocateReplyFromBuffer(ByteBuffer[] msg) {
        JoinReply reply = readJoinReplyFromBuffer(msg);
        // Rewraps the decoded JoinReply so callers get the subclass; the constructor copies the
        // list once more.
        return new ReallocateReply(reply.getSender(), reply.getFiliation());
    }
}

/*
 * Carries the id of a node asking to join, encoded as a single node id of exactly IdLists.ID
 * bytes; write and read mirror each other.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;

/**
 * JOIN request: a new node asks its contact to join the overlay.
 */
public class JoinRequest {

    private OvernesiaNodeID newNode;

    public JoinRequest(OvernesiaNodeID newNode) {
        this.newNode = newNode;
    }

    public OvernesiaNodeID getNewNode() {
        return newNode;
    }

    public static ByteBuffer writeJoinRequestToBuffer(JoinRequest msg) {
        // Sized for exactly one id; the flip then sets the limit at its end and moves the position
        // back to zero for sending.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.newNode);
        buf.flip();
        return buf;
    }

    public static JoinRequest readJoinRequestFromBuffer(ByteBuffer[] msg) {
        return new JoinRequest(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]));
    }
}

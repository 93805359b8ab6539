/*
 * Carries one node id, the peer asking to be linked, encoded as exactly IdLists.ID bytes. The
 * writer returns a flipped buffer, and the reader takes the id from the first buffer of a received
 * message.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;

/**
 * NESOS-NEIGHBORING request: a node asks a member of its nesos to link to it.
 */
public class NesosNeighboringRequest {

    private OvernesiaNodeID peer;

    public NesosNeighboringRequest(OvernesiaNodeID peer) {
        this.peer = peer;
    }

    public OvernesiaNodeID getPeer() {
        return peer;
    }

    public static ByteBuffer writeNesosNeighboringRequestToBuffer(NesosNeighboringRequest msg) {
        // Sized for exactly one id.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.peer);
        buf.flip();
        return buf;
    }

    public static NesosNeighboringRequest readNesosNeighboringRequestFromBuffer(ByteBuffer[] msg) {
        return new NesosNeighboringRequest(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]));
    }
}

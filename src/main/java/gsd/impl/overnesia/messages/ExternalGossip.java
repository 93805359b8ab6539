/*
 * Encodes and decodes an EXTERNAL-GOSSIP message: the originator's node id followed by the sample
 * through IdLists. The reader must consume the same order the writer produces.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * EXTERNAL-GOSSIP request or reply: a sample of ids for a shuffle of passive views.
 */
public class ExternalGossip {

    private OvernesiaNodeID originator;
    private ArrayList<OvernesiaNodeID> sample;

    public ExternalGossip(OvernesiaNodeID originator, ArrayList<OvernesiaNodeID> sample) {
        this.originator = originator;
        this.sample = sample;
    }

    public OvernesiaNodeID getOriginator() {
        return originator;
    }

    public ArrayList<OvernesiaNodeID> getSample() {
        return sample;
    }

    public static ByteBuffer writeExternalGossipToBuffer(ExternalGossip msg) {
        // The buffer holds one id for the originator and one for each sample entry, plus 2 more
        // bytes for what IdLists.writeIds adds.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID * (1 + msg.sample.size()) + 2);
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.originator);
        IdLists.writeIds(buf, msg.sample);
        buf.flip();
        return buf;
    }

    public static ExternalGossip readExternalGossipFromBuffer(ByteBuffer[] msg) {
        // Only the first buffer is read, and its position advances past the originator before the
        // sample is read.
        return new ExternalGossip(OvernesiaNodeID.readNodeIDFromBuffer(msg[0]), IdLists.readIds(msg[0]));
    }
}

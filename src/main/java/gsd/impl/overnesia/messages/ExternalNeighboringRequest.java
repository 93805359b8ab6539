/*
 * Carries an EXTERNAL-NEIGHBORING request: the sender's id, whether it is disconnected, two TTLs
 * and the list of nesoi it already knows. The public constructor derives that list from the
 * sender's external neighbors through IdLists.nesoi; the private one takes a decoded list as it
 * is. The wire layout is the id, a flag byte, the external TTL, the internal TTL and the UUID list
 * through IdLists, and the reader must keep that order. The decrease methods change the message in
 * place before it is forwarded again.
 */
package gsd.impl.overnesia.messages;

import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * EXTERNAL-NEIGHBORING request: a node looks for an external neighbor in a nesos it has no link
 * to. It walks external links while the external TTL lasts, then nesos links while the internal
 * TTL lasts.
 */
public class ExternalNeighboringRequest {

    private OvernesiaNodeID originalSender;
    /**
     * Built once per message and not copied by the getter, so callers share and can change this
     * list.
     */
    private ArrayList<UUID> knownNesoi;
    private boolean disconnected;
    private short externalTTL;
    private short internalTTL;

    /**
     * @param externals the sender's external neighbors, whose nesoi it knows already.
     * @param disconnected whether the sender has no external neighbor.
     */
    public ExternalNeighboringRequest(OvernesiaNodeID originalSender, Collection<OvernesiaNodeID> externals, boolean disconnected, short externalTTL, short internalTTL) {
        this(originalSender, disconnected, externalTTL, internalTTL, IdLists.nesoi(externals));
    }

    private ExternalNeighboringRequest(OvernesiaNodeID originalSender, boolean disconnected, short externalTTL, short internalTTL, ArrayList<UUID> knownNesoi) {
        this.originalSender = originalSender;
        this.knownNesoi = knownNesoi;
        this.disconnected = disconnected;
        this.externalTTL = externalTTL;
        this.internalTTL = internalTTL;
    }

    public OvernesiaNodeID getOriginalSender() {
        return originalSender;
    }

    public ArrayList<UUID> getKnownNesoi() {
        return knownNesoi;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public short getExternalTTL() {
        return externalTTL;
    }

    public void decreaseExternalTTL() {
        // There is no lower bound here; the count may go below zero, and any check on it is made
        // by the code that reads the TTL.
        externalTTL--;
    }

    public short getInternalTTL() {
        return internalTTL;
    }

    public void decreaseInternalTTL() {
        internalTTL--;
    }

    public static ByteBuffer writeExternalNeighboringRequestToBuffer(ExternalNeighboringRequest msg) {
        // The id, the flag byte and the two short TTLs take ID + 5 bytes; 2 more are reserved for
        // what IdLists.writeUUIDs adds beyond the UUIDs.
        ByteBuffer buf = ByteBuffer.allocate(IdLists.ID + 7 + IdLists.UUID_SIZE * msg.knownNesoi.size());
        OvernesiaNodeID.writeNodeIdToBuffer(buf, msg.originalSender);
        // The flag takes one byte: 1 when disconnected, 0 otherwise.
        buf.put((byte) (msg.disconnected ? 1 : 0));
        buf.putShort(msg.externalTTL);
        buf.putShort(msg.internalTTL);
        IdLists.writeUUIDs(buf, msg.knownNesoi);
        buf.flip();
        return buf;
    }

    public static ExternalNeighboringRequest readExternalNeighboringRequestFromBuffer(ByteBuffer[] msg) {
        ByteBuffer buf = msg[0];
        // Arguments are evaluated left to right, so the flag and then the external and internal
        // TTLs are read in the order they were written.
        return new ExternalNeighboringRequest(OvernesiaNodeID.readNodeIDFromBuffer(buf), buf.get() == 1, buf.getShort(), buf.getShort(), IdLists.readUUIDs(buf));
    }
}

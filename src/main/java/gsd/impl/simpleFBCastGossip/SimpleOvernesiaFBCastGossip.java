/*
 * Spreads a payload to every node by re-sending it on each overlay link, or walks it along random
 * links until its hop count runs out. Floods carry a 16-byte UUID header, which the recent set
 * uses to deliver each message once per node and drop echoes. Walks carry a 2-byte hop count that
 * drops by one at every step. Both start on the transport's queue, and receive dispatches by port
 * to the same flood and walk methods the senders use.
 */
package gsd.impl.simpleFBCastGossip;

import gsd.impl.Application;
import gsd.impl.Buffers;
import gsd.impl.Connection;
import gsd.impl.DataListener;
import gsd.impl.Transport;
import gsd.impl.UUIDs;
import gsd.impl.overnesia.Overnesia;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Broadcast by flooding the overlay's links, and random walks.
 *
 * ports[0] carries floods, headed by the message UUID; ports[1] carries walks, headed by the TTL.
 */
public class SimpleOvernesiaFBCastGossip implements DataListener {

    // How many recent message ids are kept to drop copies.
    private static final int MAX_IDS = 1000;

    private Random rand;
    private Transport net;
    private Overnesia overlay;
    private short floodPort;
    private short walkPort;
    private Application handler;

    /**
     * Read when the walk task runs.
     */
    private short ttl = 10; //Hops of a random walk.
    // Recent ids: adding a known one answers false.
    private Set<UUID> known = UUIDs.recentSet(MAX_IDS);

    public SimpleOvernesiaFBCastGossip(Random rand, Transport net, Overnesia overlay, short[] ports) {
        this.rand = rand;
        this.net = net;
        this.overlay = overlay;
        this.floodPort = ports[0];
        this.walkPort = ports[1];
        net.setDataListener(this, floodPort);
        net.setDataListener(this, walkPort);
    }

    public void handler(Application handler) {
        this.handler = handler;
    }

    /**
     * Floods the message to every node but this one.
     */
    public void broadcast(final ByteBuffer[] msg) {
        final UUID id = UUID.randomUUID();
        net.queue(new Runnable() {
            public void run() {
                // Registered before flooding so copies that return to the sender are dropped; the
                // sender does not deliver its own message.
                known.add(id);
                flood(id, msg, null);
            }
        });
    }

    /**
     * Sends the message on a random walk; the node where it ends delivers it.
     */
    public void propagateRandomWalk(final ByteBuffer[] msg) {
        net.queue(new Runnable() {
            public void run() {
                walk(ttl, msg, null);
            }
        });
    }

    public void receive(ByteBuffer[] msg, Connection info, short port) {
        if(port == floodPort){
            // Reading the id moves msg[0] past the header, so the handler and the re-flood see
            // only the payload.
            UUID id = UUIDs.readUUIDFromBuffer(msg[0]);
            if(known.add(id)){
                handler.deliver(msg);
                // Forwarded only on first arrival, and never back on the link it came in on.
                flood(id, msg, info);
            }
        }else{
            // Any port other than floodPort is taken as a walk; reading the hop count leaves
            // msg[0] at the payload.
            walk(msg[0].getShort(), msg, info);
        }
    }

    private void flood(UUID id, ByteBuffer[] msg, Connection from) {
        // The header is rebuilt from the id rather than copied, and the payload follows it.
        ByteBuffer buf = ByteBuffer.allocate(16 + Buffers.count(msg));
        UUIDs.writeUUIDToBuffer(buf, id);
        Buffers.copy(buf, msg);
        buf.flip();
        // The same buffer is handed to every link.
        for(Connection link : overlay.connections()){
            if(link != from){
                link.send(new ByteBuffer[]{buf}, floodPort);
            }
        }
    }

    private void walk(short hops, ByteBuffer[] msg, Connection from) {
        ArrayList<Connection> links = new ArrayList<Connection>(Arrays.asList(overlay.connections()));
        links.remove(from);
        // The walk ends here when its hops are spent or the only link leads back. With ttl 10 it
        // is forwarded carrying 9, 8, … 0, and the node that reads 0 delivers it after ten steps.
        // A node with no links delivers its own walk.
        if(hops <= 0 || links.isEmpty()){
            handler.deliver(msg);
            return;
        }
        ByteBuffer buf = ByteBuffer.allocate(2 + Buffers.count(msg));
        buf.putShort((short) (hops - 1));
        Buffers.copy(buf, msg);
        buf.flip();
        // One uniformly chosen link; nodes may be visited again, since nothing records them.
        links.get(rand.nextInt(links.size())).send(new ByteBuffer[]{buf}, walkPort);
    }
}

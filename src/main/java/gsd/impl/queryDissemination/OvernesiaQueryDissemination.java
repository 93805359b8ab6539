/*
 * Sends a query through the issuer's nesos and then, hop by hop, into other nesoi reached by
 * random external links. The payload is delivered at each node on its first arrival, and later
 * copies are dropped by id. Each query carries a 16-byte UUID and a 2-byte hop count; receive
 * reads them off, delivers the rest, and hands an untouched copy to crossExternal, which rewrites
 * only the hop count. Replies bypass the overlay and arrive on ports[3] with no header. Counters
 * and the id set are used under this object's lock, which multicast also takes from the
 * transport's queue.
 */
package gsd.impl.queryDissemination;

import gsd.appl.utils.DateTimeRepresentation;
import gsd.impl.Application;
import gsd.impl.Buffers;
import gsd.impl.Connection;
import gsd.impl.DataListener;
import gsd.impl.Transport;
import gsd.impl.UUIDs;
import gsd.impl.overnesia.Overnesia;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Query dissemination over the nesoi: a query spreads in the issuer's nesos, crosses external
 * links while its TTL lasts and spreads in each nesos it reaches. Replies go by UDP straight to
 * the issuer.
 *
 * A query is headed by its UUID and its TTL. ports[0] carries it in the issuer's nesos, ports[1]
 * over external links, ports[2] in the nesos it reached, and ports[3] carries the replies.
 */
public class OvernesiaQueryDissemination implements DataListener {

    // How many recent query ids are kept to drop copies.
    private static final int MAX_IDS = 1000;

    private Random rand;
    private Transport net;
    private Overnesia overlay;
    /**
     * Indexed 0 to 3 by role; the constructor registers this listener on each of them, and at
     * least four are needed.
     */
    private short[] ports;
    private Application handler;

    private short ttl = 3; //Nesos-to-nesos hops.
    private short fanout = 3; //External neighbors a query crosses to.
    // Recent ids: adding a known one answers false.
    private Set<UUID> known = UUIDs.recentSet(MAX_IDS);

    // Statistics.
    private int issued;
    /**
     * Copies counted per arrival port, duplicates included, indexed as in receive.
     */
    private int[] received = new int[3];
    private int duplicates;
    private int repliesSent;
    private int repliesReceived;

    public OvernesiaQueryDissemination(Random rand, Transport net, Overnesia overlay, short[] ports) {
        this.rand = rand;
        this.net = net;
        this.overlay = overlay;
        this.ports = ports;
        for(short port : ports){
            net.setDataListener(this, port);
        }
    }

    public void handler(Application handler) {
        this.handler = handler;
    }

    public void setTTL(short ttl) {
        this.ttl = ttl;
    }

    public void setFanout(short fanout) {
        this.fanout = fanout;
    }

    /**
     * Issues a query.
     */
    public void multicast(final ByteBuffer[] msg) {
        // The id is drawn by the caller, but it is registered and sent on the transport's queue.
        final UUID id = UUID.randomUUID();
        net.queue(new Runnable() {
            public void run() {
                synchronized(OvernesiaQueryDissemination.this){
                    issued++;
                    // Registering the id before sending makes copies that come back to the issuer
                    // count as duplicates; the issuer never delivers its own query.
                    known.add(id);
                    // ttl is read when the task runs, so a setTTL made between the call and the
                    // run applies.
                    ByteBuffer query = encode(id, ttl, msg);
                    send(query, overlay.getOvernesiaNesosView().values(), ports[0]);
                    crossExternal(query, ttl, null);
                }
            }
        });
    }

    /**
     * Sends a reply straight to the given address.
     */
    public synchronized void reply(ByteBuffer[] msg, InetSocketAddress dest) {
        repliesSent++;
        // No query header is added, so the receiver delivers these buffers as they are.
        net.udpSend(msg, ports[3], dest);
    }

    public synchronized void receive(ByteBuffer[] msg, Connection info, short port) {
        if(port == ports[3]){
            repliesReceived++;
            handler.deliver(msg);
            return;
        }
        // The duplicate is taken before the reads below, so it keeps the header at its start for
        // forwarding; msg[0] moves past the 18 header bytes, so handlers get only the payload.
        ByteBuffer query = msg[0].duplicate();
        UUID id = UUIDs.readUUIDFromBuffer(msg[0]);
        short hops = msg[0].getShort();
        // ports[0] counts as 0, ports[1] as 1 and anything else as 2, before the duplicate check.
        received[port == ports[0] ? 0 : port == ports[1] ? 1 : 2]++;
        // Every copy after the first is dropped here, before delivery or forwarding.
        if(!known.add(id)){
            duplicates++;
            return;
        }
        handler.deliver(msg);
        if(port == ports[1]){
            // Spread in this nesos, and on to the other external neighbors.
            send(query, overlay.getOvernesiaNesosView().values(), ports[2]);
        }
        // Every first arrival, whatever its port, may cross further, within the hop count read
        // from its header.
        crossExternal(query, hops, info);
    }

    /**
     * Sends the query, with one hop less, to at most fanout random external neighbors but the
     * one it came from, while its TTL lasts.
     */
    private void crossExternal(ByteBuffer query, short hops, Connection from) {
        // A query read with hops 0 stops here. With ttl 3 the issuer's crossing carries 2, the
        // next nesos sends 1, the one after sends 0, and the nesos that reads 0 spreads it without
        // crossing: three crossings.
        if(hops <= 0){
            return;
        }
        ArrayList<Connection> links = new ArrayList<Connection>(overlay.getOvernesiaExternalView().values());
        // The arrival link is removed when it is in the external view; from is null at the issuer.
        links.remove(from);
        ArrayList<Connection> chosen = new ArrayList<Connection>();
        // Draws without replacement: with 5 candidate links and fanout 3 it picks three distinct
        // links, and with 2 candidates it picks both.
        while(chosen.size() < fanout && links.size() > 0){
            chosen.add(links.remove(rand.nextInt(links.size())));
        }
        // Copies the whole query so the shared buffer stays untouched for the other sends.
        ByteBuffer next = ByteBuffer.allocate(query.remaining()).put(query.duplicate());
        // The absolute write at offset 16, just after the UUID, changes only the hop count and not
        // the position.
        next.putShort(16, (short) (hops - 1));
        next.flip();
        send(next, chosen, ports[1]);
    }

    private void send(ByteBuffer query, Collection<Connection> links, short port) {
        for(Connection link : links){
            link.send(new ByteBuffer[]{query}, port);
        }
    }

    private ByteBuffer encode(UUID id, short hops, ByteBuffer[] msg) {
        // 18 header bytes, 16 for the UUID and 2 for the hop count, go ahead of the payload.
        ByteBuffer buf = ByteBuffer.allocate(18 + Buffers.count(msg));
        UUIDs.writeUUIDToBuffer(buf, id);
        buf.putShort(hops);
        Buffers.copy(buf, msg);
        buf.flip();
        return buf;
    }

    /**
     * Prints one line of statistics.
     */
    public synchronized void flushStatistics(PrintStream printStream) {
        printStream.println("QSTAT " + DateTimeRepresentation.timeStamp() + " issued " + issued
                + " nesos " + received[0] + " external " + received[1] + " spread " + received[2]
                + " duplicates " + duplicates + " repliesSent " + repliesSent + " repliesReceived " + repliesReceived);
    }
}

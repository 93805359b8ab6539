/*
 * Runs all networking of a node on one Selector loop: accepting and opening TCP connections,
 * reading and writing their frames, and receiving UDP datagrams on the same address. Other threads
 * hand work to the loop with queue, which appends a task and wakes the selector, or with schedule,
 * whose Timer thread only queues the task, so listener callbacks and tasks never run at the same
 * time. Set the listeners before run starts; close ends the loop. A datagram carries the port and
 * the payload, a TCP frame the length, the port and the payload.
 */
package gsd.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TCP and UDP transport on one address. run() is the one event loop: every listener call and
 * every queued or scheduled task runs on it.
 */
public class Transport implements Runnable {

    private InetSocketAddress local;
    private Selector selector;
    private ServerSocketChannel server;
    private DatagramChannel udp;
    private volatile boolean udpActive;
    private volatile boolean closed;

    private ConnectionListener connectionListener;
    /**
     * A plain map, read on the loop as data arrives; listeners are expected to be set before
     * traffic starts.
     */
    private HashMap<Short, DataListener> dataListeners = new HashMap<Short, DataListener>();
    /**
     * Synchronized, because connections() may be called from any thread while the loop adds and
     * removes entries.
     */
    private Set<Connection> open = Collections.synchronizedSet(new LinkedHashSet<Connection>());
    private LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    /**
     * A daemon timer, so pending schedules do not keep the JVM alive.
     */
    private Timer timer = new Timer(true);

    /**
     * Listens on TCP at the local address.
     */
    public Transport(Random rand, InetSocketAddress local) throws IOException {
        this.local = local;
        selector = Selector.open();
        server = ServerSocketChannel.open();
        // SO_REUSEADDR lets a restarted node bind the port while old connections linger in
        // TIME_WAIT.
        server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        server.bind(local);
        server.configureBlocking(false);
        server.register(selector, SelectionKey.OP_ACCEPT);
    }

    public void run() {
        while(!closed){
            try {
                // Blocks until a key is ready or queue() or close() wakes the selector.
                selector.select();
                Runnable task;
                // Queued tasks run before the ready keys; a task that throws is reported and the
                // loop goes on.
                while((task = nextTask()) != null){
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while(keys.hasNext()){
                    SelectionKey key = keys.next();
                    // The selector never removes handled keys from the selected set itself, so
                    // each key is removed here or it would be handled again.
                    keys.remove();
                    try {
                        handle(key);
                    } catch (Exception e) {
                        // A key that is no longer valid means its connection was closed while
                        // being handled, so that exception is dropped quietly.
                        if(key.isValid()){
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // After close() the closed selector throws here; that is expected and not printed,
                // and the loop then ends.
                if(!closed){
                    e.printStackTrace();
                }
            }
        }
    }

    private Runnable nextTask() {
        synchronized(tasks){
            return tasks.poll();
        }
    }

    private void handle(SelectionKey key) throws IOException {
        if(key.isAcceptable()){
            SocketChannel ch = server.accept();
            // In non-blocking mode accept returns null when no connection is pending.
            if(ch != null){
                opened(new Connection(this, ch, (InetSocketAddress) ch.getRemoteAddress()));
            }
        }else if(key.channel() == udp){
            // 65536 bytes holds any UDP datagram, so none is cut off.
            ByteBuffer buf = ByteBuffer.allocate(65536);
            try {
                udp.receive(buf);
            } catch (IOException e) {
                udpActive = false;
                // close(null) tells the listener that the UDP socket failed and no longer
                // receives.
                connectionListener.close(null);
                return;
            }
            buf.flip();
            short port = buf.getShort();
            // The payload is copied into a buffer of its exact size so the listener sees only the
            // payload, without the port.
            deliver(ByteBuffer.allocate(buf.remaining()).put(buf).flip(), null, port);
        }else{
            Connection conn = (Connection) key.attachment();
            if(key.isConnectable()){
                try {
                    conn.channel.finishConnect();
                } catch (IOException e) {
                    // A failed connect never reaches opened(), so it is not in the open set; only
                    // the channel is closed and the peer reported.
                    conn.channel.close();
                    connectionListener.failed(conn.getPeer());
                    return;
                }
                opened(conn);
                return;
            }
            if(key.isReadable()){
                conn.read();
            }
            // read() may have closed the connection and cancelled the key, so validity is checked
            // before the write.
            if(key.isValid() && key.isWritable()){
                conn.flush();
            }
        }
    }

    private void opened(Connection conn) throws IOException {
        conn.channel.configureBlocking(false);
        // TCP_NODELAY sends small frames at once instead of waiting to batch them.
        conn.channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        // The key is stored before the listener hears of the connection, because flush needs it to
        // set the interest ops.
        conn.key = conn.channel.register(selector, SelectionKey.OP_READ, conn);
        open.add(conn);
        connectionListener.open(conn);
    }

    /**
     * Called by Connection.close once per connection, on whatever thread closed it.
     */
    void closed(Connection conn) {
        open.remove(conn);
        connectionListener.close(conn);
    }

    void deliver(ByteBuffer payload, Connection conn, short port) {
        DataListener listener = dataListeners.get(port);
        // Payloads for a port with no listener are dropped silently.
        if(listener != null){
            listener.receive(new ByteBuffer[]{payload}, conn, port);
        }
    }

    /**
     * Encodes the port and the payload, with the length in front for a TCP frame.
     */
    static ByteBuffer encode(ByteBuffer[] msg, short port, boolean framed) {
        // Example: a 10-byte payload for port 7 gives length 12 and a framed buffer of 16 bytes:
        // int 12, short 7, then the 10 payload bytes.
        int length = 2 + Buffers.count(msg);
        ByteBuffer ret = ByteBuffer.allocate(length + (framed ? 4 : 0));
        if(framed){
            ret.putInt(length);
        }
        ret.putShort(port);
        Buffers.copy(ret, msg);
        // The result is flipped, ready to be written.
        ret.flip();
        return ret;
    }

    /**
     * Runs the task on the loop.
     */
    public void queue(Runnable task) {
        synchronized(tasks){
            tasks.add(task);
        }
        // The wakeup makes a blocked select return so the task runs promptly, not on the next
        // network event.
        selector.wakeup();
    }

    /**
     * Runs the task on the loop after the given milliseconds.
     */
    public void schedule(final Runnable task, long ms) {
        // After close the timer is cancelled and would refuse new tasks, so schedules are dropped
        // here.
        if(closed){
            return;
        }
        timer.schedule(new TimerTask() {
            public void run() {
                queue(task);
            }
        }, ms);
    }

    /**
     * Connects to the address; the result arrives through open() or failed().
     */
    public void add(final InetSocketAddress addr) {
        // The connect runs as a task so the channel is opened and registered with the selector on
        // the loop thread.
        queue(new Runnable() {
            public void run() {
                SocketChannel ch = null;
                try {
                    ch = SocketChannel.open();
                    ch.configureBlocking(false);
                    Connection conn = new Connection(Transport.this, ch, addr);
                    // connect may finish at once, for example to a local address; otherwise the
                    // loop completes it when the key becomes connectable.
                    if(ch.connect(addr)){
                        opened(conn);
                    }else{
                        ch.register(selector, SelectionKey.OP_CONNECT, conn);
                    }
                } catch (IOException e) {
                    try {
                        if(ch != null){
                            ch.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    // The listener hears failed(addr) for a connect that fails at once, just as
                    // handle reports one that fails later.
                    connectionListener.failed(addr);
                }
            }
        });
    }

    public Connection[] connections() {
        // A copy taken under the set's lock, so callers may iterate it while connections open and
        // close.
        return open.toArray(new Connection[0]);
    }

    public InetSocketAddress id() {
        return local;
    }

    public void setDataListener(DataListener listener, short port) {
        dataListeners.put(port, listener);
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * Opens the UDP socket on the same address and port.
     */
    public void activateUDP() {
        try {
            udp = DatagramChannel.open();
            // TCP and UDP ports are separate, so the datagram socket binds the same address as the
            // server socket.
            udp.bind(local);
            udp.configureBlocking(false);
            udp.register(selector, SelectionKey.OP_READ);
            udpActive = true;
            // A select in progress sees the new socket only when it starts again.
            selector.wakeup();
        } catch (IOException e) {
            // On failure udpActive stays false, so udpSend keeps doing nothing.
            e.printStackTrace();
        }
    }

    public void deactivateUDP() {
        // The flag drops first so udpSend stops before the socket closes.
        udpActive = false;
        try {
            if(udp != null){
                udp.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isUDPActive() {
        return udpActive;
    }

    public void udpSend(ByteBuffer[] msg, short port, InetSocketAddress dest) {
        if(!udpActive){
            return;
        }
        try {
            // A send that fails is printed and not thrown, so a lost datagram never reaches the
            // caller.
            udp.send(encode(msg, port, false), dest);
        } catch (IOException e) {
            System.err.println("Exception: UDP send to " + dest + " failed: " + e);
        }
    }

    /**
     * Stops the loop and closes every socket.
     */
    public void close() {
        // The flag is set first so run() stops looping and does not print the exceptions the
        // closing sockets cause.
        closed = true;
        timer.cancel();
        try {
            selector.close();
            server.close();
            for(Connection c : connections()){
                // The channels are closed directly, not through Connection.close, so the
                // connection listener hears of none of these closes.
                c.channel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        deactivateUDP();
    }
}

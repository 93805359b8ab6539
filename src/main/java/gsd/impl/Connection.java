/*
 * Wraps one non-blocking TCP socket owned by Transport. Other threads call send, which queues an
 * encoded frame and asks the transport loop to flush; flush, read and the socket writes all run on
 * the loop. read collects bytes until a whole frame is present and hands each payload to
 * Transport.deliver. close runs once, flushes what it can, closes the socket and reports the close
 * to the transport.
 */
package gsd.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A TCP connection of the transport. Each frame is the length of the rest, the port and the
 * payload.
 */
public class Connection {

    // The overlay binds the peer here.
    public Object id;

    private Transport net;
    private InetSocketAddress peer;
    SocketChannel channel;
    SelectionKey key;

    /**
     * Frames wait here in order; this queue is the only thing that send, called from other
     * threads, shares with the loop.
     */
    private ConcurrentLinkedQueue<ByteBuffer> out = new ConcurrentLinkedQueue<ByteBuffer>();
    private ByteBuffer in = ByteBuffer.allocate(4096);
    /**
     * Volatile, because send and isActive read it from threads other than the loop.
     */
    private volatile boolean closed;

    /**
     * A single task object, so each send queues the same flush and a later run writes everything
     * queued so far.
     */
    private Runnable flushTask = new Runnable() {
        public void run() {
            flush();
        }
    };

    Connection(Transport net, SocketChannel channel, InetSocketAddress peer) {
        this.net = net;
        this.channel = channel;
        this.peer = peer;
    }

    /**
     * Sends a copy of the message to the listener of the given port at the peer; ignored once
     * closed.
     */
    public void send(ByteBuffer[] msg, short port) {
        if(closed){
            return;
        }
        // The message is encoded into its own buffer at once, so the caller may reuse its buffers
        // after send returns.
        out.add(Transport.encode(msg, port, true));
        net.queue(flushTask);
    }

    /**
     * Writes what the socket takes now; the rest waits for the socket to be writable.
     */
    void flush() {
        try {
            while(!out.isEmpty()){
                // A non-blocking write may take only part of the head frame; it stays at the head
                // so the order of frames holds.
                channel.write(out.peek());
                if(out.peek().hasRemaining()){
                    break;
                }
                out.poll();
            }
            if(!closed){
                // Write interest is on only while frames wait, so the selector does not report a
                // writable socket with nothing to send; once closed, the channel is being closed
                // and its key is no longer used.
                key.interestOps(out.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
        } catch (IOException e) {
            close();
        }
    }

    /**
     * Reads what arrived and delivers each whole frame.
     */
    void read() {
        try {
            // A negative count means the peer closed its side of the stream.
            if(channel.read(in) < 0){
                close();
                return;
            }
        } catch (IOException e) {
            close();
            return;
        }
        // The buffer is kept in write mode between calls; the flip switches it to read mode for
        // parsing the frames.
        in.flip();
        // A frame is complete when 4 + length bytes are present: a length of 10 needs 14 bytes, of
        // which 2 are the port and 8 the payload.
        while(!closed && in.remaining() >= 4 && in.remaining() >= 4 + in.getInt(in.position())){
            int length = in.getInt();
            short port = in.getShort();
            // The length covers the port too, so the payload is length - 2 bytes.
            ByteBuffer payload = ByteBuffer.allocate(length - 2);
            in.get(payload.array());
            net.deliver(payload, this, port);
        }
        // need is the size of the partial frame at the front, or 0 when even its length is
        // incomplete.
        int need = in.remaining() >= 4 ? 4 + in.getInt(in.position()) : 0;
        // A frame longer than the buffer gets a buffer of exactly its size: a frame of length 5000
        // needs 5004 > 4096; the leftover bytes are copied in and the new buffer stays in write
        // mode, as the next read needs.
        if(need > in.capacity()){
            in = ByteBuffer.allocate(need).put(in);
        }else{
            // compact moves the leftover bytes of a partial frame to the front and returns the
            // buffer to write mode.
            in.compact();
        }
    }

    /**
     * Closes the connection and tells the listener, once, before it returns.
     */
    public void close() {
        // The check and the set happen together under the lock, so with concurrent callers only
        // the first goes on to flush, close and notify.
        synchronized(this){
            if(closed){
                return;
            }
            closed = true;
        }
        // The last frames, such as a disconnect request, still go out if the socket takes them.
        flush();
        try {
            // Closing the channel also cancels its selector key, so the loop stops reporting this
            // connection.
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Transport removes the connection from its open set and tells the connection listener.
        net.closed(this);
    }

    public boolean isActive() {
        return !closed;
    }

    public InetSocketAddress getPeer() {
        return peer;
    }
}

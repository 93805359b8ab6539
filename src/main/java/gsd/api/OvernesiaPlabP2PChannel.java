/*
 * Builds one node's protocol stack on a single Transport and offers it as a blocking, readable
 * channel. The constructor wires an Overnesia overlay, a gossip broadcaster and a query
 * dissemination layer to the same Transport and Random. Both upper layers hand every delivered
 * message to enqueue, which appends it to one FIFO queue. read waits on the channel's monitor
 * until that queue has a message or the channel closes, then copies the oldest message into the
 * caller's buffer. The transport runs on its own daemon thread, and connect starts the overlay.
 */
package gsd.api;

import gsd.appl.Parameter;
import gsd.common.OvernesiaNodeID;
import gsd.impl.Application;
import gsd.impl.Buffers;
import gsd.impl.Config;
import gsd.impl.Transport;
import gsd.impl.overnesia.Overnesia;
import gsd.impl.overnesia.OvernesiaA;
import gsd.impl.queryDissemination.OvernesiaQueryDissemination;
import gsd.impl.simpleFBCastGossip.SimpleOvernesiaFBCastGossip;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.InterruptibleChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;
import java.util.Random;

public 
class OvernesiaPlabP2PChannel extends Config
		implements InterruptibleChannel, ReadableByteChannel
{
	
	// Protocol state
	private Random rand= null;
	/**
	 * Shared by the overlay and both dissemination layers; its run method drives network I/O on
	 * thread t.
	 */
	private Transport net = null;
	private SimpleOvernesiaFBCastGossip gossip = null;
    private OvernesiaQueryDissemination queryDissemination = null;
	private Overnesia overlay = null;
	
	/**
	 * Set once by close and never cleared; read checks it both before and after waiting.
	 */
	private boolean isClosed;
	/**
	 * When true, broadcast also queues the message for local reads; it stays false until
	 * setLoopbackMode is called.
	 */
	private boolean loopback;
	/**
	 * When false, read refuses a message larger than the caller's buffer; when true, the message
	 * is handed to Buffers.copy anyway.
	 */
	private boolean truncate;

	// A LinkedList is used as a read queue
	private LinkedList<ByteBuffer[]> queue= new LinkedList<ByteBuffer[]>();

    private Thread t;
    
    /**
	 * Creates a new channel bound to the given local address.
	 */
	public OvernesiaPlabP2PChannel(InetSocketAddress local) throws IOException
	{
		rand = new Random();

		net = new Transport(rand, local);
		// Built before gossip and query dissemination because both take it as a constructor
		// argument; each layer gets its own fixed array of short values.
		overlay = new OvernesiaA(
				rand, 
				net,
				new short[] {
                        101,
                        102,
                        103,
                        201,
                        202,
                        301,
                        302,
                        309,
                        401,
                        501,
                        601,
                        602,
                        701,
                        702,
                        709,
                        901
				},
                toModelnetAddr(local));       		
		
		gossip = new SimpleOvernesiaFBCastGossip(rand, net, overlay, new short[] {
                        1001,
                        1002
				});
		// Gossip deliveries and query deliveries both go to enqueue, so readers see one mixed FIFO
		// stream and must tell the messages apart themselves.
		gossip.handler(new Application()
		{
			public void deliver(final ByteBuffer[] buf)
			{
				enqueue(buf);
			}
		});
		
        queryDissemination = new OvernesiaQueryDissemination(
                rand,
                net,
                overlay,
                new short[] {
                        2001,
                        2002,
                        2003,
                        2004
                });

        queryDissemination.handler(new Application() {
        	public void deliver(final ByteBuffer[] buf)
            {
            	enqueue(buf);
            }
       });
        
		
		// Started last, so both handlers are installed before any delivery; as a daemon thread it
		// does not keep the JVM alive on its own.
		t= new Thread(net);
		t.setDaemon(true);
		t.start();
	}

	public synchronized boolean isOpen()
	{
		return !isClosed;
	}

	/**
	 * A second call does nothing. notifyAll wakes every reader blocked in read, and each of them
	 * then throws AsynchronousCloseException.
	 */
	public synchronized void close()
	{
		if (isClosed)
			return;
		isClosed = true;
		notifyAll();

		net.close();
	}

	/**
	 * In loopback mode the same array that was sent is also queued, so a local reader gets the
	 * very buffers the caller passed.
	 */
	public synchronized void broadcast(final ByteBuffer[] msg) throws ClosedChannelException
	{
		gossip.broadcast(msg);
		if (loopback) enqueue(msg);
	}

    public synchronized void disseminateQuery(final ByteBuffer[] msg) throws ClosedChannelException
    {
        queryDissemination.multicast(msg);
    }

    public synchronized void replyToQuery(final ByteBuffer[] msg, InetSocketAddress dest) throws ClosedChannelException
    {
    	queryDissemination.reply(msg, dest);
    }

    public synchronized void randomWalk(final ByteBuffer[] msg) {
    	gossip.propagateRandomWalk(msg);
    }

    
    public synchronized void flushStatistics(final PrintStream printStream) {
    	queryDissemination.flushStatistics(printStream);
    }

	public synchronized void flushOvernesia(final PrintStream printStream, long epoch) {
		overlay.flushStatistics(printStream, epoch);
	}

    public synchronized void applyReconfiguration(final Parameter param) {
    	param.execute(queryDissemination);
    }
    
	/**
	 * Returns whatever Buffers.copy reports for the oldest queued message. An interrupt while
	 * waiting closes the whole channel before ClosedByInterruptException is thrown.
	 */
	public synchronized int read(final ByteBuffer msg)
		throws ClosedChannelException,ClosedByInterruptException,AsynchronousCloseException
	{
		if (isClosed)
			throw(new ClosedChannelException());

		try
		{
			while (queue.isEmpty() && !isClosed)
				wait();
		}catch (final InterruptedException ie)
		{
			close();
			throw(new ClosedByInterruptException());
		}

		// A close during the wait wins even when messages are still queued.
		if (isClosed)
			throw(new AsynchronousCloseException());

		// The message is only peeked here, so one refused for size stays at the head, and every
		// later read fails the same way until truncate mode is on or a larger buffer is passed.
		ByteBuffer[] buf= queue.getFirst();
		if ((msg.remaining() < Buffers.count(buf)) && !truncate)
			throw(new BufferOverflowException());
		else
		{
			buf= queue.removeFirst();
			return Buffers.copy(msg, buf);
		}
	}

	/**
	 * notify wakes a single waiting reader, which matches the single message added.
	 */
	private synchronized void enqueue(final ByteBuffer[] buf)
	{
		queue.add(buf);
		notify();
	}

	public InetSocketAddress getLocalSocketAddress()
	{
		return net.id();
	}

	/**
	 * A null peer starts the overlay with no contact; otherwise the node joins through the peer's
	 * address after toModelnetAddr converts it.
	 */
	public void connect(final InetSocketAddress peer)
	{
		if (peer != null)
			overlay.init(toModelnetAddr(peer));
		else
			overlay.init();
	}

	public synchronized boolean getLoopbackMode()
	{
		return loopback;
	}

	public synchronized void setLoopbackMode(final boolean mode)
	{
		this.loopback= mode;
	}

	public synchronized void setTruncateMode(final boolean mode)
	{
		this.truncate= mode;
	}

	public synchronized boolean getTruncateMode()
	{
		return truncate;
	}

	public Overnesia getOverlayInstance() {
		return overlay;
	}
	
	/**
	 * Not synchronized; it reads the overlay's id directly.
	 */
	public OvernesiaNodeID getGossipNodeID()
	{
		return overlay.getId();
	}
	
	public Transport getTransport()
	{
		return net;
	}
	
	/**
	 * Exposed so other components can draw from the channel's own Random instance.
	 */
	public Random getRand()
	{
		return rand;
	}

}

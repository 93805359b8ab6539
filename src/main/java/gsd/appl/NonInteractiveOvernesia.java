/*
 * Runs one overlay node, with no user interaction except an optional command reader on the primary
 * node. main picks the role by comparing the local address with the contact host. The constructor
 * opens an OvernesiaPlabP2PChannel, starts a Periodic that logs and flushes an ALIVE line, and
 * opens three log files per host. execute connects the channel; on the primary it also starts a
 * stdin thread that turns commands into binary messages. It then loops forever, reading messages
 * and dispatching on their leading short opcode, and raises the shared epoch from received
 * filiation and overlay-flush messages.
 */
package gsd.appl;

import gsd.api.OvernesiaPlabP2PChannel;
import gsd.appl.tests.ExperimentalTest;
import gsd.appl.utils.DateTimeRepresentation;
import gsd.common.OvernesiaNodeID;
import gsd.impl.Config;
import gsd.impl.Periodic;
import gsd.impl.UUIDs;
import gsd.impl.overnesia.Overnesia;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.UUID;

/**
 * Executa o programa Overnesia de forma não interativa.
 *
 */
public class NonInteractiveOvernesia extends Config {

    private InetSocketAddress myId;
    private InetSocketAddress contactId;

    private OvernesiaPlabP2PChannel channel;
    private Periodic aliveOperation;
    /**
     * Volatile because the receive loop updates it while the stdin thread and the Periodic read
     * it; each received epoch e raises it to at least e + 1.
     */
    public volatile long epoch;

    // Log files
    private PrintStream out;
    /**
     * Holds query events and query-dissemination statistics; opened by initializeFiles.
     */
    private PrintStream query;
    private PrintStream overlay;
    private Thread cmdLine;

    // Messages opcode
    public short filiationRequestID = 1;
    /**
     * Every message starts with one of these shorts, and the receive loop in execute matches on
     * it, so sender and receiver must agree on each value.
     */
    public short queryRequestID = 2;
    public short queryReplyID = 3;
    public short sendQueryRequestID = 4;
    public short flushQueryDisseminationRequestID = 5;
    public short reconfigureParameterID = 6;
    public short flushOvernesiaRequestID = 7;

    /**
     * Created only on the primary node; it runs the ExperimentalTest tasks scheduled by the test
     * command.
     */
    private Timer operations;

    /**
     * Creates a node that joins the overlay through the given contact.
     */
    public
    NonInteractiveOvernesia(
            final InetSocketAddress myId, final InetSocketAddress contact)
            throws UnknownHostException, FileNotFoundException {
        // Stack traces from this node then go to standard output with its other messages; the
        // primary-node constructor does not redirect them.
        System.setErr(System.out);

        contactId = contact;
        this.myId = myId;

        try {
            // If the channel cannot be opened, the process exits with status 1.
            channel = new OvernesiaPlabP2PChannel(this.myId);
        } catch (IOException e1) {
            e1.printStackTrace();
            System.exit(1);
        }

        // Runs debugOperation on the channel's Transport and Random, so the logs get flushed
        // without any help from the receive loop.
        aliveOperation = new Periodic(channel.getRand(), channel.getTransport(), 3600000 , 0) {
            public void run() {
                debugOperation();
            }
        };
        aliveOperation.start();

        // The logs are opened after the channel exists, so a FileNotFoundException leaves the
        // constructor while the transport thread is already running.
        epoch = 0;
        initializeFiles();
    }

    /**
     * Creates the primary node, which has no contact and reads commands from stdin.
     */
    public
    NonInteractiveOvernesia(
            final InetSocketAddress myId)
            throws UnknownHostException, FileNotFoundException {
        // A null contact makes execute start a new overlay and run the stdin command reader.
        contactId = null;
        this.myId = myId;

        try {
            channel = new OvernesiaPlabP2PChannel(this.myId);
        } catch (IOException e1) {
            e1.printStackTrace();
            System.exit(1);
        }

        aliveOperation = new Periodic(channel.getRand(), channel.getTransport(), 3600000 , 0) {
            public void run() {
                debugOperation();
            }
        };
        aliveOperation.start();

        epoch = 0;
        initializeFiles();
    }

    private void initializeFiles() throws FileNotFoundException {
        // Files are named after the local host name, and FileOutputStream truncates them on every
        // start.
        out = new PrintStream(new FileOutputStream("./" + myId.getHostName() + "_alive.log"));
        overlay = new PrintStream(new FileOutputStream("./" + myId.getHostName() + "_overlay.log"));
        query = new PrintStream(new FileOutputStream("./" + myId.getHostName() + "_query.log"));

        addToOutLog("ACTIV", myId.getHostName() + " " + myId.getAddress() + ":" + myId.getPort());
    }

    public
    void addToOutLog(
    		String oper, String msg) {
        // Every log line is the operation tag, a timestamp and the message, separated by single
        // spaces.
        String line = oper + " " + DateTimeRepresentation.timeStamp() + " " + msg;
        out.println(line);
    }

    public
    void addToQueryLog(
    		String oper, String msg) {
        String line = oper + " " + DateTimeRepresentation.timeStamp() + " " + msg;
        query.println(line);
    }

    public
    void addToOverlayLog(
    		String oper, String msg) {
        String line = oper + " " + DateTimeRepresentation.timeStamp() + " " + msg;
        overlay.println(line);
    }

    /**
     * Operacao que serve para atualizar os arquivos de log.
     *
     */
    public
    boolean debugOperation() {
    	// Records the node id and current epoch, then flushes all three logs so the files hold
    	// every line written so far; it always returns true.
    	addToOutLog("ALIVE", channel.getOverlayInstance().getId() + " " + epoch);

    	// Alive files
    	out.flush();
    	overlay.flush();
    	query.flush();

        return true;
    }

    public void execute() {
        System.out.println("My id: " + myId.toString());

        channel.connect(contactId);

        // Only the primary node creates the test timer and reads commands.
        if (contactId == null) {
        	operations = new Timer();

        	// Read from command line stdin in case it is attached
        	final NonInteractiveOvernesia appl = this;
        	cmdLine = new Thread() {
        		public void run() {
        			// Reads one command per line; end of input ends only this thread, and the
        			// receive loop keeps running.
        			BufferedReader r= new BufferedReader(new InputStreamReader(System.in));
        			try
        			{
        				while (true)
        				{
        					String cmd= r.readLine();
        					if (cmd == null) {
        						break;
        					} else if (cmd.equalsIgnoreCase("bcast")) {
                                addToOutLog("BCSND", "Filiation Request");
                                // Filiation request layout: the opcode short, the sender's node
                                // id, then the sender's epoch as a long.
                                ByteBuffer msg = ByteBuffer.allocate(48);
                                msg.putShort(filiationRequestID);
                                OvernesiaNodeID.writeNodeIdToBuffer(msg, channel.getGossipNodeID());
                                msg.putLong(epoch);

                                // flip sets the limit to the bytes written and the position to 0,
                                // so only the filled part is sent.
                                msg.flip();
                                channel.broadcast(new ByteBuffer[]{msg});

        					} else if (cmd.equalsIgnoreCase("query")) {
        						// A fresh UUID names the query, so its replies can be matched to
        						// it in the query log.
        						UUID uuid = UUID.randomUUID();

        						addToOutLog("QRSND", "Query Request");
        						addToQueryLog("QRSND", uuid.toString());

                                ByteBuffer msg = ByteBuffer.allocate(56);
                                msg.putShort(queryRequestID);
                                OvernesiaNodeID.writeNodeIdToBuffer(msg, channel.getGossipNodeID());
                                UUIDs.writeUUIDToBuffer(msg, uuid);
                                msg.flip();

                                // Sent through query dissemination rather than gossip; each
                                // receiver answers with a queryReplyID message.
                                channel.disseminateQuery(new ByteBuffer[]{msg});
        					} else if (cmd.equalsIgnoreCase("random")) {
        						UUID uuid = UUID.randomUUID();

        						addToOutLog("QRGEN", "Random Query Request " + uuid);

                                ByteBuffer msg = ByteBuffer.allocate(56);
                                msg.putShort(sendQueryRequestID);
                                OvernesiaNodeID.writeNodeIdToBuffer(msg, channel.getGossipNodeID());
                                UUIDs.writeUUIDToBuffer(msg, uuid);
                                msg.flip();

                                // Sent on a random walk; the node that receives it issues its own
                                // query for this UUID.
                                channel.randomWalk(new ByteBuffer[]{msg});
        					} else if (cmd.equalsIgnoreCase("flush")) {
        				        addToOutLog("FLUSH", "Send Flush Request");

                                // Two bytes hold just the opcode; each receiver writes its
                                // query-dissemination statistics to its own query log.
                                ByteBuffer msg = ByteBuffer.allocate(2);
                                msg.putShort(flushQueryDisseminationRequestID);
                                msg.flip();

                                channel.broadcast(new ByteBuffer[]{msg});
        					} else {
        						try {
        						StringTokenizer st = new StringTokenizer(cmd, " ");
        						// A missing word throws NoSuchElementException, which is caught
        						// below.
        						String token = st.nextToken();
        						if (token.equalsIgnoreCase("test")) {
                                    // Start timer for experimental tests
                                    ExperimentalTest experiment = ExperimentalTest.getTestInstance(st.nextToken(), appl, channel);
                                    // getTestInstance returns null for a test name it does not
                                    // know; otherwise the test runs at once and then repeats every
                                    // getInterval() on the shared timer.
                                    if (experiment == null) {
                                        System.out.println("Unrecognized command: " + cmd);
                                    } else
                                        operations.schedule(experiment, 0, experiment.getInterval());
                                } else if (token.equalsIgnoreCase("set")) {
                                    // Expects "set parameter <name> <value>"; a value outside the
                                    // short range, such as 40000, throws NumberFormatException.
                                    if (st.nextToken().equalsIgnoreCase("parameter")) {
                                        short parameterCode = Parameter.encode(st.nextToken());
                                        short value = Short.parseShort(st.nextToken());
                                        
                                        // A code of -1 sends nothing and prints nothing.
                                        if (parameterCode != -1) {
                                            addToOutLog("BCSND", "Set Parameter " + parameterCode + " " + value);

                                            // Six bytes: the opcode, the parameter code and the
                                            // value, each a two-byte short.
                                            ByteBuffer msg = ByteBuffer.allocate(6);
                                            msg.putShort(reconfigureParameterID);
                                            msg.putShort(parameterCode);
                                            msg.putShort(value);
                                            msg.flip();

                                            channel.broadcast(new ByteBuffer[]{msg});
                                        }
						}
						else
							System.out.println("Unrecognized command: " + cmd);
					} else
						System.out.println("Unrecognized command: "
								+ cmd);
						} catch (NoSuchElementException | NumberFormatException e) {
							// A missing word or a non-numeric value: the command is not run and the next one is read.
							System.out.println("Unrecognized command: " + cmd);
						}
				}
			}
		} catch (Exception e) {
			// Any other exception, such as a ClosedChannelException from the channel, stops only
			// the command reader.
			e.printStackTrace();
			System.out.println("Input cmd line is off...");
		}
	}
};

cmdLine.start();
}

try {
	while (true) {
		// A fresh 1024-byte buffer is used for each message. With truncate mode off, a queued
		// message needing more room makes read throw, which ends this loop through the catch
		// below.
		ByteBuffer bb= ByteBuffer.allocate(1024);
		channel.read(bb);
		// rewind resets the position to 0 so decoding starts at the opcode; the limit stays at
		// capacity, so reads are bounded by 1024 bytes, not by the message length.
		bb.rewind();

		final short op_code = bb.getShort();
		if (op_code == this.filiationRequestID) {
			OvernesiaNodeID sender = OvernesiaNodeID.readNodeIDFromBuffer(bb);
			long recv_epoch = bb.getLong();
			// The epoch becomes one past the highest seen. With a local epoch of 3, a received 5
			// gives 6, while a received 2 gives 3, which does not exceed 3, so the epoch stays 3.
			recv_epoch++;
			if (this.epoch < recv_epoch)
				this.epoch = recv_epoch;

			addToOutLog("BCRCV", "Filiation Request " + sender);
			printFiliation(sender);
		} else if (op_code == this.queryRequestID) {
			OvernesiaNodeID sender = OvernesiaNodeID.readNodeIDFromBuffer(bb);
			UUID target = UUIDs.readUUIDFromBuffer(bb);

			addToOutLog("QRRCV", "Query Request " + sender);
			addToQueryLog("QRRCV", target + " " + sender);

			processQuery(sender, target);
		} else if (op_code == this.queryReplyID) {
			OvernesiaNodeID sender = OvernesiaNodeID.readNodeIDFromBuffer(bb);
			UUID target = UUIDs.readUUIDFromBuffer(bb);

			addToOutLog("QRPLY", "Query Reply " + sender);
			addToQueryLog("QRPLY", sender + " " + target);
		} else if (op_code == this.sendQueryRequestID) {
			OvernesiaNodeID sender = OvernesiaNodeID.readNodeIDFromBuffer(bb);
			UUID target = UUIDs.readUUIDFromBuffer(bb);
			
			addToOutLog("QRGRC", "Random Query Request Received for " + target + " issued by " + sender);
			
			// This node becomes the query's origin: it disseminates a normal query request with
			// its own node id and the received UUID, so the replies come back to it.
			addToOutLog("QRSND", "Query Request");
			addToQueryLog("QRSND", target.toString());
            
			ByteBuffer msg = ByteBuffer.allocate(56);
            msg.putShort(queryRequestID);
            OvernesiaNodeID.writeNodeIdToBuffer(msg, channel.getGossipNodeID());
            UUIDs.writeUUIDToBuffer(msg, target);
            msg.flip();

            channel.disseminateQuery(new ByteBuffer[]{msg});
            
		} else if (op_code == this.flushQueryDisseminationRequestID) {
            addToOutLog("FLUSH", "Received Flush Request");
			
		    channel.flushStatistics(query);
		} else if (op_code == this.flushOvernesiaRequestID) {
			// Only an epoch follows the opcode here; the same max-plus-one rule as for filiation
			// requests applies before the epoch is passed to the overlay.
			long recv_epoch = bb.getLong();
			recv_epoch++;
			if (this.epoch < recv_epoch)
				this.epoch = recv_epoch;

			addToOutLog("MSGFR", "Received Overnesia Flush Request");

		    channel.flushOvernesia(overlay, this.epoch);
        } else if (op_code == this.reconfigureParameterID) {
            // Argument order matches the sender: the parameter code first, then the value.
            Parameter param = new Parameter(bb.getShort(), bb.getShort());
            addToOutLog("BCRCV", "Received Set Parameter Request " + param);

		    channel.applyReconfiguration(param);
		} else {
			// An unknown opcode is logged, and the loop goes on to the next message.
			addToOutLog("ERROR", "Unrecognized operation code received: " + op_code);
		}
	}
} catch (final Exception ioe) {
	// Any exception closes the channel and returns from execute, which also stops message handling
	// on this node.
	ioe.printStackTrace();
	channel.close();
}
}

/**
 * Builds one multi-line OVFIL record: the epoch, this node's id, the three view sizes, the ids of
 * each view in that order, then counts of overlay, network and pending connections.
 */
private
void printFiliation(
		OvernesiaNodeID sender) {

	Overnesia ovlay = channel.getOverlayInstance();

	String line = epoch + "\n";
	line += ovlay.getId() + "\n";
	// NESOS Size, EXT Size, Passive Size
	line += ovlay.getNesosSize() + " " + ovlay.getExternalNeighborsSize()
	+ " " + ovlay.getPassiveViewSize() + "\n";

	for (OvernesiaNodeID id : ovlay.getNesosFiliation())
		line += id + "\n";

	for (OvernesiaNodeID id : ovlay.getExternalIDs())
		line += id + "\n";

	for (OvernesiaNodeID id : ovlay.getPassiveView())
		line += id + "\n";

	// Overlay connections, network connections, pending connections
	line += ovlay.connections().length + " "
	+ ovlay.network().connections().length + " "
	+ ovlay.pendingConns();

	addToOverlayLog("OVFIL", line);
}

/**
 * Replies straight to the querying node's socket address with opcode queryReplyID, echoing the
 * query UUID; a closed channel is logged as QRRYF instead of being thrown.
 */
private
synchronized
void processQuery(
		OvernesiaNodeID sender,
		UUID target) {
	try {
		ByteBuffer msg = ByteBuffer.allocate(56);
		msg.putShort(queryReplyID);
		OvernesiaNodeID.writeNodeIdToBuffer(msg, channel.getGossipNodeID());
		UUIDs.writeUUIDToBuffer(msg, target);
		msg.flip();

		channel.replyToQuery(new ByteBuffer[] { msg }, sender
				.getSocketAddress());

		addToOutLog("QRRYS", "Query Reply");
		addToQueryLog("QRRYS", "Query Reply" + sender + " " + target);
	} catch (ClosedChannelException ex) {
		ex.printStackTrace();

		addToOutLog("QRRYF", "Failed Query Reply");
		addToQueryLog("QRRYF", "Failed Query Reply" + sender + " "
				+ target);
	}
}

public
static
void main(
		final String[] args)
        throws UnknownHostException {
	// The local.host property overrides the machine's default address; both the node and its
	// contact use the same fixed port.
	String local = System.getProperty("local.host");
	InetSocketAddress myId = new InetSocketAddress(local == null ? InetAddress
			.getLocalHost() : InetAddress.getByName(local), 28349);
	InetSocketAddress contact = new InetSocketAddress(System.getProperty("contact.host", "203.0.113.11"),
			28349);

	try {
		// Only IP addresses are compared, so the node whose address matches the contact host
		// becomes the primary and starts the overlay alone.
		if (myId.getAddress().equals(contact.getAddress())) {
			System.out.println("Primary node is on-line.");
			NonInteractiveOvernesia t = new NonInteractiveOvernesia(myId);
			t.execute();
		} else {
			System.out.println("Node is on-line.");
			final NonInteractiveOvernesia t = new NonInteractiveOvernesia(
					myId, contact);
			t.execute();
		}
	} catch (final Exception e) {
		e.printStackTrace();
		System.exit(1);
	}
}
}

/*
 * Builds the periodic broadcasts the primary node sends during an experiment. getTestInstance
 * picks an anonymous subclass by name, and each subclass only writes its request bytes. On every
 * run the shared run() logs the send, flips the buffer, broadcasts it over the channel and then
 * increments the application's epoch, so each broadcast carries the epoch of its run and the next
 * one a higher value.
 */
package gsd.appl.tests;

import gsd.api.OvernesiaPlabP2PChannel;
import gsd.appl.NonInteractiveOvernesia;
import gsd.common.OvernesiaNodeID;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.TimerTask;

/**
 * An experimental test that the primary node runs every interval: each run broadcasts a request
 * with the epoch, then increments the epoch.
 */
public abstract class ExperimentalTest extends TimerTask {

    protected NonInteractiveOvernesia appl;
    protected OvernesiaPlabP2PChannel channel;
    private String request;

    /**
     * Private, so the only instances are the anonymous subclasses that getTestInstance creates.
     */
    private ExperimentalTest(NonInteractiveOvernesia appl, OvernesiaPlabP2PChannel channel, String request) {
        this.appl = appl;
        this.channel = channel;
        this.request = request;
    }

    /**
     * The test of the given name, or null for an unknown name.
     */
    public static ExperimentalTest getTestInstance(String name, NonInteractiveOvernesia appl, OvernesiaPlabP2PChannel channel) {
        // Names match without regard to case, so "Filiation" selects this test too.
        if (name.equalsIgnoreCase("filiation")) {
            // Filiation request: every node writes its views.
            return new ExperimentalTest(appl, channel, "Filiation Request") {
                protected ByteBuffer message() {
                    // 48 bytes is exactly the 2-byte request id, the 38-byte node id and the
                    // 8-byte epoch.
                    ByteBuffer msg = ByteBuffer.allocate(48);
                    msg.putShort(this.appl.filiationRequestID);
                    OvernesiaNodeID.writeNodeIdToBuffer(msg, this.channel.getGossipNodeID());
                    msg.putLong(this.appl.epoch);
                    return msg;
                }
            };
        } else if (name.equalsIgnoreCase("overnesia")) {
            // Overlay statistics request: every node writes its overlay statistics.
            return new ExperimentalTest(appl, channel, "Overnesia Flush Request") {
                protected ByteBuffer message() {
                    // 10 bytes is exactly the 2-byte request id and the 8-byte epoch.
                    ByteBuffer msg = ByteBuffer.allocate(10);
                    msg.putShort(this.appl.flushOvernesiaRequestID);
                    msg.putLong(this.appl.epoch);
                    return msg;
                }
            };
        }
        // Callers must check for null, because any other name gives no test.
        return null;
    }

    /**
     * The request, written and not yet flipped.
     */
    protected abstract ByteBuffer message();

    public long getInterval() {
        // Milliseconds, so a run every minute; the code that schedules the task reads this value.
        return 60000;
    }

    public void run() {
        appl.addToOutLog("BCSND", request);
        ByteBuffer msg = message();
        // message() leaves the position after the last byte, and flipping makes exactly the
        // written bytes readable by the send.
        msg.flip();
        try {
            channel.broadcast(new ByteBuffer[]{msg});
        } catch (ClosedChannelException e) {
            e.printStackTrace();
        }
        // The epoch advances even when the broadcast fails on a closed channel, so a failed epoch
        // is skipped, not retried.
        appl.epoch++;
    }
}

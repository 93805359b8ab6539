/*
 * Declares what an overlay offers: joining through a contact or starting alone, its open
 * connections, its neighbors keyed by node id, resetting its counters and its transport.
 */
package gsd.impl;

import gsd.common.NodeID;

import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * An overlay built on a transport.
 */
public interface OverlayNetwork {
    /**
     * Joins the overlay through the given contact.
     */
    void init(InetSocketAddress contact);
    /**
     * Starts a fresh overlay.
     */
    void init();
    Connection[] connections();
    HashMap<NodeID, Connection> getNeighbors();
    void resetCounters();
    Transport network();
}

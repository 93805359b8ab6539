/*
 * Callback for the payloads that arrive on one port.
 */
package gsd.impl;

import java.nio.ByteBuffer;

/**
 * Receives the payloads that arrive on a port; info is null for a UDP datagram.
 */
public interface DataListener {
    void receive(ByteBuffer[] msg, Connection info, short port);
}

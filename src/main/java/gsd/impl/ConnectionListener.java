/*
 * Callback for TCP connections that open, close or fail to connect.
 */
package gsd.impl;

import java.net.InetSocketAddress;

/**
 * Told of the connections that open, close or fail; close(null) tells that the UDP socket failed.
 */
public interface ConnectionListener {
    void open(Connection info);
    void close(Connection info);
    void failed(InetSocketAddress info);
}

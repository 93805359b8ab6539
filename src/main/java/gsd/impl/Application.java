/*
 * Callback through which a dissemination layer hands up delivered messages.
 */
package gsd.impl;

import java.nio.ByteBuffer;

/**
 * Receives the messages that a dissemination layer delivers.
 */
public interface Application {
    void deliver(ByteBuffer[] msg);
}

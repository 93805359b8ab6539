/*
 * Offers static helpers that treat an array of ByteBuffers as a single message: count measures it
 * and copy flattens it into one buffer. Neither helper moves the positions of the source buffers.
 */
package gsd.impl;

import java.nio.ByteBuffer;

/**
 * Helpers for messages kept as arrays of buffers.
 */
public class Buffers {

    /**
     * Bytes remaining in all the buffers.
     */
    public static int count(ByteBuffer[] msg) {
        int ret = 0;
        for(ByteBuffer b : msg){
            // remaining() does not move the position, so the buffers stay ready to be read.
            ret += b.remaining();
        }
        return ret;
    }

    /**
     * Copies what fits of src into dst, leaving the positions of src alone.
     * @return the number of bytes copied.
     */
    public static int copy(ByteBuffer dst, ByteBuffer[] src) {
        int ret = 0;
        for(ByteBuffer b : src){
            // The duplicate shares the bytes but has its own position and limit, so putting it
            // into dst leaves b unchanged.
            ByteBuffer part = b.duplicate();
            // The part is cut to what dst can still take: with 5 bytes free in dst and parts of 3
            // and 4 bytes, the copy takes 3 and then 2 and returns 5, and later parts copy 0.
            part.limit(part.position() + Math.min(part.remaining(), dst.remaining()));
            ret += part.remaining();
            dst.put(part);
        }
        return ret;
    }
}

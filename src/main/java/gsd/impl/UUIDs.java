/*
 * Writes UUIDs to buffers as 16 bytes and reads them back, mapping null to all-zero bits and back.
 * recentSet gives a bounded set that forgets the oldest UUIDs, for telling new UUIDs from ones
 * already seen.
 */
package gsd.impl;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Writes a UUID in 16 bytes; null is written as 16 zero bytes. Also keeps sets of recent UUIDs.
 */
public class UUIDs {

    public static void writeUUIDToBuffer(ByteBuffer buf, UUID uuid) {
        buf.putLong(uuid == null ? 0 : uuid.getMostSignificantBits());
        buf.putLong(uuid == null ? 0 : uuid.getLeastSignificantBits());
    }

    public static UUID readUUIDFromBuffer(ByteBuffer buf) {
        long most = buf.getLong();
        long least = buf.getLong();
        // All-zero bits read back as null, so a null written by writeUUIDToBuffer comes back as
        // null.
        if(most == 0 && least == 0){
            return null;
        }
        return new UUID(most, least);
    }

    /**
     * A set that keeps the max most recently added UUIDs: adding a known one answers false.
     */
    public static Set<UUID> recentSet(final int max) {
        // The map keeps insertion order and drops the eldest entry when an add pushes the size
        // past max: with max 2, adding a, b, c drops a, and adding b again returns false and does
        // not move b.
        return Collections.newSetFromMap(new LinkedHashMap<UUID, Boolean>() {
            protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
                return size() > max;
            }
        });
    }
}

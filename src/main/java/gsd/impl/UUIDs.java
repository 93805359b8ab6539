package gsd.impl;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Writes a UUID in 16 bytes; null is written as 16 zero bytes.
 */
public class UUIDs {

    public static void writeUUIDToBuffer(ByteBuffer buf, UUID uuid) {
        buf.putLong(uuid == null ? 0 : uuid.getMostSignificantBits());
        buf.putLong(uuid == null ? 0 : uuid.getLeastSignificantBits());
    }

    public static UUID readUUIDFromBuffer(ByteBuffer buf) {
        long most = buf.getLong();
        long least = buf.getLong();
        if(most == 0 && least == 0){
            return null;
        }
        return new UUID(most, least);
    }
}

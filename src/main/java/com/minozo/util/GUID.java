package com.minozo.util;

import java.util.UUID;

/**
 * A GUID is a globally unique identifier of 16 bytes, made from a random UUID.
 */
public final class GUID {

    /** The 16 bytes of the identifier */
    public final byte[] bytes;

    /**
     * Create a new, unique <code>GUID</code>.
     */
    public GUID() {
        UUID uuid = UUID.randomUUID();
        bytes = new byte[16];
        ByteUtil.overlay(uuid.getMostSignificantBits(), bytes, 0);
        ByteUtil.overlay(uuid.getLeastSignificantBits(), bytes, 8);
    }
}

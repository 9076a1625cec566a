package com.minozo.event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * The unit the event transports send: a header and an optional event.
 *
 * <p>Wire form, big-endian: type (1 octet), end point (8), sequence (8),
 * timestamp (8), event length N (4, 0 for no event), then N octets of the
 * event. The length lets a stream carry frames back to back.
 */
public class EventFrame {
    /**
     * Frame type names, indexed by type code
     */
    static final String[] TYPES = {"EVENT", "HEARTBEAT", "ACK", "NAK", "RETRANSMIT", "ADMIN", "EXPIRED", "BATCH", "FRAGMENT"};
    /**
     * Frame type (see TYPES)
     */
    public int type = 0;
    /**
     * End point of the sender
     */
    public long endPoint = 0L;
    /**
     * Sequence number of the frame
     */
    public long sequence = 0L;
    /**
     * Time the frame was sent (milliseconds since 1970)
     */
    public long timestamp = 0L;
    /**
     * The embedded event (may be null)
     */
    public Event event = null;
    /**
     * Address the frame was received from (not sent)
     */
    public InetAddress remoteAddress = null;
    /**
     * Port the frame was received from (not sent)
     */
    public int remotePort = 0;

    /**
     * Create an empty frame
     */
    public EventFrame() {
    }

    /**
     * Create a frame from its binary form
     *
     * @param data binary form
     * @throws IOException if the data is not a complete frame
     */
    public EventFrame(byte[] data) throws IOException {
        this(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * Read one frame from a stream
     *
     * @param in stream positioned at the start of a frame
     * @throws IOException if the frame cannot be read
     */
    public EventFrame(DataInputStream in) throws IOException {
        type = in.readUnsignedByte();
        endPoint = in.readLong();
        sequence = in.readLong();
        timestamp = in.readLong();
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Bad event length " + length);
        }
        if (length > 0) {
            byte[] data = new byte[length];
            in.readFully(data);
            event = new Event(data);
        }
    }

    /**
     * Return the binary form of this frame
     *
     * @return binary form
     */
    public byte[] getBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            byte[] data = event == null ? new byte[0] : event.getBytes();
            out.writeByte(type);
            out.writeLong(endPoint);
            out.writeLong(sequence);
            out.writeLong(timestamp);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * @return source address of the embedded event, or null
     */
    public EventAddress getSourceAddress() {
        return event != null ? event.getSource() : null;
    }

    /**
     * @return target address of the embedded event, or null
     */
    public EventAddress getTargetAddress() {
        return event != null ? event.getTarget() : null;
    }

    /**
     * Name of a frame type
     *
     * @param type type code
     * @return type name
     */
    public static String getTypeName(int type) {
        if (type > -1 && type < TYPES.length) return TYPES[type];
        return "UNKNOWN(" + type + ")";
    }

    /**
     * @return name of this frame's type
     */
    public String getTypeName() {
        return getTypeName(type);
    }
}

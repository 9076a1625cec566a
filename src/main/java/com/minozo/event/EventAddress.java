package com.minozo.event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * The address of an event channel: the network address and port where its node
 * can be reached, the end point of the node on the bus and the channel number
 * inside the node (-1 for the node as a whole). Events carry it in their SRC
 * and TGT fields.
 */
public class EventAddress {
    /**
     * Network address, or null if not known
     */
    private final InetAddress address;
    /**
     * Network port
     */
    private final int port;
    /**
     * End point identifier of the node
     */
    private final long endPoint;
    /**
     * Channel number within the node
     */
    private final int channel;

    /**
     * Create an event address
     *
     * @param address  network address (may be null)
     * @param port     network port
     * @param endPoint end point of the node
     * @param channel  channel number within the node
     */
    public EventAddress(InetAddress address, int port, long endPoint, int channel) {
        this.address = address;
        this.port = port;
        this.endPoint = endPoint;
        this.channel = channel;
    }

    /**
     * Create an event address with no network address
     *
     * @param endPoint end point of the node
     * @param channel  channel number within the node
     */
    public EventAddress(long endPoint, int channel) {
        this(null, 0, endPoint, channel);
    }

    /**
     * Create an event address from its binary form (see getBytes)
     *
     * @param data binary form
     * @throws IllegalArgumentException if the data is not a valid address
     */
    public EventAddress(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int alen = in.readUnsignedByte();
            if (alen > 0) {
                byte[] addr = new byte[alen];
                in.readFully(addr);
                address = InetAddress.getByAddress(addr);
            } else {
                address = null;
            }
            port = in.readUnsignedShort();
            endPoint = in.readLong();
            channel = in.readInt();
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid event address: " + e.getMessage());
        }
    }

    /**
     * Binary form: address length (1 octet, 0 for none), address, port (2
     * octets), end point (8 octets) and channel (4 octets), big-endian.
     *
     * @return binary form of this address
     */
    public byte[] getBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            if (address != null) {
                byte[] addr = address.getAddress();
                out.writeByte(addr.length);
                out.write(addr);
            } else {
                out.writeByte(0);
            }
            out.writeShort(port);
            out.writeLong(endPoint);
            out.writeInt(channel);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * @return network address (may be null)
     */
    public InetAddress getAddress() {
        return address;
    }

    /**
     * @return network port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return end point of the node
     */
    public long getEndPoint() {
        return endPoint;
    }

    /**
     * @return channel number within the node
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Addresses are equal when address, port, end point and channel are.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EventAddress)) return false;
        EventAddress other = (EventAddress) obj;
        return port == other.port && endPoint == other.endPoint && channel == other.channel
                && (address == null ? other.address == null : address.equals(other.address));
    }

    public int hashCode() {
        return (address == null ? 0 : address.hashCode()) ^ port ^ (int) (endPoint ^ (endPoint >>> 32)) ^ (channel * 31);
    }

    /**
     * @return esp://address:port/endpoint/channel
     */
    public String toString() {
        return "esp://" + (address == null ? "" : address.getHostAddress()) + ":" + port + "/" + endPoint + "/" + channel;
    }
}

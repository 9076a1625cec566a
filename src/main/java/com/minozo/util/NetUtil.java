package com.minozo.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The NetUtil class provides static helpers for network addresses.
 */
public final class NetUtil {

    /** No constructor because this is a static utility class. */
    private NetUtil() {
    }

    /**
     * Gets the IPv4 broadcast address of a host's subnet: the host address with every bit outside
     * the netmask set. 192.168.1.10 with 255.255.255.0 gives 192.168.1.255; 0.0.0.0 with 0.0.0.0
     * gives 255.255.255.255.
     *
     * @param host The host name or address.
     * @param netmask The subnet mask, e.g. "255.255.255.0".
     * @return The broadcast address.
     * @exception IllegalArgumentException If either is not an IPv4 address.
     */
    public static InetAddress getBroadcastAddress(String host, String netmask) {
        try {
            byte[] addr = InetAddress.getByName(host).getAddress();
            byte[] mask = InetAddress.getByName(netmask).getAddress();
            if (addr.length != 4 || mask.length != 4)
                throw new IllegalArgumentException("Broadcast address needs IPv4: " + host + "/" + netmask);
            for (int i = 0; i < 4; i++) {
                addr[i] = (byte) (addr[i] | ~mask[i]);
            }
            return InetAddress.getByAddress(addr);
        }
        catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown host or netmask: " + e.getMessage());
        }
    }
}

package com.minozo.network;

import java.net.DatagramPacket;

/**
 * The <code>IDatagramSink</code> interface should be implemented if you
 * wish to be a sink for datagram traffic.
 */
public interface IDatagramSink {
    /**
     * <code>service</code> serves the given packet and returns true if
     * successful.
     *
     * @param packet a <code>DatagramPacket</code>
     * @return a <code>boolean</code> value
     */
    public boolean service(DatagramPacket packet);
} // IDatagramSink

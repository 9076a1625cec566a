package com.minozo.network;

/**
 * The <code>IDatagramSource</code> interface should be implemented if you
 * wish to be a source for datagrams.
 */
public interface IDatagramSource {
    /**
     * <code>sendTo</code> is asked to send datagrams through the
     * given packet server.
     *
     * @param packetServer a <code>DatagramServer</code>
     */
    void sendTo(DatagramServer packetServer);
} // IDatagramSource

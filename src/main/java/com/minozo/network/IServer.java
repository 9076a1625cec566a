package com.minozo.network;

import java.net.InetAddress;
import java.net.Socket;

/**
 * <code>IServer</code> is an interface for servers that accept
 * connections and injected packets.
 */
public interface IServer {
    /**
     * <code>addConnection</code> adds the given connection to the
     * queue.
     *
     * @param socket a <code>Socket</code>
     */
    public void addConnection(Socket socket);

    /**
     * <code>udpReceive</code> is used to inject packets into the
     * server and have them serviced.
     *
     * @param sender a <code>String</code> identifying the sender
     * @param address an <code>InetAddress</code> address to reply to
     * @param data an <code>byte[]</code> value 
     * @return a <code>boolean</code> if successful
     */
    public boolean udpReceive(String sender, InetAddress address,
                          byte[] data);
} // IServer

package com.minozo.network.socket;

import com.minozo.network.IpNetwork;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>AccessControlList</code> decides which client addresses a
 * <code>SocketServer</code> accepts.  Entries are checked in the order they
 * were added and the first network containing the address decides; an
 * address matching no entry gets the default, which allows.
 */
public class AccessControlList {
    ///////////////////////////////////////////////////////////////////////////
    //PRIVATE VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    private final List entries = new ArrayList();

    private volatile boolean defaultAllow = true;

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>add</code> appends an entry for the given network.
     *
     * @param network an <code>IpNetwork</code>
     * @param allowed a <code>boolean</code> - true to accept the network's
     * addresses, false to refuse them
     */
    public synchronized void add(IpNetwork network, boolean allowed) {
        this.entries.add(new Object[] {network, Boolean.valueOf(allowed)});
    }

    /**
     * <code>setDefaultAllow</code> sets the answer for addresses that match
     * no entry.
     *
     * @param allow a <code>boolean</code> value
     */
    public void setDefaultAllow(boolean allow) {
        this.defaultAllow = allow;
    }

    /**
     * <code>isAllowed</code> returns true if the given address may connect.
     *
     * @param address an <code>InetAddress</code>
     * @return a <code>boolean</code> value
     */
    public synchronized boolean isAllowed(InetAddress address) {
        for (int i = 0; i < this.entries.size(); i++) {
            Object[] entry = (Object[])this.entries.get(i);

            if (((IpNetwork)entry[0]).contains(address)) {
                return (((Boolean)entry[1]).booleanValue());
            }
        }
        return (this.defaultAllow);
    }
} // AccessControlList

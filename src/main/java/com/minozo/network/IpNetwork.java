package com.minozo.network;

import java.net.InetAddress;

/**
 * <code>IpNetwork</code> is an IPv4 network given as an address with an
 * optional prefix length, e.g. <code>10.1.2.3</code> or
 * <code>127.0.0.0/8</code>.  A plain address is a network of one host.
 */
public class IpNetwork {
    ///////////////////////////////////////////////////////////////////////////
    //PRIVATE VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    private int network;

    private int mask;

    private String text;

    ///////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>IpNetwork</code> parses the given network.
     *
     * @param network a <code>String</code> - <code>a.b.c.d</code> or
     * <code>a.b.c.d/nn</code>
     * @exception IpAddressException if the network is wrongly formatted
     */
    public IpNetwork(String network)
        throws IpAddressException {
        if (network == null) {
            throw (new IpAddressException("No network given"));
        }
        this.text = network.trim();

        int slash = this.text.indexOf('/');
        int bits  = 32;

        if (slash >= 0) {
            bits = parseNumber(this.text.substring(slash + 1), 32);
        }
        // A zero prefix matches every address; Java shifts by the count modulo 32.
        this.mask    = (bits == 0) ? 0 : (-1 << (32 - bits));
        this.network = parseAddress((slash >= 0) ? this.text.substring(0, slash) : this.text) & this.mask;
    }

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>contains</code> returns true if the given address lies within
     * this network.  Addresses that are not IPv4 never match.
     *
     * @param address an <code>InetAddress</code>
     * @return a <code>boolean</code> value
     */
    public boolean contains(InetAddress address) {
        if (address == null) {
            return (false);
        }
        byte[] b = address.getAddress();

        if (b.length != 4) {
            return (false);
        }
        int value = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) |
                    ((b[2] & 0xff) << 8) | (b[3] & 0xff);

        return ((value & this.mask) == this.network);
    }

    ///////////////////////////////////////////////////////////////////////////
    //PRIVATE METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>parseAddress</code> turns a dotted quad into an int.
     */
    private int parseAddress(String address)
        throws IpAddressException {
        String[] parts = address.split("\\.", -1);

        if (parts.length != 4) {
            throw (new IpAddressException("Not an IPv4 address: '" + address + "'"));
        }
        int value = 0;

        for (int i = 0; i < 4; i++) {
            value = (value << 8) | parseNumber(parts[i], 255);
        }
        return (value);
    }

    /**
     * <code>parseNumber</code> reads a decimal number from 0 to max.
     */
    private int parseNumber(String number, int max)
        throws IpAddressException {
        boolean digits = (number.length() > 0) && (number.length() <= 3);

        for (int i = 0; digits && (i < number.length()); i++) {
            digits = (number.charAt(i) >= '0') && (number.charAt(i) <= '9');
        }
        if (!digits || (Integer.parseInt(number) > max)) {
            throw (new IpAddressException("Wrongly formatted network '" + this.text + "'"));
        }
        return (Integer.parseInt(number));
    }
} // IpNetwork

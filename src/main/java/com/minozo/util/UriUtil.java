package com.minozo.util;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * The UriUtil class provides static helpers for URIs: parsing, file paths, hosts, ports and
 * schemes.
 */
public final class UriUtil {

    /** Default port of the esp and udp schemes */
    private static final int UDP_PORT = 3657;

    /** Default port of the tcp scheme */
    private static final int TCP_PORT = 55290;

    /** No constructor because this is a static utility class. */
    private UriUtil() {
    }

    /**
     * Parses a URI.
     *
     * @param s The URI text.
     * @return The URI.
     * @exception IllegalArgumentException If the text is not a valid URI.
     */
    public static URI parse(String s) {
        return URI.create(s);
    }

    /**
     * Gets the file path of a file URI. In <code>file://src/test/x.xml</code> the part read as
     * the authority is the first path segment, so that URI gives the relative path
     * <code>src/test/x.xml</code>; <code>file:///abs/x.xml</code> gives <code>/abs/x.xml</code>.
     *
     * @param u The URI.
     * @return The path.
     */
    public static String getFilePath(URI u) {
        String path = (u.getPath() == null) ? "" : u.getPath();
        return (u.getAuthority() == null) ? path : u.getAuthority() + path;
    }

    /**
     * Gets the file a file URI names, as {@link #getFilePath(URI)} reads it.
     *
     * @param u The URI.
     * @return The file.
     */
    public static File getFile(URI u) {
        return new File(getFilePath(u));
    }

    /**
     * Gets the tcp URI of the same host and port.
     *
     * @param u The URI.
     * @return The URI with scheme tcp.
     * @exception IllegalArgumentException If no such URI can be built.
     */
    public static URI getTCPURI(URI u) {
        try {
            return new URI("tcp", null, u.getHost(), u.getPort(), null, null, null);
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Gets the address of the URI's host. A URI without a host gives the wildcard address.
     *
     * @param u The URI.
     * @return The address, or null if the host cannot be resolved.
     */
    public static InetAddress getHostAddress(URI u) {
        if (u.getHost() == null) return new InetSocketAddress(0).getAddress();
        try {
            return InetAddress.getByName(u.getHost());
        }
        catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Gets the default port of a scheme: 3657 for esp and udp, 55290 for tcp, otherwise 0 (any
     * free port).
     *
     * @param scheme The scheme.
     * @return The port.
     */
    public static int getPort(String scheme) {
        if ("esp".equalsIgnoreCase(scheme) || "udp".equalsIgnoreCase(scheme)) return UDP_PORT;
        if ("tcp".equalsIgnoreCase(scheme)) return TCP_PORT;
        return 0;
    }

    /**
     * Tells whether a URI names a datagram service: scheme udp or esp.
     *
     * @param u The URI.
     * @return true for udp and esp.
     */
    public static boolean isUdp(URI u) {
        return "udp".equalsIgnoreCase(u.getScheme()) || "esp".equalsIgnoreCase(u.getScheme());
    }
}

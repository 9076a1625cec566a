/*
 * Declares creation of client sockets, including one built over an existing socket, and of server
 * sockets with a backlog and optional bind address; every method may throw IOException.
 */
package com.minozo.network.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public interface ISocketFactory {
	
	public Socket createSocket (InetAddress addr, int port) throws IOException;
	public ServerSocket createServerSocket (int port, int backlog) throws IOException;
	public ServerSocket createServerSocket (int port, int backlog, InetAddress bindAddr) throws IOException;
	public Socket createSocket (Socket socket, String host, int port, boolean autoClose) throws IOException;

	
}

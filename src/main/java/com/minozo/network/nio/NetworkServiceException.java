/*
 * Carries network service failures as a ChainedException, with constructors for a message, a
 * nested cause, both, or neither.
 */
package com.minozo.network.nio;

import com.minozo.util.ChainedException;

public class NetworkServiceException extends ChainedException {
	public NetworkServiceException() { super(); }
	public NetworkServiceException(String message) { super(message); }
	public NetworkServiceException(String message, java.lang.Throwable newNested) { super(message, newNested); }
	public NetworkServiceException(java.lang.Throwable newNested) { super(newNested); }
}

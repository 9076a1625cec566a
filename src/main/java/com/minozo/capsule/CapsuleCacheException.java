package com.minozo.capsule;

import com.minozo.util.ChainedException;

/**
 * Thrown when a capsule cache operation fails.
 */
public class CapsuleCacheException extends ChainedException {
	
	/**
	 * Builds a new object.
	 */
	public CapsuleCacheException() {
		super();
	}
	
	/**
	 * Builds a new object.
	 */
	public CapsuleCacheException(String msg) {
		// CapsuleCache.update uses this form with the message "Identifier is null" when a capsule
		// has no identifier.
		super(msg);
	}
	
	/**
	 * Builds a new object.
	 */
	public CapsuleCacheException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
	
	/**
	 * Builds a new object.
	 */
	public CapsuleCacheException(Throwable throwable) {
		super(throwable);
	}
}

/*
 * Interface that takes bytes in chunks and returns a digest.
 */
package com.minozo.crypto;

public interface Digest
	{
	public void update(byte[] input, int offset, int length);
	public void update(byte[] input);
	public byte[] digest();
	}

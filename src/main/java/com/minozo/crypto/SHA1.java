package com.minozo.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 message digest. Input is given through update; digest returns the
 * 20-byte hash and resets the digest for new input.
 */
public class SHA1 implements Digest
	{
	private final MessageDigest md;

	/**
	 * Creates a new SHA-1 digest.
	 *
	 * @param flag Not used.
	 */
	public SHA1(boolean flag)
		{
		try
			{
			md = MessageDigest.getInstance("SHA-1");
			}
		catch (NoSuchAlgorithmException e)
			{
			// Every Java platform is required to provide SHA-1.
			throw new IllegalStateException("SHA-1 not available");
			}
		}

	public void update(byte[] input, int offset, int length)
		{
		md.update(input, offset, length);
		}

	public void update(byte[] input)
		{
		md.update(input);
		}

	public byte[] digest()
		{
		return md.digest();
		}
	}

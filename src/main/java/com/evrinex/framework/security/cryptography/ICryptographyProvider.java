package com.evrinex.framework.security.cryptography;

public interface ICryptographyProvider
{
	/**
	 * @param inputBytes
	 * @return encrypted bytes
	 */
	public byte[] encrypt(byte[] inputBytes) throws CryptographyException;

	/**
	 * @param inputBytes
	 * @return decrypted bytes
	 */
	public byte[] decrypt(byte[] inputBytes) throws CryptographyException;
}

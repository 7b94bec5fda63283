package com.evrinex.framework.security.cryptography;

import com.evrinex.framework.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Generic AES Cipher encryption/decryption implementation using CBC mode.
 * Generate a key, using the generateBase64Key() method, and store it for
 * readback.
 * 
 */
public class AESCryptographyProvider implements ICryptographyProvider
{
	private final static Logger LOGGER = Logger.getLogger(AESCryptographyProvider.class);

	private static String TRANSFORM	 = "AES/CBC/PKCS5Padding";
	private static String ALGORITHM	 = "AES";

	private SecretKeySpec secretKeySpec;
	private byte[]        initialVector = new byte[] { 0xA, 0xD, 0x5, 0x3, 0x4, 0xB, 0xE, 0xD, 0xA, 0x1, 0x2, 0x3, 0x7, 0xB, 0xC, 0xD };

	/**
	 * @param base64EncodedKey
	 */
	public AESCryptographyProvider(String base64EncodedKey)
	{
		secretKeySpec = new SecretKeySpec(Base64.decode(base64EncodedKey, 24), "AES");
	}

	/**
	 * @see com.evrinex.framework.security.cryptography.ICryptographyProvider#encrypt(byte[])
	 */
	public byte[] encrypt(byte[] inputBytes) throws CryptographyException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORM);
			IvParameterSpec ips = new IvParameterSpec(initialVector);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ips);
			return cipher.doFinal(inputBytes);
		}
		catch(Exception e)
		{
			LOGGER.error("Unable to encrypt - " + e.getMessage());
			throw new CryptographyException(e);
		}
	}

	/**
	 * @see com.evrinex.framework.security.cryptography.ICryptographyProvider#decrypt(byte[])
	 */
	public byte[] decrypt(byte[] inputBytes) throws CryptographyException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORM);
			IvParameterSpec ips = new IvParameterSpec(initialVector);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ips);
			return cipher.doFinal(inputBytes);
		}
		catch(Exception e)
		{
			LOGGER.error("Unable to decrypt - " + e.getMessage());
			throw new CryptographyException(e);
		}
	}

	/**
	 * Utility method to generate a key
	 * 
	 * @return string format of the key, null on error
	 */
	public static String generateBase64Key()
	{
		try
		{
			KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
			SecretKey key = keyGenerator.generateKey();
			return Base64.encodeBytes(key.getEncoded(), 24);
		}
		catch(NoSuchAlgorithmException e)
		{
			LOGGER.error("Unable to generate key - " + e.getMessage());
			return null;
		}
	}

	/**
	 * Test code to test the AESCryptographyProvider class
	 * 
	 * @param unused
	 * @throws Exception
	 */
	public static void main(String unused[]) throws Exception
	{
		// You can generate a new Base64 encoded secret key as follows...
		String secretKey = AESCryptographyProvider.generateBase64Key();
		AESCryptographyProvider crypto = new AESCryptographyProvider(secretKey);
		byte[] dataBytes = "Alex was here".getBytes();
		byte[] encBytes = crypto.encrypt(dataBytes);
		byte[] decBytes = crypto.decrypt(encBytes);
		System.out.println(new String(decBytes));
	}
}

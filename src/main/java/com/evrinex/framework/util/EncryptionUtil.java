package com.evrinex.framework.util;

import com.evrinex.framework.exception.EncodingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of files and property values.
 * <p>Scheme: AES-256/CBC/PKCS5Padding with a key derived from the password by
 * PBKDF2WithHmacSHA256 (65536 iterations) and a random 16 byte salt. The encrypted form is the
 * salt, then the random 16 byte IV, then the cipher text.
 * <p>Encrypted property values (for example com.evrinex.aws.secret.access.key) are that form in
 * Base64, decrypted with the password of {@link #PASSWORD_PROPERTY}. To make one: write the plain
 * value without a trailing newline to a file, encrypt it with script.SecureProperties and the
 * same password, and Base64-encode the resulting ".encrypt" file.
 */
public class EncryptionUtil {

	/**
	 * Name of the JVM system property (-D) holding the password for encrypted property values;
	 * when unset, the main property file is read under the same key.
	 */
	public static final String PASSWORD_PROPERTY = "com.evrinex.encryption.password";

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 65536;
	private static final int KEY_BITS = 256;
	private static final int SALT_BYTES = 16;
	private static final int IV_BYTES = 16;

	private final char[] password;

	public EncryptionUtil(String password) {
		this.password = password.toCharArray();
	}

	/**
	 * Decrypts a Base64 encrypted property value with the configured password.
	 * 
	 * @throws EncodingException if the value is missing, no password is configured or the value
	 *             cannot be decrypted with it
	 */
	public static String decrypt(String value) throws EncodingException {
		if (StringUtil.isEmpty(value)) {
			throw new EncodingException("No encrypted value to decrypt");
		}
		String password = System.getProperty(PASSWORD_PROPERTY);
		if (StringUtil.isEmpty(password)) {
			password = PropertiesManager.getProperties().getProperty(PASSWORD_PROPERTY);
		}
		if (StringUtil.isEmpty(password)) {
			throw new EncodingException("No password for encrypted values: set " + PASSWORD_PROPERTY);
		}
		try {
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			new EncryptionUtil(password).decrypt(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(value.trim())), plain);
			return new String(plain.toByteArray(), "UTF-8");
		} catch (Exception e) {
			throw new EncodingException(e);
		}
	}

	/**
	 * Encrypts everything read from in and writes it to out. Neither stream is closed.
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_BYTES];
		byte[] iv = new byte[IV_BYTES];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new IvParameterSpec(iv));
		out.write(salt);
		out.write(iv);
		transform(cipher, in, out);
	}

	/**
	 * Decrypts everything read from in (as written by encrypt) and writes it to out. Neither
	 * stream is closed.
	 * 
	 * @throws GeneralSecurityException when the password is wrong or the data is damaged
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		byte[] salt = new byte[SALT_BYTES];
		byte[] iv = new byte[IV_BYTES];
		DataInputStream data = new DataInputStream(in);
		data.readFully(salt);
		data.readFully(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new IvParameterSpec(iv));
		transform(cipher, in, out);
	}

	private SecretKeySpec deriveKey(byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
		try {
			return new SecretKeySpec(SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded(), "AES");
		} finally {
			spec.clearPassword();
		}
	}

	private static void transform(Cipher cipher, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) >= 0) {
			byte[] part = cipher.update(buffer, 0, length);
			if (part != null) {
				out.write(part);
			}
		}
		out.write(cipher.doFinal());
		out.flush();
	}
}

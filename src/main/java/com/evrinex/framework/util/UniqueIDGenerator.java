package com.evrinex.framework.util;

import java.security.MessageDigest;

public class UniqueIDGenerator {

	/**
	 * Lowercase digits, indexed by nibble value 0 to 15.
	 */
	static char[] hexChar = {'0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'a' , 'b' , 'c' , 'd' , 'e' , 'f'};

	/**
	 * Generates a 64 bit finger print long for the input string
	 * @param str
	 * @return
	 */
	public static long generate64bitFingerPrintLong(String str) {

		return FPGenerator.std64.fp(str);
	}
	/**
	 * Generates a 64 bit finger print as a hex string for the input string str.
	 * @param str
	 * @return
	 */
	public static String generate64bitFingerPrint(String str) {

		long l = FPGenerator.std64.fp(str);
		// toHexString drops leading zeros, so the value is padded to 16 digits. 0xabc gives
		// "0000000000000abc".
		return pad64bit(Long.toHexString(l));
	}
	/**
	 * Generates a 32 bit finger print as a hex string for the input string str.
	 * @param str
	 * @return
	 */
	public static String generate32bitFingerPrint(String str) {
		long l = generate32bitFingerPrintLong(str);
		String id = pad64bit(Long.toHexString(l));
		// Takes the first eight hex digits of the string padded to 16 digits.
		return id.substring(0, 8);
	}
	
	public static long generate32bitFingerPrintLong(String str) {
		return FPGenerator.std32.fp(str);
	}
	/**
	 * Generates a 64 bit finger print as a padded hex string for the input bytes.
	 * @param binaryData
	 * @return
	 */
	public static String generate64bitFingerPrint(byte[] binaryData) {

		long l =  FPGenerator.std64.fp(binaryData, 0, binaryData.length);
		return pad64bit(Long.toHexString(l));
	}

	/**
	 * Generates a 160 bit unique id as a hex string for the input String str.
	 * @param str
	 *            The seed for generating the uuid
	 * @return
	 */
	public static String generateSHA1(String str) {
		byte[] bytes = null;
		try {
			// getBytes uses the platform default charset, so the same text can hash differently on
			// JVMs with other defaults.
			bytes = str.getBytes();
		} catch (Exception e) {
		}
		return generateSHA1(bytes);
	}

	/**
	 * Generates a 160 bit unique id as a hex string for the input byte[] data.
	 * @param binaryData
	 *            The seed for generating the uuid
	 * @return
	 */
	public static String generateSHA1(byte[] binaryData) {
		MessageDigest md;
		String hash = "";
		// Any exception, including null input, yields an empty string rather than a thrown error.
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(binaryData);
			byte[] b = md.digest();
			hash = toHexString(b);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return hash;
	}

	public static String toHexString(byte[] b)
	{
		StringBuffer sb=new StringBuffer(b.length*2);
		for (int i=0; i<b.length; i++)
		{
			// The mask is applied before the shift so negative bytes still index 0 to 15. Byte
			// 0xA7 gives "a7".
			sb.append(hexChar[(b[i]&0xf0)>>>4]);
			sb.append(hexChar[b[i]&0x0f ]);
		}
		return sb.toString();
	}

    /**
     * Pad a hex string with "0" to get the length 16
     * 
     * @param hexID
     * @return
     */
    public static String pad64bit(String hexID) {
        String paddedID = hexID;
        if (hexID != null) {
            // Null and strings of 16 or more characters are returned unchanged.
            int diff = 16 - hexID.length();
            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    paddedID = "0" + paddedID;
                }
            }
        }
        return paddedID;
    }
}

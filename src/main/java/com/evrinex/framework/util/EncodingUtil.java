/*
 * Turns strings into upper-case hex digests (an MD5 hash or a 32-bit FNV-1a hash) and URL-encodes
 * the last segment of a path. encode picks the digest by enum and formats it with byte2hex or
 * fillToLength; URLEncodeFileName works on its own.
 */
package com.evrinex.framework.util;

import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.EncodingException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncodingUtil {
    /**
     * Selects the digest used by encode: MD5 yields 32 hex characters and FNV1A32 exactly 8.
     */
    public enum ALGO {
        MD5, FNV1A32
    };
    
    /**
     * The 32-bit FNV offset basis, kept in a long so the hash arithmetic stays unsigned; only the
     * low 32 bits of the result are used.
     */
    private static final long FNV_32_INIT = 2166136261L;

    private static final long FNV_32_PRIME = 0x01000193;

    /**
     * Encodes and returns the given input string.
     * 
     * @return returns the input string encoded with the given algorithm or the original string if no algorithm found
     */
    public static String encode(String pString, ALGO pAlgo) throws EncodingException {
        // Null or empty input skips hashing and is returned as given.
        if(!StringUtil.isEmpty(pString)) {
            switch(pAlgo) {
                case MD5:
                    try {
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        // getBytes uses the platform default charset, so a non-ASCII string can
                        // hash differently on machines with different defaults.
                        return byte2hex(md.digest(pString.getBytes()));
                    }
                    catch(NoSuchAlgorithmException ne) {
                        throw new EncodingException(ne);
                    }
                case FNV1A32:
                    // Each UTF-16 char is XORed into the hash, which is then multiplied by the
                    // prime. The long may wrap past 32 bits, but wrapping keeps the low 32 bits
                    // intact, and the mask keeps only those. A hash of 0xABCD prints as "abcd", is
                    // padded to "0000abcd" and upper-cased to "0000ABCD".
                    long returnValue = FNV_32_INIT;
                    for(int i = 0; i < pString.length(); i++) {
                        returnValue ^= pString.charAt(i);
                        returnValue *= FNV_32_PRIME;
                    }
                    // returns with size of minimum length 8.
                    return fillToLength(Long.toHexString(returnValue & 0xffffffffL), 8).toUpperCase();
            }
        }
        return pString;
    }

    private static String byte2hex(byte[] b) {
        StringBuffer hs = new StringBuffer();
        String stmp = "";

        for(int n = 0; n < b.length; n++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff" rather than a
            // sign-extended "ffffffff". A value below 16, such as 10, gives "a" and gets a leading
            // 0 below.
            stmp = java.lang.Integer.toHexString(b[n] & 0xFF);

            if(stmp.length() == 1) {
                hs.append("0");
            }

            hs.append(stmp);
        }

        return hs.toString().toUpperCase();
    }

    /**
     * Left-pads with zeros up to pLength, so "1a2b" to 8 becomes "00001a2b". Strings already that
     * long, and empty ones, come back unchanged.
     */
    private static String fillToLength(String pString, int pLength) {
        if(!StringUtil.isEmpty(pString)) {
            int currentLength = pString.length();
            if(currentLength < pLength) {
                StringBuffer buffer = new StringBuffer(pString);
                for(int i = 0; i < pLength - currentLength; i++) {
                    buffer.insert(0, "0");
                }
                return buffer.toString();
            }
        }
        return pString;
    }
    
    /**
     * Encodes only the text after the last '/' and keeps the path and that slash, so "docs/my
     * file.png" becomes "docs/my+file.png". With no slash the whole string is encoded. An already
     * escaped name is escaped again (%20 becomes %2520), and an unsupported encoding returns the
     * input unchanged.
     */
    public static String URLEncodeFileName(String href) {
        int pathEnds = href.lastIndexOf("/");
        if (pathEnds != -1) {
            pathEnds++; // Include a path slash before starting encoding
            String path = href.substring(0, pathEnds);

            String file = href.substring(pathEnds, href.length()); // Let's assume the file name itself has the extension
            try {
                href = path + URLEncoder.encode(file, Constants.DEFAULT_ENCODING);
            } catch (UnsupportedEncodingException uee) {
            }
        } else {
            try {
                href = URLEncoder.encode(href, Constants.DEFAULT_ENCODING);
            } catch (UnsupportedEncodingException uee) {
            }
        }
        return href;
    }

    /**
     * Prints sample hashes and an encoded URL for manual checking.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(EncodingUtil.encode("test", ALGO.FNV1A32));
        System.out.println(EncodingUtil.encode("test", ALGO.MD5));
        System.out.println(EncodingUtil.encode("testsadfasfdasasdf", ALGO.FNV1A32));
        System.out.println(EncodingUtil.encode("testsadfasfdasasdf", ALGO.MD5));

        String href = "http://content-stage.example/data/product/content/agg/vendor/Sample-Vendor-Co/4/9942D3DF826E3F059082AF84A2929998_sample%20drawing%20file%20name.dwg.png";
        System.out.println(URLEncodeFileName(href));
    }
}

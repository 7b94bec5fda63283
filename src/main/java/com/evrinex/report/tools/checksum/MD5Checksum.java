package com.evrinex.report.tools.checksum;

import com.evrinex.report.tools.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class MD5Checksum {
	
	private static Logger LOGGER = Logger.getLogger(MD5Checksum.class);
	
	/**
	 * Save checksum info to txt file
	 * @param path
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void checksum(String path) throws NoSuchAlgorithmException, IOException {
		// For example, "a.log" gets its hash in "a.log.checksum".
		String checksumFilename = path + ".checksum";
		String hexHash = this.computeChecksum(path);
		this.writeChecksum(checksumFilename, hexHash);
	}
	
	/**
	 * given a checksum file and corresponding data files to validate checksum
	 * @param path
	 * @param checksumPath
	 * @return true if valid, false otherwise
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public boolean validate(String path, String checksumPath) throws IOException, NoSuchAlgorithmException{
		
		String checksum = this.readChecksum(checksumPath);
		
		String hexHash = this.computeChecksum(path);
		
		// Compares only the first line, case-sensitively, against lowercase hex. An empty checksum
		// file gives null here.
		return hexHash.equals(checksum);

	}
	
	/**
	 * read checksum info from text file
	 * @param path
	 * @return
	 * @throws IOException
	 */
	private String readChecksum(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		String checksum = reader.readLine();
		reader.close();
		return checksum;
	}
	
	/**
	 * write checksum info to text file
	 * @param path
	 * @param checksum
	 * @throws IOException
	 */
	private void writeChecksum(String path, String checksum) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(path));
		// No newline is written; readLine still returns the whole hash.
		writer.write(checksum);
		writer.close();
	}
	
	/**
	 * Computes MD5 digest
	 * @param path
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	private String computeChecksum(String path) throws IOException, NoSuchAlgorithmException {
		//define MD5
		MessageDigest digest = MessageDigest.getInstance("md5");
		//read data file
		FileInputStream stream = new FileInputStream(new File(path));
		byte[] buffer = new byte[1024];
		
		while (true)	{
			// A read may return fewer than 1024 bytes; only count bytes are hashed, and -1 marks
			// end of file.
			int count = stream.read(buffer);
			if (count == -1) {
				break;
			}
			digest.update(buffer, 0, count);
		}
		stream.close();
		
		byte[] hash = digest.digest();
		// A 16-byte MD5 digest becomes 32 lowercase hex characters.
		char[] hexHash = Hex.encodeHex(hash);
		return String.valueOf(hexHash);
	}
	
	public static void main(String[] args){
	    

	    // The folder argument is required.
	    String folder = args[0];


	    List<String> fileList = FileUtils.getFileListUnderFolder(folder);
	    MD5Checksum checksum;
	    // One failure stops the remaining files.
	    try {
	      for (String f: fileList) {
	        // Only .log files are hashed, so the .checksum outputs are skipped on a rerun.
	        if (f.endsWith(".log")) {
	          checksum = new MD5Checksum();
	          checksum.checksum(f);
	          checksum = null;
	        }
	      }
	    } catch (Exception e) {
	      LOGGER.error(e.toString());
	    }
	}

}

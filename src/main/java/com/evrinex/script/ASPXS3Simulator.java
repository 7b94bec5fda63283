/*
 * Uploads one local drawing file to S3 through the inherited S3Pusher.pushFile, storing it under
 * an .aspx key, and prints the href that comes back. main reads the access key from
 * PropertiesManager, and passes the secret property through EncryptionUtil.decrypt before building
 * the pusher. It then creates the bucket named by com.evrinex.bucket and calls pushAll.
 */
package com.evrinex.script;

import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.EncryptionUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.s3.S3Exception;
import com.evrinex.search.common.s3.S3Message;
import com.evrinex.search.common.s3.S3Pusher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASPXS3Simulator extends S3Pusher {

	private static final String ACCESS_KEY_PROPERTY = "com.evrinex.aws.access.id";
	private static final String SECRET_KEY_PROPERTY = "com.evrinex.aws.secret.access.key";

	public ASPXS3Simulator(String accessKey, String secretKey)
			throws S3Exception {
		super(accessKey, secretKey);
	}

	public static void main(String[] args) throws Exception {
		String	accessKey = PropertiesManager.getProperties().getProperty(ACCESS_KEY_PROPERTY);
		String	secretKey = EncryptionUtil.decrypt(PropertiesManager.getProperties().getProperty(SECRET_KEY_PROPERTY));
		ASPXS3Simulator simulator = new ASPXS3Simulator(accessKey, secretKey);
		String bucketName = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
		// The bucket named by com.evrinex.bucket is created before anything is pushed.
		simulator.createBucket(bucketName);
		simulator.pushAll();
	}

	/**
	 * This override uploads one fixed file under the key data/content/test/T5.aspx, passing the
	 * file length and "T5.dwg" as the other arguments. Errors are printed and not rethrown. The
	 * stream is closed in finally, with close failures ignored, and null is returned in place of
	 * Messages.
	 */
	@Override
	public Messages pushAll() {
		InputStream inputStream = null;
		try {			
			File file = new File("D:\\data\\content\\cad\\T5.dwg");
			inputStream = new FileInputStream(file);
			S3Message message = this.pushFile(inputStream, "data/content/test/T5.aspx", file.length(), "T5.dwg");
			System.out.println("HREF is: " + message.getHref() + "'. ");						
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	  
			if (inputStream != null ){
				try{
					inputStream.close();
				} catch (IOException closeE) {	}
		   }
	    }	    
	    return null;
	}
}

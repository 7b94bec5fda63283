/*
 * Moves conversion files between local disk and remote storage. The URL kind found by URLParser
 * and S3Util picks the back end in upload, download and removeFile: a URL with no recognised
 * protocol is treated as a local path, and an HTTP URL that S3Util accepts goes to its bucket.
 * upload reads a local file into memory and sends the bytes. download fetches into a folder built
 * from the hashed URL and operation under the configured root, holding a FileReadWriteLock write
 * lock on that path while writing. The remaining methods are static name and path helpers.
 */
package com.evrinex.cv.convertor;

import com.evrinex.cv.error.ConversionIOError;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.job.Job;
import com.evrinex.cv.util.S3Util;
import com.evrinex.cv.util.URLParser;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.threads.FileReadWriteLock;
import com.evrinex.framework.threads.RWLock;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileManager {
	private static Logger LOGGER = Logger.getLogger(FileManager.class);

	/**
	 * Only static members are used, so instances are never created.
	 */
	private FileManager() {

	}

	/**
	 * upload a local file to target URL
	 * 
	 * @param localFile
	 * @param uploadURL
	 * @return
	 * @throws ConversionIOError
	 * @throws InternalConversionError
	 */
	public static String upload(File localFile, String uploadURL)
			throws ConversionIOError, InternalConversionError {
		// The whole file is buffered in memory before sending, so its size is bounded by the heap.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// A read failure stops here with InternalConversionError, before any upload is
			// attempted.
			IOUtils.transfer(new FileInputStream(localFile), os);
		} catch (Exception e1) {
			throw new InternalConversionError(
					"can't read the local file into memory, local file - "
							+ localFile, e1);
		}
		return upload(os.toByteArray(), uploadURL);
	}

	public static String upload(byte[] bytes, String uploadURL)
			throws ConversionIOError, InternalConversionError {
		try {
			URLParser.Protocal type = com.evrinex.cv.util.URLParser
					.parse(uploadURL);
			// A URL without a recognised protocol is written through the local file uploader as a
			// plain path.
			if (type == URLParser.Protocal.Unknown) {
				try {
					LOGGER.info("can't get the protocal for url - "
							+ uploadURL + ", supposed as local file.");
					FileFactory.getUploaderInstance(
							FileFactory.PersistenceType.LOCAL).upload(
							uploadURL, bytes);
				} catch (Exception e) {
					throw new InternalConversionError(
							ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, e);
				}
			} else if (type == URLParser.Protocal.HTTP
					&& S3Util.isS3URL(uploadURL)) {

				String s3Path = S3Util.url2Path(uploadURL);
				String bucket = S3Util.getBucket(uploadURL);
				// trying counts failed attempts only; a successful upload breaks out with trying
				// unchanged, so fail, fail, succeed leaves trying at 2 and no error is raised.
				int trying = 0;
				while (trying < 3) {
					try {
						LOGGER.info("File manger is trying '" + trying
								+ "' times to upload bytes to URL:" + uploadURL
								+ ", S3Path:" + s3Path);
						IFileUploader uploader = FileFactory
								.getUploaderInstance(
										FileFactory.PersistenceType.JETS3,
										bucket, false);
						uploader.upload(s3Path, bytes);
					} catch (Exception uploadEx) {
						LOGGER.warn(
								"Fail to upload the file into S3 with trying '"
										+ trying + "' times", uploadEx);
						trying++;
						continue;
					}
					break;
				}

				// trying reaches 3 only when all three attempts threw.
				if (trying == 3) {
					throw new InternalConversionError(
							ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL,
							new Exception(
									"After trying 3 times, still can't upload bytes into S3 url "
											+ uploadURL
											+ ", please check the network or maybe the file is too large."));
				}

			} else {
				// HTTP URLs outside S3, and any other protocol, are rejected.
				throw new ConversionIOError(uploadURL, new Exception(
						"not support storage type"));
			}

			LOGGER.info("Upload file to address:" + uploadURL);
			return uploadURL;
		} catch (Exception e) {
			// Every exception from the try block, including the InternalConversionError raised
			// after the S3 retries, is rewrapped here, so callers only ever get ConversionIOError
			// out of this method.
			throw new ConversionIOError(uploadURL, e);
		}
	}

	/**
	 * Download the file in target URL to the local download directory and
	 * return the local file.
	 * 
	 * @param url
	 * @param operation
	 * @return
	 * @throws ConversionIOError
	 * @throws InternalConversionError
	 */
	public static File download(String url, String operation)
			throws ConversionIOError, InternalConversionError {
		byte[] bytes = null;
		// protect the file
		RWLock downloadLock = null;
		try {
			URLParser.Protocal type = com.evrinex.cv.util.URLParser
					.parse(url);
			// Public HTTP files are streamed straight to disk instead of being collected into a
			// byte array first.
			if (type == URLParser.Protocal.HTTP && !S3Util.isS3URL(url)) {
				File file = makeLocalFile(url, operation);
				downloadLock = FileReadWriteLock.getWriteLock(file
						.getAbsolutePath());
				// Only spaces are percent-encoded before the request; other characters are passed
				// as given.
				downloadPublicHttpFile(url.replace(" ", "%20"),
						file.getAbsolutePath());
				LOGGER.info("Write Download file to local '"
						+ file.getAbsolutePath() + "'.");
				return file;
			}
			if (type == URLParser.Protocal.Unknown) {
				bytes = FileFactory.getDownloaderInstance(
						FileFactory.PersistenceType.LOCAL).download(url);
			} else if (type == URLParser.Protocal.HTTP
					&& S3Util.isS3URL(url)) {
				String path = S3Util.url2Path(url);
				String bucket = S3Util.getBucket(url);
				bytes = FileFactory.getDownloaderInstance(
						FileFactory.PersistenceType.JETS3, bucket)
						.download(path);
			} else {
				throw new ConversionIOError(url, new Exception(
						"not support storage type"));
			}
			LOGGER.info("Download file '" + url + "' over.");

			// The local path is built and locked only after the bytes are fetched, so the lock
			// covers just the disk write.
			File file = makeLocalFile(url, operation);
			// protect the file
			downloadLock = FileReadWriteLock.getWriteLock(file
					.getAbsolutePath());
			FileUtils.writeByteArrayToFile(file, bytes);
			LOGGER.info("Write Download file to local '"
					+ file.getAbsolutePath() + "'.");
			return file;
		} catch (IOException e) {
			// I/O failures become ConversionIOError; anything else, such as a failed path build,
			// becomes InternalConversionError.
			throw new ConversionIOError(url, e);
		} catch (Exception e2) {
			throw new InternalConversionError(
					ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, e2);
		} finally {
			// Runs on success and on failure; downloadLock is still null if the failure came
			// before a lock was taken.
			if (downloadLock != null) {
				downloadLock.releaseLock();
				downloadLock = null;
			}
		}
	}

	/**
	 * Remove the extension from file name
	 * 
	 * @param file
	 *            file name, with or without full path
	 * @return
	 */
	public static String removeExt(String file) {
		// Cuts at the last dot, so "plan.v2.dwf" gives "plan.v2"; a name without a dot comes back
		// unchanged.
		int pos = file.lastIndexOf('.');

		if (pos == -1) {
			return file;
		}

		return file.substring(0, pos);
	}

	private static void downloadPublicHttpFile(String urlStr, String file)
			throws IOException, InternalConversionError {
		BufferedReader inputReader = null;
		FileOutputStream fos = null;
		try {

			URL url = new URL(urlStr);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The read timeout defaults to 5 * 60 * 1000 = 300000 ms, five minutes, when the
			// property is absent.
			int timeout = PropertiesManager.getProperties()
					.getIntProperty("com.evrinex.cv.consume.timeout",
							5 * 60 * 1000);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("GET");

			// Any code other than 200, including other 2xx codes, is treated as a failure.
			if (conn.getResponseCode() != 200) {
				InputStream errorStream = conn.getErrorStream();
				if (errorStream == null) {
					throw new IOException("HTTP response code "
							+ conn.getResponseCode());
				}
				inputReader = new BufferedReader(new InputStreamReader(
						errorStream));

				String line;
				StringBuffer error = new StringBuffer();
				// The error body's lines are joined without separators to form the exception
				// message.
				while ((line = inputReader.readLine()) != null) {
					error.append(line);
				}
				throw new IOException(error.toString());
			}
			try {
				fos = new FileOutputStream(file);
				InputStream stream = conn.getInputStream();

				byte[] buf = new byte[65000];
				int count;
				while ((count = stream.read(buf)) != -1) {
					fos.write(buf, 0, count);
				}
			} catch (Exception e) {
				// Failures while opening the output file or copying the body are wrapped as
				// internal errors.
				throw new InternalConversionError(
						ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, e);
			}

		} finally {
			// Both streams are closed in finally so a failed transfer does not leave the local
			// file open.
			if (fos != null) {
				fos.close();
			}
			if (inputReader != null) {
				inputReader.close();
			}
		}

	}

	private static File makeLocalFile(String url, String operation)
			throws IOException, InternalConversionError {

		String localRootDir = PropertiesManager.getProperties().getProperty(
				"cv.download.local.dir");

		StringBuilder destFileName = new StringBuilder();
		try {
			// Layout is root/split hash of the URL/hash of the operation/file name, so the same
			// URL and operation always map to the same local path, which is also the key of the
			// write lock.
			destFileName
					.append(localRootDir)
					.append("/")
					.append(buildFolder(EncodingUtil.encode(url,
							EncodingUtil.ALGO.MD5)));
			destFileName.append("/").append(
					EncodingUtil.encode(operation, EncodingUtil.ALGO.MD5));
			destFileName.append("/" + getFileName(url));
		} catch (Exception e) {
			throw new InternalConversionError(
					ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL, e);
		}

		// if the folder not exist, create a new one (including parents)
		FileUtil.makeDirFromFileName(destFileName.toString());

		return new File(destFileName.toString());
	}

	public static String getUploadURL(String folder, Job job,
			String outputForamt, int index) {
		// With folder "out", index 2, format "png" and an extracted input name "plan.dwg", this
		// gives "out/plan_2_.png".
		return folder + "/"
				+ removeExt(IOUtils.extractFilename(job.getInputURL())) + "_"
				+ index + "_." + outputForamt;
	}

	public static String getLocalOutputFile(String localInputFile,
			String outputFormat) {
		// A null format keeps the input's own extension, so only the path is rebuilt.
		if (outputFormat == null) {
			outputFormat = IOUtils.getFileExtension(localInputFile, "");
		}

		return removeExt(localInputFile) + "." + outputFormat;
	}

	public static String buildFolder(String string) {

		if (!StringUtil.isEmpty(string)) {
			StringBuffer buffer = new StringBuffer(string);
			// Slashes are inserted from the right so earlier offsets stay valid: "abcdefg" (length
			// 7) gets a slash at 6, then at 3, giving "abc/def/g"; a length that is a multiple of
			// 3 ends with a trailing slash.
			for (int i = string.length() / 3; i > 0; i--) {
				buffer.insert(i * 3, "/");
			}
			return buffer.toString();
		} else
			return string;
	}

	public static String getFileName(String url) {
		String extension = IOUtils.getFileExtension(url, "");
		// Dynamic page URLs do not carry the real file name in their path, so it is resolved
		// through IOUtils.getRealFileName instead.
		if (extension.equals("aspx") || extension.equals("asp")
				|| extension.equals("servlet") || extension.equals("php")) {
			try {
				return IOUtils.getRealFileName(url);
			} catch (IOException e) {
				LOGGER.error(e);
				// The IOException is turned into an unchecked exception, so callers such as
				// makeLocalFile see it as a RuntimeException.
				throw new RuntimeException(
						"can not get file extendsion of this url:" + url);
			}
		} else {
			// Other URLs use their last path segment as the file name.
			return new File(url).getName();
		}
	}

	/**
	 * Delete the file at the given url (local file or S3).
	 * 
	 * @param url
	 */
	public static void removeFile(String url) {
		try {
			URLParser.Protocal type = com.evrinex.cv.util.URLParser
					.parse(url);
			if (type == URLParser.Protocal.Unknown) {
				FileFactory.getFileUtilityInstance(
						FileFactory.PersistenceType.LOCAL).deleteFile(url);
			} else if (type == URLParser.Protocal.HTTP && S3Util.isS3URL(url)) {
				String s3Path = S3Util.url2Path(url);
				String bucket = S3Util.getBucket(url);
				FileFactory.getFileUtilityInstance(
						FileFactory.PersistenceType.JETS3, bucket).deleteFile(
						s3Path);
			} else {
				// Unsupported URL kinds are only logged; nothing is deleted.
				LOGGER.warn("Can't delete file '" + url
						+ "' for unknown url type.");
			}

			LOGGER.info("Delete over , file - " + url);
		} catch (Exception e) {
			// Failures are logged and swallowed, so this method never throws to its caller.
			LOGGER.warn(e);
		}

	}
}

package com.evrinex.framework.util;

import com.evrinex.framework.exception.ExceptionHolder;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * IO utilities.
 */
public final class IOUtils {
	private static final Logger LOGGER = Logger.getLogger(IOUtils.class);

	private IOUtils() {
	}

	/**
	 * Localize a remote content. Overwrite local file if already exist.
	 * 
	 * @param remoteURI
	 *            url of remote file.
	 * @param localURI
	 *            localized file URI (including filename).
	 * @return localized file URI.
	 * @throws PersistenceException
	 *             can not localize remote file.
	 */
	public static String localize(String remoteURI, String localURI) throws PersistenceException {
		try {
			IFileDownloader fileDownloader = FileFactory.getDownloaderInstance();
			InputStream inputStream = fileDownloader.downloadAsStream(remoteURI);
			OutputStream outputStream;
			try {
				outputStream = getOutputStreamFromURI(localURI);
			} catch (IOException e) {
				close(inputStream);
				throw e;
			}
			transfer(inputStream, outputStream);

			return localURI;
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Push a local file to remote storage.
	 * 
	 * @param uri
	 *            URI of the local file.
	 * @param filename remote file name
	 * @return URL of remote file.
	 * @throws PersistenceException
	 *             can not push to remote storage.
	 */
	public static String pushLocalToRemote(String uri, String filename) throws PersistenceException {
		InputStream inputStream = null;
		try {
			IFileUploader fileUploader = FileFactory.getUploaderInstance();

			inputStream = new FileInputStream(uri);
			return fileUploader.upload(filename, inputStream);
		} catch (FileNotFoundException e) {
			throw new PersistenceException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					// nothing...
				}
			}
		}
	}

	/**
	 * Transfer bytes from one stream to another. Both streams will be closed
	 * (if possible).
	 * 
	 * @param inputStream
	 *            input stream.
	 * @param outputStream
	 *            output stream.
	 * @throws java.io.IOException
	 *             is thrown when null values passed or any other I/O error
	 *             occur.
	 */
	public static void transfer(InputStream inputStream, OutputStream outputStream) throws IOException {
		try {
			if ((inputStream == null) || (outputStream == null)) {
				throw new IOException("null value not allowed.");
			}

			transferNonChuncked(inputStream, outputStream);
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {  }
			
			try {
				outputStream.close();
			} catch (Exception e) {  }
		}
	}

	/**
	 * Copy a file to some folder. No Renaming so to speak.<br>
	 * Transfer bytes from one stream to another. Both streams will be closed
	 * (if possible).
	 * 
	 * @param file file to be transfered
	 * @param toFolder destination folder.
	 * @throws java.io.IOException
	 *             is thrown when null values passed or any other I/O error
	 *             occur.
	 */
	public static void copy(String file, String toFolder) throws IOException {
		if (!StringUtil.isEmpty(file)) {
			Collection<String> files = new HashSet<String>();
			files.add(file);
			try {
				copy(files, toFolder);
			} catch (ExceptionHolder e) {
				Exception exception = e.getExceptions().get(0);
				if (exception instanceof IOException) {
					throw (IOException) exception;
				} else {
					throw new IOException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Copy a file to some folder. No Renaming so to speak.<br>
	 * Transfer bytes from one stream to another. Both streams will be closed
	 * (if possible).
	 * 
	 * @param files files to be transfered
	 * @param toFolder destination folder.
	 * @throws ExceptionHolder
	 *             holds every error that occurred while copying.
	 */
	public static void copy(Collection<String> files, String toFolder) throws ExceptionHolder {
		ExceptionHolder exceptionHolder = new ExceptionHolder();
		
		if (files != null && !files.isEmpty()) {
			
			if (StringUtil.isEmpty(toFolder)) {
				toFolder = "/";
			}
	
			toFolder = toFolder.replace("\\", "/").trim();
			if (!toFolder.endsWith("/")) {
				toFolder += "/";
			}
			
			for (String fileString : files) {
				try {
					File file = new File(fileString);
					FileInputStream inputStream = new FileInputStream(file);
					try {
						transfer(inputStream, new FileOutputStream(toFolder + file.getName()));
					} finally {
						close(inputStream);
					}
				} catch (Exception e) {
					exceptionHolder.add(e);
				}
			}
		}
		if (!exceptionHolder.isEmpty()) {
			throw exceptionHolder;
		}
	}

	/**
	 * Transfer bytes from one stream to another. Output stream will be closed
	 * (if possible).
	 * 
	 * @param href
	 *            URL to be downloaded. Can be a file system URI or a http URI
	 * @param outputStream
	 *            output stream.
	 * @throws java.io.IOException
	 *             is thrown when null values passed or any other I/O error
	 *             occur.
	 */
	public static void transfer(String href, OutputStream outputStream) throws IOException {
		if (StringUtil.isEmpty(href) || (outputStream == null)) {
			throw new IOException("null value not allowed.");
		}

		if (href.toLowerCase().startsWith("http")) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(specialEncoder(href)).openConnection();
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(10000);
				connection.setDoInput(true);
				connection.setInstanceFollowRedirects(true);

				if ("chunked".equalsIgnoreCase(connection.getHeaderField("Transfer-Encoding"))) {
					transferChuncked(connection.getInputStream(), outputStream);
				} else {
					transferNonChuncked(connection.getInputStream(), outputStream);
				}
			} catch (Exception e) {
				throw new FileNotFoundException(e.getMessage());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}

				if (outputStream != null) {
					outputStream.close();
				}
			}
		} else {
			// file system URI
			try {
				IFileDownloader downloader = FileFactory.getDownloaderInstance();
				transferNonChuncked(downloader.downloadAsStream(href), outputStream);
			} catch (Exception e) {
				throw new FileNotFoundException(e.getMessage());
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
	}

	/**
	 * Transfer bytes from one stream to another and close connections. 
	 * If <code>inputStream</code> is a chunked stream Transfer-Encoding=chunked header must be included.
	 * Only use this method if the HTTP header Transfer-Encoding=chunked is present.<br/>
	 * Both streams will be closed (if possible).
	 * 
	 * @param inputStream
	 *            input stream.
	 * @param outputStream
	 *            output stream.
	 * @throws java.io.IOException
	 *             is thrown when null values passed or any other I/O error
	 *             occur.
	 */
	public static void transferChuncked(InputStream inputStream, OutputStream outputStream) throws IOException {
		int i = 0;

		try {
			if ((inputStream == null) || (outputStream == null)) {
				throw new IOException("null value not allowed.");
			}

			while ((i = inputStream.read()) != -1) {
				outputStream.write(i);
			}
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * Transfer bytes from one stream to another and close connections. 
	 * Do not use this method if <code>inputStream</code> is a chunked stream.
	 * Transfer-Encoding=chunked header must be included.<br/> 
	 * Both streams will be closed (if possible).
	 * 
	 * @param inputStream
	 *            input stream.
	 * @param outputStream
	 *            output stream.
	 * @throws java.io.IOException
	 *             is thrown when null values passed or any other I/O error
	 *             occur.
	 */
	public static void transferNonChuncked(InputStream inputStream, OutputStream outputStream) throws IOException {
		if ((inputStream == null) || (outputStream == null)) {
			throw new IOException("null value not allowed.");
		}

		try {
			int i = 0;
			while ((i = inputStream.read()) != -1) {
				outputStream.write(i);
			}
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * Transfer chars from one stream to another. Both streams will be closed
	 * (if possible).
	 * 
	 * @param reader
	 *            reader stream.
	 * @param writer
	 *            writer stream.
	 * @throws java.io.IOException
	 *             is thrown when null values passed or any other I/O error
	 *             occur.
	 */
	public static void transfer(Reader reader, Writer writer) throws IOException {
		if ((reader == null) || (writer == null)) {
			throw new IOException("null value not allowed.");
		}

		try {
			int i = 0;
			while ((i = reader.read()) != -1) {
				writer.write(i);
			}
		} finally {
			writer.close();
			reader.close();
		}
	}

	/**
	 * Extract the filename (last part after last '/' or '\').
	 * 
	 * @param fullName
	 *            full URI.
	 * @return just the filename.
	 */
	public static String extractFilename(String fullName) {
		if (StringUtil.isEmpty(fullName)) {
			return fullName;
		}

		int index;
		if ((index = fullName.lastIndexOf('\\')) == -1) {
			index = fullName.lastIndexOf('/');
		}

		if ((index == -1) || (((index + 1) > fullName.length()))) {
			return fullName;
		}

		return fullName.substring(index + 1, fullName.length());
	}

	/**
	 * Return the URI part of a URL.
	 * 
	 * @param url
	 *            http url.
	 * @return URI part of <code>url</code>. <code>url</code> if not a url.
	 */
	public static String getURI(String url) {
		if (StringUtil.isEmpty(url) || !url.toLowerCase().startsWith("http")) {
			return url;
		}

		int index = url.indexOf('/');

		if (index == -1) {
			return url;
		}

		index = url.indexOf('/', index + 1);
		if (index == -1) {
			return url;
		}

		index = url.indexOf('/', index + 1);
		if (index == -1) {
			return "";
		}

		return url.substring(index + 1, url.length());
	}

	/**
	 * Gets a new FileOutputStream in a given <code>uri</code>. All necessary
	 * folders are created as well.
	 * 
	 * @param uri
	 *            file location.
	 * @return new FileOutputStream object.
	 * @throws java.io.IOException
	 *             thrown if <code>uri</code> empty or null; or if file name is
	 *             missing or could not be created;
	 */
	public static synchronized OutputStream getOutputStreamFromURI(String uri) throws IOException {
		if (StringUtil.isEmpty(uri)) {
			throw new IOException("empty URI");
		}

		String filename = extractFilename(uri);
		if (StringUtil.isEmpty(filename)) {
			throw new IOException("Empty filename. URI is: " + uri);
		}

		int index = uri.lastIndexOf(filename);
		String foldersString = uri.substring(0, index);
		File folders = new File(foldersString);

		if (!StringUtil.isEmpty(foldersString) && !folders.exists()) {
			if (!folders.mkdirs()) {
				throw new IOException("folders could not be created: " + foldersString);
			}
		}

		return new FileOutputStream(uri);
	}

	/**
	 * Gets the file size of a local or remote file.
	 * 
	 * @param fileLocation
	 *            file location.
	 * @return file size in bytes.
	 * @throws java.io.IOException
	 *             thrown if was not possible get the file size.
	 */
	public static long getFileSize(String fileLocation) throws IOException {
		if (StringUtil.isEmpty(fileLocation)) {
			return 0;
		}

		String tmpFileLocation = fileLocation.toLowerCase();

		// it's a remote URL (http)
		if (tmpFileLocation.startsWith("http:") || tmpFileLocation.startsWith("https:")) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(specialEncoder(fileLocation)).openConnection();
				connection.setReadTimeout(5 * 1000);
				connection.setConnectTimeout(5 * 1000);

				int contentLength = connection.getContentLength();
				if (contentLength < 0) {
					// was not possible get the content length.
					return 0;
				}

				return contentLength;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		// it's a file system path
		File file = new File(fileLocation);
		if (file.exists()) {
			return file.length();
		}

		throw new IOException("File do not exist: '" + fileLocation + "'.");
	}

	/**
	 * Get the real file name from an URL. Try it if
	 * <code>extractFilename</code> can not get a valid file name.
	 * 
	 * @param url
	 *            http URL or file system URI.
	 * @return real file name.
	 */
	public static String getRealFileName(String url) throws IOException {
		if (!StringUtil.isEmpty(url)) {

			String tmpFileLocation = url.toLowerCase();

			if (tmpFileLocation.startsWith("http:")) {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) (new URL(url).openConnection());
					connection.setReadTimeout(5 * 1000);
					connection.setConnectTimeout(5 * 1000);
					connection.setAllowUserInteraction(false);
					connection.setDefaultUseCaches(false);

					String header = connection.getHeaderField("Content-Disposition");
					if (!StringUtil.isEmpty(header)) {
						int index = header.indexOf("filename=");
						if (index != -1) {
							header = header.substring(index + "filename=".length(), header.length());

							if (!StringUtil.isEmpty(header)) {
								header = header.replace('"', ' ').replace('\'', ' ').replace(';', ' ').trim();

								if (!StringUtil.isEmpty(header)) {
									return header;
								}
							}
						} else {
							header = extractFilename(connection.getURL().getPath());
							if (!StringUtil.isEmpty(header)) {
								return header;
							}
						}
					} else {
						String urlRedirected = connection.getURL().toString();
						if (!StringUtil.isEmpty(urlRedirected)) {
							return IOUtils.extractFilename(urlRedirected);
						}
					}
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}

		// fall back to extractFilename
		return extractFilename(url);
	}

	/**
	 * Counter of characters.
	 * 
	 * @param string
	 *            string to be searched.
	 * @param character
	 *            character to be found.
	 * @return number of found characters.
	 */
	public static int characterCounter(String string, char character) {
		if (StringUtil.isEmpty(string)) {
			return 0;
		}

		int position = 0;
		int counter = 0;
		do {
			position = string.indexOf(character, position) + 1;

			if (position != 0) {
				counter++;
			}
		} while (position != 0);
		return counter;
	}

	/**
	 * Gets the file extension.
	 * 
	 * @param filePath
	 *            file path (URL or local file system).
	 * @param defaultValue
	 *            default value.
	 * @return file extension or <code>defaultValue</code> if no file extension
	 *         has been found.
	 */
	public static String getFileExtension(String filePath, String defaultValue) {
		
		//remove query string
		if (filePath.contains("?")) {
			//means this filePath is URL and may contain query string
			filePath = filePath.substring(0,filePath.indexOf('?'));
		}

		if (!StringUtil.isEmpty(filePath)) {
			if (filePath.contains("://") && characterCounter(filePath, '/') < 3) {
				return defaultValue;
			}

			if (filePath.contains("/")) {
				filePath = filePath.substring(filePath.lastIndexOf("/"));
			}

			if (filePath.contains("\\")) {
				filePath = filePath.substring(filePath.lastIndexOf("\\"));
			}

			int index = filePath.lastIndexOf(".");
			if (index != -1 && (index + 1 < filePath.length())) {
				return filePath.substring(index + 1, filePath.length()).toLowerCase();
			}
		}
		return defaultValue;
	}

	/**
	 * Extracts the folder part (last part before last '/' or '\').
	 * 
	 * @param file
	 *            full URI.
	 * @return just the folder.
	 */
	public static String extractFolder(String file) {
		if (StringUtil.isEmpty(file)) {
			return file;
		}

		int index;
		if ((index = file.lastIndexOf('\\')) == -1) {
			index = file.lastIndexOf('/');
		}

		if (index != -1) {
			return file.substring(0, index);
		} else {
			return "";
		}
	}

	/**
	 * Try to close an object.
	 * 
	 * @param objectToClose
	 *            object to close.
	 */
	public static void close(Closeable objectToClose) {
		try {
			if (objectToClose != null) {
				objectToClose.close();
			}
		} catch (IOException ignore) {  }
	}
	
	/**
	 * Reads the stream to its end on a daemon thread, discarding the bytes, and then closes it, so
	 * that a child process never blocks on a full pipe. Join the returned thread to wait for it.
	 */
	public static Thread drain(final InputStream in) {
		return drain(in, null);
	}

	/**
	 * As {@link #drain(InputStream)}, but the bytes go to kept when it is not null.
	 */
	public static Thread drain(final InputStream in, final OutputStream kept) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = in.read(buffer)) != -1;) {
						if (kept != null) {
							kept.write(buffer, 0, n);
						}
					}
				} catch (IOException e) {
					LOGGER.warn("Could not read output of the external application.", e);
				} finally {
					close(in);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Encodes URL.
	 * 
	 * @param url url to be encoded.
	 * @return the encoded url.
	 */
	private static String specialEncoder(String url) {

		if (StringUtil.isEmpty(url)) {
			return url;
		}

		return url.replaceAll("[ ]", "%20");
	}

	public static void main(String args[]) throws Exception {
		System.out.println(IOUtils.getFileExtension("http://something.com", "no extension"));
		System.out.println(IOUtils.getFileExtension("http://something.com/", "no extension"));
		System.out.println(IOUtils.getFileExtension("http://something.com/ssss.uk", "no extension"));
		System.out.println(IOUtils.getFileExtension("http://www.vendor.example/default.aspx?page=Casemaster.sizes_specs",
			"no extension"));
	}
}

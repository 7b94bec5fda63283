/*
 * Downloads a feed entry's file into a local cache folder unless it is already there, then
 * repoints the FileMessage at the cached copy. The cache path comes from EntryEncoder.encode, and
 * the download URL is first passed through Aggregators.tranformURL using the parent id as the feed
 * id.
 */
package com.evrinex.search.common.util;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public final class CachingUtil {

	private static final Logger LOGGER = Logger.getLogger( CachingUtil.class );

	public static String cacheFile(String cachedFolder,FileMessage fileMessage )
			throws IOException {
		String uri = null;
		String encodedFilename = null;
		// The cached name is the encoded path plus the extension of the message's filename.
		try {
			encodedFilename = EntryEncoder.encode(
					fileMessage.getParentId(), fileMessage.getId(),
					fileMessage.getFileLocation());
			uri = cachedFolder + "/" + encodedFilename + "."
					+ IOUtils.getFileExtension(fileMessage.getFilename(), "");
		} catch (EncodingException e) {
			LOGGER.error(
					"Encoding error. FileLocation is: '"
							+ fileMessage.getFileLocation() + "'.", e);
			uri = cachedFolder
					+ "/"
					+ StringUtil.uriToFS(IOUtils.getURI(fileMessage
							.getFileLocation()))
					+ "."
					+ IOUtils
							.getFileExtension(fileMessage.getFilename(), "");
		}

		File file = new File(uri);
		// An existing file counts as a cache hit, and no freshness check is made.
		if (!file.exists()) {

			try {
				LOGGER.info(fileMessage.getFileLocation());
				LOGGER.info(uri);
				IOUtils.transfer(Aggregators.tranformURL(fileMessage.getFileLocation(), fileMessage.getParentId()),
						IOUtils.getOutputStreamFromURI(uri));

			} catch (IOException iox) {
				// Removes the partially written file so that a later call does not see it as a
				// valid cache hit.
				try {
					FileUtil.deleteFile(uri);
				} catch (Exception e) {
					LOGGER.error("file deletion failed: '" + uri
							+ "'.", e);
				}
				throw iox;
			}catch (RuntimeException se) {
			     LOGGER.error(se);
			     FileUtil.deleteFile(uri);
			     throw se;
			}

			// The location and protocol change only after a successful transfer, so on failure the
			// message still points at the remote source.
			fileMessage.setFileLocation(uri);
			fileMessage.setProtocol(FileMessage.Protocol.FILESYSTEM);

		} else {
			fileMessage.setFileLocation(uri);
			fileMessage.setProtocol(FileMessage.Protocol.FILESYSTEM);
		}
		LOGGER.debug( "fileLocation is: " + fileMessage.getFileLocation()
				+ ". filename is: " + fileMessage.getFilename() );

		return encodedFilename;
	}
}

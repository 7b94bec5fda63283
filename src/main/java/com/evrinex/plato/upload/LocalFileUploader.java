/*
 * Parses an uploaded spreadsheet, finds the cells holding local drive paths, rewrites those cells
 * to hosted upload paths and stores the list of local files as XML. parse runs the steps in a
 * fixed order. First it builds and loads the extractor, then getLocalFiles reads it into a Feed,
 * then modifySpreadsheet writes the new paths through the same extractor, and last it uploads the
 * Feed XML. The extractor is kept in a field, and before parse has run it is null, so the getters
 * return nothing parsed until then.
 */
package com.evrinex.plato.upload;

import com.evrinex.framework.parse.xls.IXLSExtractor;
import com.evrinex.framework.parse.xls.XLSExtractorFactory;
import com.evrinex.framework.parse.xls.XLSRow;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.profile.Company;
import com.evrinex.plato.transformers.IPartAtomDataExtractorHolder;
import com.evrinex.plato.transformers.reader.xls.XLSPartAtomDataExtractorHolder;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalFileUploader
{

	private static final Logger LOGGER = Logger.getLogger(LocalFileUploader.class);

	private static final String LOCALFILESXML = "localfiles.xml";

	private IXLSExtractor myExtractor;

	/**
	 * This is null until parse finds at least one local file, and it is set back to null when none
	 * are found or a step fails.
	 */
	private byte[] modifiedSpreadsheetBuffer;

	public byte[] GetModifiedSpreadsheetBytes()
	{
		return this.modifiedSpreadsheetBuffer;
	}

	/**
	 * Missing bytes, company name or feed id throw IllegalArgumentException before any work
	 * starts; later failures are logged and rethrown.
	 */
	public void parse(byte[] spreadsheetInitialBuffer, String companyname, String feedid, boolean isXls)
			throws IllegalArgumentException, NullPointerException, Exception
	{
		if (spreadsheetInitialBuffer == null)
		{
			throw new IllegalArgumentException("no spreadsheet bytes were passed for parsing.");
		}
		if (StringUtil.isEmpty(companyname))
		{
			throw new IllegalArgumentException("companyname is missing.");
		}
		if (StringUtil.isEmpty(feedid))
		{
			throw new IllegalArgumentException("feedid is missing.");
		}

		try
		{
			XLSExtractorFactory.XLSExtractorType excelExtractorType;
			// the caller decides the extractor type
			if (isXls)
			{
				excelExtractorType = XLSExtractorFactory.XLSExtractorType.APACHE_XLS_EXTRACTOR;
			}
			else
			{
				excelExtractorType = XLSExtractorFactory.XLSExtractorType.XLSX_EXTRACTOR;
			}
			this.myExtractor = XLSExtractorFactory.createXLSExtractor(excelExtractorType);
			this.myExtractor.extract(spreadsheetInitialBuffer);
			// Only the local reference is cleared; the caller's array is untouched.
			spreadsheetInitialBuffer = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.error(e);
			System.out.println(String.format("Failed to extract data with ApacheExtractor instance. %s", e.toString()));
			this.modifiedSpreadsheetBuffer = null;
			// we cannot proceed to anything else if we cannot convert the stream into something parseable
			throw e;
		}

		Feed myFeed;
		try
		{
			myFeed = new Feed();
			myFeed.feedId = feedid;
			getLocalFiles(myFeed);
			// The Feed XML below is still uploaded when no entries were found, so an empty feed is
			// written too.
			if (myFeed.entries.isEmpty())
			{
				LOGGER.info("Parsing complete. No Local Files found for Upload.");
				this.modifiedSpreadsheetBuffer = null;
			}
			else
			{
				this.modifiedSpreadsheetBuffer = modifySpreadsheet(myFeed, companyname);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.error(e);
			this.modifiedSpreadsheetBuffer = null;
			throw e;
		}

		try
		{
			// toXML runs after modifySpreadsheet, so the XML lists the same files whose cells were
			// rewritten.
			String xml = myFeed.toXML();
			IFileUploader uploader = null;
			uploader = FileFactory.getUploaderInstance();
			if (uploader == null)
			{
				throw new NullPointerException("Could not create a file uploader");
			}

			uploader.upload(PathUtil.getLocalFilesXmlFile(companyname, feedid), xml.getBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LOGGER.error(e);
			System.out.println(String.format("Exception caught while generating part atom %s", e.getMessage()));
			throw e;
		}
	}

	public IPartAtomDataExtractorHolder getPartAtomDataExtractorHolder()
	{
		return new XLSPartAtomDataExtractorHolder(myExtractor);
	}

	/**
	 * Walks every row of every sheet and records each cell whose text contains ":\" as a LocalFile
	 * under the entry id taken from the row's first cell. For example, the row ["A12",
	 * "C:\docs\spec.pdf"] yields entry A12 with colIndex 1 and filename spec.pdf. Any failure,
	 * including an empty first cell, is rethrown as a plain Exception that carries only the
	 * original message.
	 */
	private void getLocalFiles(Feed feed)
			throws Exception
	{
		if (this.myExtractor == null)
		{
			throw new Exception("no Extractor instance exists!");
		}
		try
		{
			XLSRow row = null;
			int rowIndex = 0;
			int totalRows = 0;
			int sheetIndexer = 0;
			int totalSheets = this.myExtractor.getSheetCount();
			do
			{
				// rowIndex restarts for each sheet, so stored coordinates are relative to their
				// sheet.
				rowIndex = 0;
				totalRows = this.myExtractor.getRowCount(sheetIndexer);
				// Sheets with no rows are skipped, since the do-while on rows would otherwise read
				// row 0 of an empty sheet.
				if (totalRows > 0)
				{
					do
					{
						int colIndex = 0;
						row = this.myExtractor.getRow(rowIndex, sheetIndexer);
						for (Iterator cellIterator = row.getValues().iterator(); cellIterator.hasNext();)
						{
							String localFileName = (String) cellIterator.next();
							// a naive check for a local drive path:
							// any text containing ":\" is treated as a pointer to a file that should be uploaded
							if (localFileName.contains(":\\"))
							{
								// we always assume the first col is the entry Id.
								String entryid = row.getValues().get(0); 
								if (StringUtil.isEmpty(entryid))
								{
									throw new Exception(String.format("no ID found for localpath %s. Cannot continue parsing spreadsheet", localFileName));
								}

								LocalFile lf = new LocalFile();
								lf.rowIndex = rowIndex;
								lf.colIndex = colIndex;
								lf.sheetIndex = sheetIndexer;
								lf.localPath = localFileName;
								// Takes the text after the last backslash; the ":\" check
								// guarantees that at least one backslash exists.
								lf.filename = localFileName.substring(localFileName.lastIndexOf("\\") + 1);
								lf.entryId = entryid;
																
								//duplicate local paths within an entry are kept only once
								feed.add(entryid, lf);
							}
							// Every cell is counted, not only matches, so colIndex stays the true
							// column for setCellValue.
							colIndex++;
						}//end of row
					}
					while (++rowIndex < totalRows);
				}
			}
			while (++sheetIndexer < totalSheets);
		}
		catch (Exception e)
		{
			throw new Exception("Could not generate HashMap of localpath to uploadedpath instances. Parsing cannot continue. " + e.getMessage());
		}
	}

	/**
	 * Brackets all writes between startModifications and endModifications and returns the bytes
	 * endModifications produces. Each file's cell, located by the row, column and sheet recorded
	 * in getLocalFiles, is overwritten with its upload path.
	 */
	private byte[] modifySpreadsheet(Feed feed, String companyname)
			throws IllegalArgumentException, Exception
	{
		if (this.myExtractor == null)
		{
			throw new Exception("No XLS Extractor was instantiated; Cannot modify");
		}

		if (StringUtil.isEmpty(companyname))
		{
			throw new IllegalArgumentException("companyname is missing.");
		}

		if (feed == null)
		{
			throw new IllegalArgumentException("Feed object is missing.");
		}

		try
		{
			this.myExtractor.startModifications();
			Iterator entryIterator = feed.entries.values().iterator();
			while (entryIterator.hasNext())
			{
				FeedEntry e = (FeedEntry) entryIterator.next();
				Iterator localFilesIterator = e.localFiles.values().iterator();
				while (localFilesIterator.hasNext())
				{
					LocalFile localFile = (LocalFile) localFilesIterator.next();
					String uploadPath = constructUploadFileName(localFile.localPath, feed.feedId, e.entryId, companyname);
					this.myExtractor.setCellValue(localFile.rowIndex, localFile.colIndex, localFile.sheetIndex, uploadPath);
				}
			}

			return this.myExtractor.endModifications();
		}
		catch (Exception e)
		{
			throw e;
		}

	}

	/**
	 * The upload root and the hosted.data.dir value are joined with no separator between them. The
	 * file name is the text after the last backslash, so C:\docs\spec.pdf gives spec.pdf.
	 */
	private String constructUploadFileName(String localAbsolutePath, String feedid, String entryid, String companyname)
			throws Exception
	{
		try
		{
			//upload path layout: company folder; hashed feedid followed by entryId; actual file name
			String fileName = localAbsolutePath.substring(localAbsolutePath.lastIndexOf("\\") + 1);			
			StringBuilder sb = new StringBuilder();
			sb.append(PathUtil.getUploadPath());
			sb.append(PropertiesManager.getProperties().getProperty("hosted.data.dir"));
			sb.append("/" + Company.companyNameUnformatted(companyname));
			sb.append("/" + Company.feedidHashed(feedid, true));
			sb.append(entryid);
			sb.append("/" + fileName);
			return sb.toString();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

}

/*
 * Runs one spreadsheet import end to end. It downloads the spreadsheet and lets LocalFileUploader
 * rewrite its local paths and upload the local-files XML. It then generates the part atom from the
 * same extractor and stores any validation report beside it. It returns the storage path of the
 * part atom. Each stage logs and rethrows its exception, so a failure stops every later stage.
 */
package com.evrinex.plato.utils;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.partatom.PartAtomUtils;
import com.evrinex.plato.profile.Company;
import com.evrinex.plato.transformers.IPartAtomDataExtractorHolder;
import com.evrinex.plato.transformers.PartAtomGenerationManager;
import com.evrinex.plato.transformers.PartAtomSourceReaderFactory;
import com.evrinex.plato.transformers.TemplateParserFactory;
import com.evrinex.plato.upload.LocalFileUploader;
import com.evrinex.plato.validation.reporting.IPartAtomGenerationErrorReporter;
import com.evrinex.plato.validation.reporting.PartAtomGenerationErrorReporterFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class XLSExtractor
{
	private static final Logger LOGGER = Logger.getLogger(XLSExtractor.class);
	
	/**
	 * Feed id and company name must be non-empty; a null download is rejected later by parse.
	 */
	public String extract(String companyName, String jobid, String feedid, String userName, String spreadSheetUploadPath, String excelFileName, String overwrite) throws Exception{
		
		byte[] spreadsheetInitialBuffer = null;
		boolean isXls = true;
		
		try 
		 {
			 if(StringUtil.isEmpty(feedid) || StringUtil.isEmpty(companyName))
				  {
					  throw new IllegalArgumentException(String.format("missing arguments. feedid: %s; companyName: %s", feedid, companyName));
				  }
			 
			 	IFileDownloader downloader = FileFactory.getDownloaderInstance();
			 
				spreadsheetInitialBuffer = downloader.download(spreadSheetUploadPath);
				 
				if(!StringUtil.isEmpty(excelFileName))
				{
					// The match ignores case, so ".xls" or ".XLS" selects the XLS
					// extractor. A missing name keeps the XLS default.
					isXls = excelFileName.toLowerCase().endsWith(".xls");
		 		}
		 }
		 catch (Exception e)
		 {
			 LOGGER.error(e);
			 throw e;
		 }
		 	 
		 IPartAtomDataExtractorHolder partAtomDataExtractorHolder = null;
		 try
		 {
			 LocalFileUploader lfObj = new LocalFileUploader();
			 lfObj.parse(spreadsheetInitialBuffer, companyName, feedid, isXls);
			 // The holder wraps the extractor that parse just loaded, so this call has to follow
			 // parse.
			 partAtomDataExtractorHolder = lfObj.getPartAtomDataExtractorHolder();
		 }
		 catch (Exception e)
		 {
			 LOGGER.error(e);
			 throw e;
		 }
		 
		 try
			{
				// partatom file name: HASHEDFEEDID.xml, the name PartAtomUtils.getPartAtomFileName gives
				// (ContentRemover and CheckForPartAtom read and rewrite the part atom under that name)
				String partatomFileName = Company.feedidHashed(feedid, false) + ".xml";
								
				IPartAtomGenerationErrorReporter errorReporter = PartAtomGenerationErrorReporterFactory.createErrorReporter(PartAtomSourceReaderFactory.PartAtomSourceType.DATA_SOURCE_XLS);
								
				String partatomPath = PartAtomUtils.getPartAtomPath(feedid);
				// The separator is added only when missing, so a path already ending in "/" does
				// not get "//".
				if (!partatomPath.endsWith("/"))
					partatomPath = partatomPath + "/";
				partatomPath = partatomPath + partatomFileName;
								
				PartAtomGenerationManager.generatePartAtomFromDataExtractor(partAtomDataExtractorHolder, excelFileName, partatomPath, feedid, companyName, PartAtomSourceReaderFactory.PartAtomSourceType.DATA_SOURCE_XLS, TemplateParserFactory.DataSourceTemplateType.DATA_SOURCE_TEMPLATE_DEFAULT, errorReporter);
				
				// Get the error message output (if available) as a byte array (xml-friendly)
				IFileUploader uploader = null;
				uploader = FileFactory.getUploaderInstance();
				// An error file is uploaded only when the reporter returns non-empty bytes; with
				// nothing to report, no file is written.
				if (errorReporter != null)
				{
					byte[] errorXmlBytes = errorReporter.reportValidationInformation();
					if (errorXmlBytes != null && errorXmlBytes.length > 0)
					{
						// partatomPath always ends in ".xml" as built above, so the index is
						// found; for .../H.xml the error file is .../H.error.
						int xmlIndex = partatomPath.lastIndexOf(".xml");
						String partatomPathWithoutExtension = partatomPath.substring(0, xmlIndex);
						String errorXmlFileName = partatomPathWithoutExtension + ".error";
						uploader.upload(errorXmlFileName, errorXmlBytes);
					}
				}			
									
				return partatomPath;
			}catch (JMSException je)
			{
				LOGGER.error("failed to send precrawler message. There is likely no queue instance running. Please start a Queue instance: ", je);
				throw je;
			}
			catch (PropertyException pe)
			{
				LOGGER.error("failed to get uploadpath from properties file: ", pe);
				throw pe;
			}
			catch (EncodingException ee){
				LOGGER.error("failed to properly enocde feedid for partatom filename. Cannot save file. ", ee);
				throw ee;
			}
			catch(Exception e){
				LOGGER.error(e);
				throw e;
			}
			finally
			{
				// Clears only the local reference to the downloaded bytes, on success and failure
				// alike.
				spreadsheetInitialBuffer = null;
			}
	}

}

/*
 * Turns a spreadsheet, or a prepared data extractor, into part atom files and collects validation
 * results. Both generate methods create one ValidationInfoHolder and give it to the error
 * reporter, to a source reader picked by PartAtomSourceReaderFactory, to a transformer and to the
 * generator, so messages from every stage gather in one place; any exception is logged and
 * rethrown. main is a command-line driver. It can load a property file and the taxonomy and read
 * locale mappings, then fills the static feed and output settings. It runs generatePartAtom for
 * one file, or for each entry of a folder in turn, and prints a filtered validation report and the
 * elapsed time.
 */
package com.evrinex.plato.transformers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.ValidationInfoHolder;
import com.evrinex.plato.transformers.PartAtomSourceReaderFactory.PartAtomSourceType;
import com.evrinex.plato.transformers.TemplateParserFactory.DataSourceTemplateType;
import com.evrinex.plato.validation.reporting.BasePartAtomGenerationErrorReporter;
import com.evrinex.plato.validation.reporting.IPartAtomGenerationErrorReporter;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.validation.EntryValidationMessage;
import com.evrinex.seek.common.validation.OrphanedEntryValidationMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/** 
 * 
 *         Generates part atom files from spreadsheets, optionally using
 *         a locale spreadsheet for locale mappings.
 * 
 * 
 */

public class DragonFlyPartAtomGenerationManager

{
	/**
	 * main writes these static settings before each run and reads them when it builds output
	 * paths; a recursive call for a folder entry overwrites them.
	 */
	private static String DEFAULT_FEED_ID = null;
	private static String DEFAULT_FEED_COMPANY = null;
	/**
	 * Becomes the input file name plus ".csv", e.g. "parts.xlsx" gives "parts.xlsx.csv", and names
	 * the data file written beside the part atom.
	 */
	private static String MAX_DATA_FILENAME = null; //it will be decided by the xlsx filename.
	private static String PARTATOM_GENERATED_LOCATION = null;
	private static final String PARTATOM_FILE_EXTENSION = ".xml";
	private static final String CSV_FILE_EXTENSION = ".csv";

	private static final Logger LOGGER = Logger.getLogger(DragonFlyPartAtomGenerationManager.class);

	public static void generatePartAtom(
			byte[] dataSourceStream, 
			String fileName,
			String dataFilePath,
			String FP_propertyfilePath,
			String partatomPath, 
			String feedID,
			String companyName,
			PartAtomSourceType dataSourceType,
			DataSourceTemplateType templateType, 
			IPartAtomGenerationErrorReporter errorReporter,
			HashMap<String, HashMap<String, String>> localeMappings) 
			throws Exception 
	{
		try 
		{
			// A new holder per call, so messages from separate runs are not merged.
			ValidationInfoHolder validationInfoHolder = new ValidationInfoHolder();

			if (errorReporter != null) 
			{
				// The reporter is wired to the holder before the input check, so it is attached
				// even when that check throws.
				errorReporter.setValidationInformation(validationInfoHolder);
			}

			if (dataSourceStream == null || dataSourceStream.length == 0) 
			{
				throw new IllegalArgumentException("Input data source is null or corrupted");
			}

			IPartAtomSourceReader dataSourceReader = null;

			dataSourceReader = PartAtomSourceReaderFactory.getPartAtomSourceReader(dataSourceType, templateType);

			if (dataSourceReader == null) 
			{
				throw new Exception(
						"Data source reader cannot be created for given type of data");
			}

			dataSourceReader.setValidationInfoCollector(validationInfoHolder);
			dataSourceReader.setSourceData(fileName, dataSourceStream);

			IPartAtomInfoTransformer partAtomInfoTransformer = new DragonFlyPartAtomInfoTransformer(templateType, validationInfoHolder);

			partAtomInfoTransformer.setPartAtomSourceReader(dataSourceReader);
			partAtomInfoTransformer.setCompanyInformation(feedID, companyName);

			// The holder goes to the generator, in both slots, only when a reporter exists to read
			// it; without one both slots receive null.
			if (errorReporter != null) 
			{
				DragonFlyPartAtomGenerator.generatePartAtom(partatomPath, dataFilePath, FP_propertyfilePath, 
						partAtomInfoTransformer, localeMappings, validationInfoHolder, validationInfoHolder);
			} 
			else 
			{
				DragonFlyPartAtomGenerator.generatePartAtom(partatomPath, dataFilePath, FP_propertyfilePath,
						partAtomInfoTransformer, localeMappings, null, null);
			}

		} 
		catch (Exception e) 
		{
			LOGGER.error(e);
			throw e;
		}

	}

	/**
	 * Follows the same flow as generatePartAtom, with these differences: the reader is fed an
	 * extractor holder instead of bytes, and there is no empty-input check. It also uses the plain
	 * PartAtomInfoTransformer and PartAtomGenerator, with no data file, property file or locale
	 * mappings.
	 */
	public static void generatePartAtomFromDataExtractor(
			IPartAtomDataExtractorHolder partAtomDataExtractorHolder, 
			String fileName,
			String partatomPath, 
			String feedID,
			String companyName,
			PartAtomSourceType dataSourceType,
			DataSourceTemplateType templateType, 
			IPartAtomGenerationErrorReporter errorReporter) throws Exception
	{
		try 
		{
			ValidationInfoHolder validationInfoHolder = new ValidationInfoHolder();

			if (errorReporter != null) 
			{
				errorReporter.setValidationInformation(validationInfoHolder);
			}

			IPartAtomSourceReader dataSourceReader = null;

			dataSourceReader = PartAtomSourceReaderFactory.getPartAtomSourceReader(dataSourceType, templateType);

			if (dataSourceReader == null) 
			{
				throw new Exception(
						"Data source reader cannot be created for given type of data");
			}

			dataSourceReader.setValidationInfoCollector(validationInfoHolder);
			dataSourceReader.setSourceDataExtractorHolder(partAtomDataExtractorHolder);

			PartAtomInfoTransformer partAtomInfoTransformer = new PartAtomInfoTransformer(
					templateType, validationInfoHolder);

			partAtomInfoTransformer.setPartAtomSourceReader(dataSourceReader);
			partAtomInfoTransformer.setCompanyInformation(feedID, companyName);

			if (errorReporter != null) 
			{
				PartAtomGenerator.generatePartAtom(partatomPath,
						partAtomInfoTransformer, validationInfoHolder, 
						validationInfoHolder);

			} else {
				PartAtomGenerator.generatePartAtom(partatomPath,
						partAtomInfoTransformer, null, null);
			}

		} 
		catch (Exception e) 
		{
			LOGGER.error(e);
			throw e;
		}

	}
	
	//Accepts up to 4 arguments:
	//	arg[0]: input template file absolute path
	//  arg[1]: properties file absolute path 
	//  arg[2]: the 5-letter locale code, such as en_US
	//  arg[3]: the locale info file absolute path
	public static void main(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			// Echoes every argument, and does so again on each recursive call made for folder
			// entries.
			System.out.println("arg" + i + " = " + args[i]);
		}
		
		try
		{
			String filePath = null;
			String propertyFilePath = null;
			
			if (args.length < 1)
			{
				// With no arguments, the input path is taken from one line of standard input.
				System.out.println("input the validated xls file path:");

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(System.in));
				filePath = reader.readLine();
			}
			else
			{
				filePath = args[0];
			}
			
			// optional for property file
			if (args.length >= 2)
			{
				propertyFilePath = args[1];

				System.out.println("Using property file '" + propertyFilePath + "'");
				System.out.println("Ignore the next property file could not be loaded error!");

				Initializer.init();
				// configureAndWatch applies this file to log4j and keeps reloading it when it
				// changes; the same file is then loaded into Properties and registered with
				// PropertiesManager.
				PropertyConfigurator.configureAndWatch(propertyFilePath);

				Properties props = new Properties();
				try (FileInputStream propsStream = new FileInputStream(propertyFilePath))
				{
					props.load(propsStream);
				}
				PropertiesManager.setProperties(Constants.PROPERTY_FILE_NAME,
						props);
				try 
				{
					// A taxonomy load failure is only printed; the run continues, and the success
					// line below prints either way.
					TaxonomyCache.getInstance().initialize();
				} 
				catch (TaxonomyException e) 
				{
					e.printStackTrace();
					System.out.println("Failed to load taxonomy: ");
				}
				
				System.out.println("Initialized Taxonomy using the overridden property file.");
			}
			
			//arg[2]: the 5-letter locale code, such as en_US
			String locale = "en_US";
			if(args.length >= 3)
			{
				locale = args[2];
			}
			
			String localeSpreadsheetPath = null;
			
			//arg[3]: the locale info file absolute path
			if (args.length >= 4)
			{
				localeSpreadsheetPath = args[3];
			}
			
			HashMap<String, HashMap<String, String>> localeMappings = null;
			
			if(localeSpreadsheetPath != null)
			{
				System.out.println("reading locale spreadsheet: " + localeSpreadsheetPath);
				
				localeMappings = new DragonFlyPartAtomLocaleInfoReader().read(
						localeSpreadsheetPath, FileUtils.readFileToByteArray(new File(localeSpreadsheetPath)));
			}
			
			// The lower-cased locale joined to a fixed suffix, e.g. "en_US" becomes
			// "en_us:ADSK_DF".
			DEFAULT_FEED_ID = String.format("%s:ADSK_DF", locale.toLowerCase());			
			DEFAULT_FEED_COMPANY = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.generator.feed.company", "DF");
			MAX_DATA_FILENAME = new File(filePath).getName() + CSV_FILE_EXTENSION;
			
			PARTATOM_GENERATED_LOCATION = PropertiesManager.getProperties(). 
			  getProperty("com.evrinex.plato.dragonfly.partatom.generator.output.path", 
			  "/data/partatom/generated/");			 
			
			// Output goes into a per-locale subfolder, e.g. "/data/partatom/generated/" plus
			// "en_US/".
			PARTATOM_GENERATED_LOCATION = PARTATOM_GENERATED_LOCATION + locale + "/";
			
			System.out.println("Processing file/folder '" + filePath + "'...");
			
			String filesToParse = filePath;
			
			final File theFile = new File(filePath);
			
			// Each entry is processed by calling main with only its path, so it runs with locale
			// en_US, no property file argument and no locale mappings. Subfolders are walked the
			// same way.
			if ( theFile.isDirectory() ) {
				File[] fs = theFile.listFiles();
				for ( File f : fs ) {
					main(new String[]{f.getAbsolutePath()});
				}
				return;
			}
			
			// Built once per file; it captures filesToParse for its header lines.
			IPartAtomGenerationErrorReporter reporter = new BasePartAtomGenerationErrorReporter()
			{
				@Override
				public byte[] reportValidationInformation(Messages msgs) 
				{
					// Builds a plain-text block: a header naming the file, one tab-separated line
					// per message numbered from 1 (a null id, name or description shown as empty),
					// then a closing rule. getBytes uses the platform default charset.
					StringBuffer msgStr = new StringBuffer();
					msgStr.append("========================").append(filesToParse).append("=============================\r\n");
					msgStr.append("Valdiation Message Report for '").append(filesToParse).append("':\r\n");
					
					List<Message> msgList = msgs.getMessages();
					int i = 0;
					for (Message m : msgList)
					{
						msgStr.append("\tMessage No.").append(++i).
							append("\tId:").append(m.getId() == null ? "" : m.getId()).
							append("\tStatus:").append(m.getStatus().name()).
							append("\tName:").append(m.getName() == null ? "" : m.getName()).
							append("\tDescription:").append(m.getDescription() == null ? "" : m.getDescription()).
							append("\r\n");                                                                                              
					}
					
					msgStr.append("*******************************************************");
					return msgStr.toString().getBytes();     
				}
				
				@Override
				protected Messages processMessages(Messages messages)
				{
					// Drops entry messages whose id was already named by an orphaned-entry
					// message, so order matters: an entry message that comes before the orphan
					// message for its id is kept.
					List<Message> messageList = messages.getMessages();
					HashSet<String> orphanedEntriesSet = new HashSet<String>();
					Messages returnMessages = new Messages(messages.getId(), messages.getName(), messages.getDescription());
					try
					{				
						boolean canAdd = true;
						for (Message message : messageList)
						{
							canAdd = true;
							if (message instanceof EntryValidationMessage)
							{
								String entryID = ((EntryValidationMessage) message).getEntryID();
								// Entry messages with an empty id are always kept.
								if ( !StringUtil.isEmpty(entryID) )
								{
									canAdd = !orphanedEntriesSet.contains(entryID);
								}
							}
							else if (message instanceof OrphanedEntryValidationMessage)
							{
								// The orphan message itself still reaches the add step below with
								// canAdd true.
								orphanedEntriesSet.add(((OrphanedEntryValidationMessage) message).getEntryID());
							}
								
							if (canAdd)
							{
								returnMessages.addMessage(message);
							}
						}
					}
					catch(Exception ignore)
					{
						// Any failure while filtering returns the original, unfiltered messages.
						returnMessages = messages;
					}
					finally
					{
						orphanedEntriesSet.clear();
						orphanedEntriesSet = null;
					}
					return returnMessages;
				}
};
	
			try
			{
				Date start = new Date();
				
				String currentFile = filesToParse;
				
				byte[] bytes = FileUtils.readFileToByteArray(new File(currentFile));

				String path = PARTATOM_GENERATED_LOCATION;
				File dir = new File(path);
				if (!dir.exists())
				{
					// mkdirs creates the folder together with any missing parent folders.
					dir.mkdirs();
				}

				// For input "parts.xlsx" the outputs are parts.xlsx.xml, parts.xlsx_FP.properties
				// and, from MAX_DATA_FILENAME, parts.xlsx.csv, all in the locale folder.
				String generatedFile = path + new File(currentFile).getName() + PARTATOM_FILE_EXTENSION;
				String generatedMaxDataFile= path + MAX_DATA_FILENAME;
				String generatedFPPropertiesFile= path + new File(currentFile).getName() + "_FP.properties";
				
				// The file is read as an XLS source with the default template, and the reporter
				// above collects its validation messages.
				generatePartAtom(bytes, 
						currentFile,
						generatedMaxDataFile, 
						generatedFPPropertiesFile,
						generatedFile, 
						DEFAULT_FEED_ID, 
						DEFAULT_FEED_COMPANY,
						PartAtomSourceType.DATA_SOURCE_XLS, 
						DataSourceTemplateType.DATA_SOURCE_TEMPLATE_DEFAULT,
						reporter,
						localeMappings);
			
				Date end = new Date();
				// Elapsed milliseconds, printed below as seconds, e.g. 2500 ms shows as 2.5s.
				long diff = end.getTime() - start.getTime();
				System.out
					.println(new String(reporter
								.reportValidationInformation()));
				System.out
					.println("Generated partatom file '" + generatedFile
								+ "', time used '" + ((float) diff / 1000.0) + "'s.");
				
			}
			
			catch (Throwable t)
			{
				// Any error from reading or generating, including throwables that are not
				// Exceptions, is printed here and main returns normally; the outer catch sees only
				// setup failures.
				t.printStackTrace();
			}
		}
		
		catch (Exception e)
		{
			e.printStackTrace();			
		}
	}

}

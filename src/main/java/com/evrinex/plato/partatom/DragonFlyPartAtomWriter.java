package com.evrinex.plato.partatom;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.Base64;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes a list of entries as a part atom feed, a CSV data file and an FP property file. Each of
 * these files is then uploaded to the storage given by FileFactory.
 */
public class DragonFlyPartAtomWriter
{
	/**
	 * Logger for this class
	 */

	private static final Logger LOGGER = Logger.getLogger(DragonFlyPartAtomWriter.class);
	/**
	 * Threshold limit for number of entries, above which writing will happen on a temporary file instead of memory.
	 */
	private final static int THRESHOLD_ENTRIES_COUNT = PropertiesManager.getProperties().getIntProperty("com.evrinex.plato.partatom.writer.entries.count", 500);
	
	/**
	 * Dragonfly data file csv format (list of fields separated by ',').
	 */
	private final static String DATAFILE_CSV_FORMAT = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.writer.datafile.csv.format", "ID,Schema_Code,MAX_FILENAME,DEPTH,WIDTH,HEIGHT,UNIT");

	/**
	 * Dragonfly data file csv format ID field in DATAFILE_CSV_FORMAT.
	 */
	private final static String DATAFILE_ID_FIELD_VALUE = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.writer.datafile.id.field.value", "ID");

	/**
	 * Dragonfly data file csv format SCHEMA CODE field in DATAFILE_CSV_FORMAT.
	 */
	private final static String DATAFILE_SCHEMA_CODE_FIELD_VALUE = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.writer.datafile.schemacode.field.value", "Schema_Code");

	/**
	 * Dragonfly data file csv delimiter used in the data file.
	 */
	private final static String DATAFILE_CSV_SEPARATOR = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.writer.datafile.csv.separator", ",");
	
	private final static String DEFAULT_FEED_ID = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.generator.feed.id", "agg:ADSK_DF");

    private final static String DEFAULT_FEED_AGG = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.generator.feed.agg", "agg");

    private final static String DATAFILE_FEED_SEPARATOR = PropertiesManager.getProperties().getProperty("com.evrinex.plato.dragonfly.partatom.writer.datafile.feed.separator", ":");

	/**
	 * Writes the given entries into a part atom feed and returns it as a byte array.
     * @param entries
	 * @return Byte array of the part atom xml
     * @throws Exception
	 */
	@Deprecated
	public static byte[] writePartAtom(final Collection<Entry> entries) throws Exception
    {
		// Builds the whole feed in memory. As a side effect, every entry passed in is left with
		// its feed set to null.
		byte[] returnBytes = null;
		ByteArrayOutputStream byteStream = null;
		XMLWriter xmlWriter = null;
		try
		{
			byteStream = new ByteArrayOutputStream();
			xmlWriter = new XMLWriter(byteStream, "UTF-8");
		    xmlWriter.startDocument("UTF-8", false);
		    // The following prefix set allows the use of the prefix A for the
		    // given namespace. This saves verbose xml writing qname's.
		    xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
		    xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
		    xmlWriter.startTag("feed");

		    boolean wasFeedAdded = false;
            for(Entry entry : entries){
            	
            	// Only the first entry that carries a feed adds the feed-level content. Entries
            	// without a feed add none, so if no entry has a feed the output has no feed-level
            	// content at all.
            	if(wasFeedAdded==false && entry.getFeed()!=null){
            		wasFeedAdded = true;
            		// Serialises the entry and keeps only the text between the end of the "<feed
            		// ...>" start tag and the first "<entry". For example, "<feed
            		// x='y'><title>t</title><entry>" yields "<title>t</title>".
            		String tempEntryXML = XMLEntryUtil.entryToXML(entry);
            		xmlWriter.innerXml(tempEntryXML.substring(tempEntryXML.indexOf(">", tempEntryXML.indexOf("<feed")) + 1, tempEntryXML.indexOf("<entry")));
            	}
                // Cleared so that marshall writes only the entry and not a second feed. This
                // changes the caller's entry objects.
                entry.setFeed(null);
                entry.marshall(xmlWriter);
            }
		    // Closes the "feed" element opened above.
		    xmlWriter.endTag();
		    xmlWriter.endDocument();
		    xmlWriter.flush();

            returnBytes = byteStream.toByteArray();
		}
		catch(Exception e)
		{
			returnBytes = null;
            throw e;
		}
		finally
		{
			try
			{
				if (byteStream != null)
				{
					byteStream.close();
					byteStream = null;
				}
				if (xmlWriter != null)
				{
					xmlWriter.close();
					xmlWriter = null;
				}
			}
			catch (Exception e)
			{
                LOGGER.error(e);
			}
		}
		return returnBytes;
	}

	/**
	 * Create a part atom and datafile with given location based on list of entries passed to this method.
	 * 
	 * @param partAtomFilePath
	 *            full file path of the part atom file to be stored in the storage
	 * @param dataFilePath
	 *            full file path of the data file to be stored in the storage
	 * @param FP_propertyfilePath
	 *            full file path of the FP property file to be stored in the storage
	 * @param entries
	 *            entries using which part atom and data file to be created
	 * @throws Exception
	 *             in case of any error during creation of part atom.
	 */
	public static void writePartAtom(final String partAtomFilePath, final String dataFilePath,final String FP_propertyfilePath, final Collection<Entry> entries) throws Exception
	{
		// An empty part atom path writes and uploads nothing, not even the data or FP files.
		if(StringUtil.isEmpty(partAtomFilePath))
		{
			return;
		}
		OutputStream outputStream = null;
		XMLWriter xmlWriter = null;
		PrintStream dataFileWriter = null;
		PrintStream FPdataFileWriter = null;
		File tempFile = null;
		File tempDataFile = null;
		File FPtempDataFile = null;
		List<String> dataFields = null;
		if (!StringUtil.isEmpty(DATAFILE_CSV_FORMAT))
		{
			// Splits on a literal comma, whatever DATAFILE_CSV_SEPARATOR is set to. The order of
			// this list sets the column order of every CSV row.
			dataFields = Arrays.asList(DATAFILE_CSV_FORMAT.split(","));
		}
		try
		{
			// Above the threshold (500 by default) the XML is buffered in a temp file instead of
			// memory. The choice is detected again further down by the stream's type.
			if (entries.size() > THRESHOLD_ENTRIES_COUNT)
			{
				tempFile = File.createTempFile("RawPartAtom_" + new Date().getTime(), null);
				outputStream = new FileOutputStream(tempFile);
			}
			else
			{
				outputStream = new ByteArrayOutputStream();
			}

			// The data file and the FP file are always created and uploaded, even when no entry
			// writes a row.
			tempDataFile = File.createTempFile("dragonfly_data_" + new Date().getTime(), null);
			dataFileWriter = new PrintStream(new FileOutputStream(tempDataFile));

			 FPtempDataFile = File.createTempFile("dragonfly_data_" + new Date().getTime(), null);
			 FPdataFileWriter = new PrintStream(new FileOutputStream(FPtempDataFile));

			
                
                

			xmlWriter = new XMLWriter(outputStream, "UTF-8");
			xmlWriter.startDocument("UTF-8", false);
			// The following prefix set allows the use of the prefix A for the given namespace. This saves verbose xml writing qname's.
			xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
			xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
			xmlWriter.startTag("feed");

			boolean wasFeedAdded = false;
			for (Entry entry : entries)
			{
				if (wasFeedAdded == false && entry.getFeed() != null)
				{
					wasFeedAdded = true;
					String tempEntryXML = XMLEntryUtil.entryToXML(entry);
					xmlWriter.innerXml(tempEntryXML.substring(tempEntryXML.indexOf(">", tempEntryXML.indexOf("<feed")) + 1, tempEntryXML.indexOf("<entry")));
				}

				// writes the item if entry has one and write the csv formatted data
				if (entry.getItem() != null && dataFields != null) 
				{
					Map<String, String> attributeMap = new HashMap<String, String>();
					Collection<PrimitiveAttribute> entryAttributes = entry.getItem().getPrimitiveAttributes();
					// An item with no primitive attributes gets no CSV row, and its family parts
					// are skipped as well.
					if (!entryAttributes.isEmpty())
					{
						for (PrimitiveAttribute entryAttribute : entryAttributes)
						{
							//collect only data file specified fields
							if (dataFields.contains(entryAttribute.getName()))
							{
								attributeMap.put(entryAttribute.getName(), entryAttribute.getStringValue());
							}
						}

						boolean dontSeparate = true;
						String encodedId = null;
						String schemaCode = null;
						for (String dataField : dataFields)
						{
							if (dontSeparate)
							{
								dontSeparate = false;
							}
							else
							{
								dataFileWriter.print(DATAFILE_CSV_SEPARATOR);
							}

							// The ID field takes two columns, the Base64 form followed by the raw
							// id. With the default seven-field format, a row therefore has eight
							// columns.
							if (DATAFILE_ID_FIELD_VALUE.equalsIgnoreCase(dataField))
							{
								// Retrieves the ID of the entry and encodes it using Base64
								String entryID = entry.getId();
								encodedId = Base64.encodeBytes(entryID.getBytes(), 26);
								dataFileWriter.print(encodedId);
								dataFileWriter.print(DATAFILE_CSV_SEPARATOR);
								dataFileWriter.print(entryID);
							}
							else if (DATAFILE_SCHEMA_CODE_FIELD_VALUE.equalsIgnoreCase(dataField))
							{
								// Takes the first key of the categories map. If an entry has no
								// categories, iterator().next() throws and the whole write fails.
								schemaCode = entry.getCategories().keySet().iterator().next();
								dataFileWriter.print(schemaCode);
							}
							else
							{
								// An attribute missing from the entry prints as the text "null",
								// because PrintStream prints a null String that way.
								dataFileWriter.print(attributeMap.get(dataField));
							}
						}
						dataFileWriter.println();

						//handle family parts-
						if(entry.getItem() instanceof Family && ((Family)entry.getItem()).getParts()!=null){
							// Keyed by FP attribute name across all parts of this family. A later
							// part replaces the display name stored by an earlier one, so each
							// name is written once.
							HashMap<String, String> FP = new HashMap<String, String>();
							
								for(Part part : ((Family)entry.getItem()).getParts()){
								Map<String, String> partAttributeMap = new HashMap<String, String>();
								Collection<PrimitiveAttribute> partEntryAttributes = part.getPrimitiveAttributes();
							if (!entryAttributes.isEmpty())
							{
									for (PrimitiveAttribute partEntryAttribute : partEntryAttributes)
									{
										// collect only data file specified fields
										if (dataFields.contains(partEntryAttribute.getName()))
										{
											partAttributeMap.put(partEntryAttribute.getName(), partEntryAttribute.getStringValue());
										}
									}

									dataFileWriter.print(encodedId);
									dataFileWriter.print(DATAFILE_CSV_SEPARATOR);
									dataFileWriter.print(entry.getId());
									dataFileWriter.print(DATAFILE_CSV_SEPARATOR);
									dataFileWriter.print(schemaCode);

								for (String dataField : dataFields)
								{

										if (DATAFILE_ID_FIELD_VALUE.equalsIgnoreCase(dataField))
										{

									    } else if (DATAFILE_SCHEMA_CODE_FIELD_VALUE.equalsIgnoreCase(dataField))
										{

										}
										else {
											dataFileWriter.print(DATAFILE_CSV_SEPARATOR);
											dataFileWriter.print(partAttributeMap.get(dataField));
									    }

							    	}

									if (!entryAttributes.isEmpty())
									{
										
										for (PrimitiveAttribute partEntryAttribute : partEntryAttributes)
										{
 
											String attrName = partEntryAttribute.getName();
											// Attribute names starting with "FP" must contain "_"
											// after the prefix. Otherwise indexOf returns -1 and
											// substring throws.
											if (attrName.startsWith("FP"))
										  	{
												dataFileWriter.print(DATAFILE_CSV_SEPARATOR);
												String displayName = partEntryAttribute.getDisplayName();
												// Keeps the text after the first "_". A display name
												// without "_" is kept whole, because indexOf -1 plus
												// 1 is 0.
												displayName = displayName.substring(displayName.indexOf("_")+1);
												
												FP.put(attrName, displayName);

												// For example, name "FP3_len" with value "10"
												// appends the column "FP3_10".
												String fpIndex = attrName.substring(2, attrName.indexOf("_"));
												
												dataFileWriter.print("FP"+fpIndex +"_"+partEntryAttribute.getStringValue());
											}
								    	}
									}
									
									dataFileWriter.println();
								}

							}
							
							// One block per family: a "# id" comment line, then
							// "encodedId.FPname=displayName" lines in HashMap order, then a blank
							// line.
							FPdataFileWriter.println("# "+entry.getId());
							for (String fp_id : FP.keySet()) {
								FPdataFileWriter.println(encodedId +"."+fp_id+"="+FP.get(fp_id));
							}
							
								FPdataFileWriter.println();

							
					    }
						
					}

				}
				

				
				entry.setFeed(null);
				entry.marshall(xmlWriter);
			}
			xmlWriter.endTag();
			xmlWriter.endDocument();
			xmlWriter.flush();
			dataFileWriter.flush();
			FPdataFileWriter.flush();

			IFileUploader fileUploader = FileFactory.getUploaderInstance();
			if (outputStream instanceof ByteArrayOutputStream)
			{
				// byte stream would have been written to the memory and part atom can be uploaded from the memory
				byte[] partAtomBytes = ((ByteArrayOutputStream) outputStream).toByteArray();
				fileUploader.upload(partAtomFilePath, partAtomBytes);
			}
			else
			{
				// else you need to read from the temp file to upload to the storage
				InputStream partAtomStream = null;
				try
				{
					partAtomStream = new FileInputStream(tempFile);
					fileUploader.upload(partAtomFilePath, partAtomStream);
				}
				finally
				{
					try
					{
						if (partAtomStream != null)
						{
							partAtomStream.close();
							partAtomStream = null;
						}
					}
					catch (IOException e)
					{
						// no need to worry about this exception.
					}
				}
			}

			// upload data file
			InputStream dataFileStream = null;
			try
			{
				boolean forceUpload = false;
				dataFileStream = new FileInputStream(tempDataFile);
				fileUploader.upload(dataFilePath, dataFileStream, forceUpload);
			}
			finally
			{
				try
				{
					if (dataFileStream != null)
					{
						dataFileStream.close();
						dataFileStream = null;
					}
				}
				catch (IOException e)
				{
					// no need to worry about this exception.
				}
			}
			
			//Upload FP PRoperty File
			try
			{
				boolean forceUpload = false;
				dataFileStream = new FileInputStream(FPtempDataFile);
				fileUploader.upload(FP_propertyfilePath, dataFileStream, forceUpload);
			}
			finally
			{
				try
				{
					if (dataFileStream != null)
					{
						dataFileStream.close();
						dataFileStream = null;
					}
				}
				catch (IOException e)
				{
					// no need to worry about this exception.
				}
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
					outputStream = null;
				}
			}
			catch (Exception e)
			{
				// no need to handle this exception
			}

			try
			{
				if (xmlWriter != null)
				{
					xmlWriter.close();
					xmlWriter = null;
				}

				if (dataFileWriter != null)
				{
					dataFileWriter.close();
					dataFileWriter = null;
				}

				if (FPdataFileWriter != null)
				{
					FPdataFileWriter.close();
					FPdataFileWriter = null;
				}
			}
			catch (Exception ignore)
			{
				LOGGER.error(ignore);
			}
			
			// The temp files are removed on both success and failure.
			try//clean all temporary files
			{
				if (tempFile != null)
				{
					tempFile.delete();
					tempFile = null;
				}
				if (tempDataFile != null)
				{
					tempDataFile.delete();
					tempDataFile = null;
				}
				if (FPtempDataFile != null)
				{
					FPtempDataFile.delete();
					FPtempDataFile = null;
				}
			}
			catch (Exception e)
			{
				// no need to handle this exception
			}
		}
	}
	
	/**
	 * Returns null for a null feed. There is no startTag here, so the endTag below closes the
	 * element that feed.marshall leaves open.
	 */
	public static byte[] writeEmptyPartAtom( Feed feed) throws IOException, IllegalArgumentException
	{
		byte[] returnBytes = null;
		if (feed != null)
		{
			ByteArrayOutputStream byteStream = null;
			XMLWriter xmlWriter = null;
			try
			{
				byteStream = new ByteArrayOutputStream();
				xmlWriter = new XMLWriter(byteStream, "UTF-8");
				xmlWriter.startDocument("UTF-8", false);
				// The following prefix set allows the use of the prefix A for the given namespace. This saves verbose xml writing qname's.
				xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
				xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");

				feed.marshall(xmlWriter);
				xmlWriter.endTag();
				xmlWriter.endDocument();
				xmlWriter.flush();
				returnBytes = byteStream.toByteArray();
			}
			finally
			{
				try
				{
					if (byteStream != null)
					{
						byteStream.close();
						byteStream = null;
					}
					if (xmlWriter != null)
					{
						xmlWriter.close();
						xmlWriter = null;
					}
				}
				catch (IOException e)
				{
					// unable to clean up resources, no need to worry
				}
			}
		}
		return returnBytes;
	}
}

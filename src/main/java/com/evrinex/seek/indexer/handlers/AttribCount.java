/*
 * A network command handler that loads each partatom.xml entry found under one or more folders and
 * writes one formatted row per attribute to attribs.txt. execute reads the optional input and
 * output paths, writes a header row from the ATTRIBUTES metric fields, then calls
 * processAttributes for each folder, summing its indexed and skipped counts. For every part and
 * family, the primitive and normalized writers expand non-numeric lists into their children and
 * build each row through createMetric and W3cMetricFieldsFormatter, all on one shared
 * BufferedWriter. On every path that gets past opening the file, a run metric is recorded and an
 * SMTP status notification is sent.
 */
package com.evrinex.seek.indexer.handlers;

import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.indexer.AttributeFormatter;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.formatters.W3cMetricFieldsFormatter;
import com.evrinex.search.metrics.model.IMetricFields;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.notification.NotificationSender;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.indexer.metrics.AttributesMetrics;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This command writes all attributes and their values for each partatom entry to a file.
 *
 */
public class AttribCount implements INetServerCommandHandler
{
	private static final Logger LOGGER = 
	                                  Logger.getLogger(AttribCount.class);

	/**
	 * Command name, matching the word shown by usage.
	 */
	public static final String COMMAND_ATTRIBS = "attribs";
	
	/**
	 * Built from the protocol, bucket and S3 host properties with a dot before the host; an unset
	 * property appears as the text "null" through string concatenation.
	 */
	private static final String AMAZON_URL = PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url.protocol") + 
											 PropertiesManager.getProperties().getProperty("com.evrinex.bucket") +
											 "." + 
											 PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url");
	
	// action manager sized by the configured index thread count
	private final AsynchronousActionManager actionManager = new AsynchronousActionManager(PropertiesManager.getProperties()
			.getIntProperty("com.evrinex.index.thread.count", 4));

	/**
	 * Appended after every header field name, so the header row ends with a trailing tab.
	 */
	private static final String strDelimiter = "\t";

	/**
	 * Returns the usage message
	 */
	@Override
	public String usage()
	{
		return "attribs - attribs - prints all attributes and their values for each partatom entry";
	}
	
	
	

	/**
	 * Executes the attribs command.
	 * 
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		// The first parameter is the input and the second is the output; each falls back to a
		// default when absent or empty.
		String inputDirectory = null;
		String outputDirectory = null;
		if (params != null && params.length > 0)
		{
			if (params.length >= 1)
			{
				inputDirectory = params[0];
			}
			// The output is taken only when exactly two parameters are given; with three or more
			// it stays null and later becomes "/".
			if (params.length == 2)
			{
				outputDirectory = params[1];
			}
		}
		if (StringUtil.isEmpty(inputDirectory)) {
			// folder name for feedId null or empty
			inputDirectory = PropertiesManager.getProperties().getProperty("processed.entry.dir", "");
		}

		if (StringUtil.isEmpty(outputDirectory)) {
			outputDirectory = "/";
		}
		// For example, output "/tmp/out" gives "/tmp/out/attribs.txt", while no output gives
		// "/attribs.txt" at the filesystem root.
		String fileName = new File(outputDirectory, "attribs.txt").getPath();
		

		File f = new File(fileName);
		// Any earlier report at the same path is deleted before the new one is written.
		if(f.exists()) f.delete();
			
		BufferedWriter bufferedWriter = null;

		try {
			
			// If the path cannot be opened, FileWriter throws FileNotFoundException, which the
			// outer catch reports to the client as a standard failure.
			bufferedWriter = new BufferedWriter(new FileWriter(new File(fileName)));
			// The header is written before any folder is read, so it is always the first line of
			// the file.
			writeHeader(bufferedWriter);
			
			// build the Metrics object
			Metric metric = new Metric("index");

			// Start timer
			StopWatch watch = new StopWatch();
			watch.start();

			// The counters are declared outside the inner try so that its finally block can report
			// them even after a failure.
			int skipped = 0;
			int indexed = 0;

			try {
				// get list of folders to be processed
				String[] foldersToProcess = StringUtil.stringToArray(inputDirectory, "|");
				
				// check if there is anything to be processed
				if (foldersToProcess.length == 0) {
					LOGGER.info("no folders to process.");
					if (ds != null)
						ds.writeBytes("no folders to process.");
					// The inner finally and the outer finally still run after this return, so the
					// metric is recorded, a notification is sent with zero counts and the writer
					// is closed.
					return;
				}

				// check for ${taxonomy.version} in inputDirectory paths
				for (String folder : foldersToProcess) {
					// Every "${taxonomy.version}" placeholder in the folder path is replaced with
					// the version returned by TaxonomyUtil before the folder is listed.
					folder = folder.replace("${taxonomy.version}", TaxonomyUtil.getLatestTaxonomyVersion());
					LOGGER.info("Indexing folder: '" + folder + "'.");
					try {

						// Process primitive and normalized attributes
						InnerIndexReporting result = processAttributes(folder, bufferedWriter);
						indexed += result.indexed;
						skipped += result.skipped;
					} catch (Exception ex) {
						LOGGER.warn("Exception generated while indexing folder: '" + folder + "'.");
					}
				}

				// When nothing was indexed, the file still holds its header row and any rows
				// written for entries that were skipped partway through.
				if (indexed == 0) {
					LOGGER.info("Nothing to process.");
					if (ds != null)
						ds.writeBytes("Nothing to process.");
					return;
				} else {
					metric.addField("entries-number", indexed);
				}

				LOGGER.info("The number of processed messages is: '" + indexed );

				// For example, 12 entries and 340 ms elapsed give "Processed 12 entries in 340
				// ms".
				String msg = "Processed " + indexed + " entries in " + watch.getTimeElapsed() + " ms";
				if (ds != null) {
					ds.writeBytes(msg);
				}
			} catch (Exception e) {
				// A failure here marks the metric as failed and sends the standard failure
				// message, followed by the exception text, to the client.
				metric.setStatus(Metric.Status.Failure);
				LOGGER.error("error in the command attribs.", e);
				
				String msg = BaseMQ.STANDARD_FAILURE_MESSAGE + ":" + e.getMessage();
				if (ds != null) {
					ds.writeBytes(msg);
				}
			} finally {
				// Runs after success, failure and early return alike, using whatever counts had
				// accumulated.
				metric.record();
				sendStatusNotification(indexed, skipped, watch.getTimeElapsed());
			}
		} catch(FileNotFoundException ex) {
		      ex.printStackTrace();
		      if (ds != null) {
		          ds.writeBytes(BaseMQ.STANDARD_FAILURE_MESSAGE + ":" + ex.getMessage());
		      }
		  } catch(IOException ex) {
		      ex.printStackTrace();
		  } finally {
		      // The writer is flushed and closed on every path; a failure to close is only
		      // printed.
		      try {
		          if (bufferedWriter != null) {
		              bufferedWriter.flush();
		              bufferedWriter.close();
		          }
		      } catch(IOException ex) {
		          ex.printStackTrace();
		      }
		  }
		
	}
  
   /**
    * Writes one line of the field names of the ATTRIBUTES metric type, each followed by a tab;
    * nothing is written when the field list is null, and a write failure is ignored.
    */
   private void writeHeader(BufferedWriter bufferedWriter)
    {
    	   Metric metric = new Metric(MetricType.ATTRIBUTES);
    	   metric.getType();
    	   IMetricFields[] fieldList = MetricType.getFields(metric.getType());
    	   
    	   if(fieldList != null )
		   {
			   StringBuilder sb = new StringBuilder();
			   
			   for(IMetricFields mf : fieldList)
			   {
				   sb.append(mf.toString() + strDelimiter);
			   }
			   try
			   {
				   bufferedWriter.append(sb.toString());
				   bufferedWriter.newLine();
			   }
			   catch(Exception e)
			   {
				 
			   }
		   }
    }

	/**
	 * Processes all partatom.xml files at the provided folderName location
	 * 
	 * @param folderName
	 */
	private InnerIndexReporting processAttributes(String folderName, BufferedWriter bufferedWriter) 
	{

		// Declared outside the loop so that both catch blocks can add its id to the log message.
		Entry entry = null;
		InnerIndexReporting reporting = new InnerIndexReporting();


		try {
			   
			   IFileDownloader downloader = FileFactory.getDownloaderInstance();
			   List<String> files = downloader.getFileIdentifiers(folderName);
			   // The listing is reduced to identifiers matching "*partatom.xml" before any entry
			   // is loaded.
			   files = StringUtil.filterList(files, "*partatom.xml", true);  // only process partatom.xml
			
				
			for(String file : files)
			{
				
				
				// This outer try covers path trimming, and the inner try covers loading and
				// writing; a failure in either counts the file as skipped and moves on to the next
				// one.
				try {
					
						
						// Backslashes become slashes so that the cut after the last slash keeps
						// only the directory; for example, "feed\e1\partatom.xml" becomes
						// "feed/e1". A path with no slash makes substring throw, and the file is
						// skipped.
						file = file.replace('\\','/');
						// Trim filename
						file = file.substring(0, file.lastIndexOf("/"));
						
						// For non-local storage a leading slash is added, so "feed/e1" becomes
						// "/feed/e1". For local storage everything before the first slash is
						// dropped, so "C:/data/feed/e1" becomes "/data/feed/e1".
						if (!FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER).equals(FileFactory.PersistenceType.LOCAL)) {

							// making sure that the input file path begins with a "/"
							if (!file.startsWith("/")) {
								file = "/" + file;
							}

						} else {
							file = file.substring(file.indexOf("/"));
						}

						try {
							entry = EntryUtil.getEnrichedEntry(file, false);
							// process the entry
										
								if (entry != null) {

									Item item = entry.getItem();
									// A family writes rows for each of its parts first and then
									// for itself. Any other item is cast to Part, so an item that
									// is neither throws ClassCastException and is skipped. A null
									// item passes the cast and yields rows with empty attributes
									// and the "no part in entry" manufacturer.
									if (item instanceof Family) {
										Family family = (Family) entry.getItem();

										// Process each part of family
										if (family.getParts() != null && !family.getParts().isEmpty()) {
											for (Part part : family.getParts()) {
												// Primitive
												writePrimitiveAttributes(entry, "Part", part, bufferedWriter);
												// Normalized
												writeNormalizedAttributes(entry, "Part", part, bufferedWriter);
											}
										}

										writePrimitiveAttributes(entry, "Family", family, bufferedWriter);
										writeNormalizedAttributes(entry, "Family", family, bufferedWriter);
									} else {
										Part part = (Part) entry.getItem();

										writePrimitiveAttributes(entry, "Part", part, bufferedWriter);
										writeNormalizedAttributes(entry, "Part", part, bufferedWriter);

									}
									// An entry is counted as indexed only after all of its rows
									// have been passed to the writer.
									reporting.indexed++;
									LOGGER.info("processed entry is: '" + entry.getId() + "'.");
								} else {
									// no entry could be loaded for this file
									reporting.skipped++;
									LOGGER.error("Skipping entry.. file is: " + file );
								}
							
							} catch (Exception e) {
								// For general processing errors that will not affect the rest of the indexing process
								reporting.skipped++;
							LOGGER.error("Skipping entry.. file: '" + file + "' entry: '" + (entry != null ? entry.getId() : "") + "'.", e);
						}
					} catch (Exception e) {
						// For general processing errors that will not affect the rest of the indexing process
						reporting.skipped++;
					LOGGER.error("Skipping entry.. file: '" + file + "' entry: '" + (entry != null ? entry.getId() : "") + "'.", e);
				}
					
			}
				
		} catch (PersistenceException pe) {
			// A listing failure ends this folder with zero counts; the exception is logged and not
			// passed on to execute.
			LOGGER.error("PersistenceException getting files at this location: " + folderName, pe);
		} catch (IOException ioe) {
			LOGGER.warn("IOException thrown while reading from folder: " + folderName, ioe);
		}
			 
		LOGGER.info("The number of indexed messages is: '" + reporting.indexed + "' -- folder: '" + folderName + "'.");
		LOGGER.info("The number of skipped messages is: '" + reporting.skipped + "' -- folder: '" + folderName + "'.");

		return reporting;
	}

  

	/**
	 * Reports the summed counts and the elapsed time by SMTP. An unset "env" system property
	 * appears as "null" in the subject. For example, 3 indexed, 1 skipped and 200 ms give the
	 * lines "3 item(s) have been indexed.", "1 item(s) have been skipped during indexing." and
	 * "Indexing completed in 200 milliseconds."
	 */
	private void sendStatusNotification(int indexed, int skipped, long elapsed) {
		// Send Indexing Status notification
		String env = System.getProperty("env");

		String siteURL = PropertiesManager.getProperties().getProperty("site.url");
		String subject = String.format("Indexing has completed in the %1$s environment", env);
		String msg = new StringBuilder().append(Integer.toString(indexed)).append(" item(s) have been indexed.\n").append(Integer.toString(skipped))
				.append(" item(s) have been skipped during indexing.\n").append("Indexing completed in ").append(Long.toString(elapsed))
				.append(" milliseconds.\n\n").append("You may access the new index at the following URL: ").append(siteURL).toString();

		NotificationSender.sendSMTPNotification(subject, msg);
	}


    /**
     * Writes the normalized rows for one item; even an item without attributes gets exactly one
     * row, so every part and family appears in the file.
     */
    private void writeNormalizedAttributes(Entry entry, String itemtype, Item item,BufferedWriter bufferedWriter) 
    {
    	
    	// A null item gets a single row whose manufacturer is "no part in entry" and whose
    	// attribute fields are empty.
    	if(item == null)
    	{
    		writeNormalizedAttribute(entry, itemtype, item, null,bufferedWriter);
    		return;
    	}

		Collection<NormalizedAttribute> norms = item.getNormalizedAttributes();

		// Write an empty attribute row if there are no normalized attributes
		if (norms == null || norms.size() == 0) {
			   writeNormalizedAttribute(entry,itemtype,item, null,bufferedWriter);
		} else 
		{
			// A non-numeric list writes one row per child and no row for the list itself; a
			// numeric list or any other form writes one row for the attribute.
			for (NormalizedAttribute norm : norms) {
				// A non-numeric list is written once for each of its children
				
				if (norm.getType() == Attribute.Form.List && !norm.isNumeric()) 
				{
					for (int i = 0; i < norm.getAttributesList().size(); i++) {
                       // Each child of a normalized list is cast to NormalizedAttribute.
                       NormalizedAttribute n = (NormalizedAttribute) norm.getAttributesList().get(i);
                       writeNormalizedAttribute(entry, itemtype, item, n,bufferedWriter);
					}

				}
				// Not a list just print the attribute
				else 
				{
					  writeNormalizedAttribute(entry, itemtype, item, norm,bufferedWriter);
				}
			}
		}
   }

    /**
     * Each row holds the entry columns from createMetric, then the type, name, trimmed value and
     * value unit id; a null attribute or a null name or unit becomes an empty string.
     */
    private void writeNormalizedAttribute(Entry entry, String itemtype,Item item, NormalizedAttribute norm, BufferedWriter bufferedWriter)
    { 
    	try
    	{
	    	Metric writeAttributeMetricsHeader = createMetric(entry, itemtype,item);
			
			// AttributeType
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTETYPE, AttributeType.NORMALIZED);

			// AttributeName
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTENAME, norm == null ? "" : norm.getName() == null ? "" : norm.getName());

			// AttributeValue
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTEVALUE, (norm == null ? "" : AttributeFormatter.getNormalizedValue(norm).trim()));

			// ValueUnit
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTEUNIT, norm == null ? "" : norm.getValueUnitId() == null ? "" : norm.getValueUnitId());

			// Format
			String s = W3cMetricFieldsFormatter.toString(writeAttributeMetricsHeader);
	
			// A write failure is ignored, so only that row is lost and the writing continues.
			bufferedWriter.append(s);
			bufferedWriter.newLine();
    	}
    	catch(IOException ioe)
    	{
    		
    	}
   }
    
    /**
     * Works the same way as the normalized version, with one difference: an unnamed child of a
     * list takes the list's name.
     */
    private void writePrimitiveAttributes(Entry entry, String itemtype, Item item,BufferedWriter bufferedWriter) 
    {
    	
    	if(item == null)
    	{
    		writePrimitiveAttribute(entry, itemtype, item, null,bufferedWriter);
    		return;
    	}

		Collection<PrimitiveAttribute> prims = item.getPrimitiveAttributes();

		// Write an empty attribute row if there are no primitive attributes
		if (prims == null || prims.size() == 0) 
		{
			   writePrimitiveAttribute(entry,itemtype,item, null, bufferedWriter);
		} else 
		{
			for (PrimitiveAttribute prim : prims) {
				// If the attribute is a list we need to get the values from the list.
				// get the children values from each list
				
				if (prim.getType() == Attribute.Form.List && !prim.isNumeric()) 
				{
					for (int i = 0; i < prim.getAttributesList().size(); i++) {
                         PrimitiveAttribute n = (PrimitiveAttribute) prim.getAttributesList().get(i);
                         if(n.getName() == null)
                         {
                           // The name is set on the child object itself; for example, an unnamed
                           // child of a list named "Color" is written under "Color".
                           n.setName(prim.getName());
                         }
                         writePrimitiveAttribute(entry, itemtype, item, n, bufferedWriter);
                        
					}

				}
				// Not a list just print the attribute
				else 
				{
					  writePrimitiveAttribute(entry, itemtype, item, prim, bufferedWriter);
				}
			}
		}
   }

  
    /**
     * Matches the normalized row writer, except that the unit comes from getValueUnit and the type
     * is PRIMITIVE.
     */
    private void writePrimitiveAttribute(Entry entry, String itemtype,Item item, PrimitiveAttribute prim, BufferedWriter bufferedWriter)
    { 
    	try
    	{
	    	Metric writeAttributeMetricsHeader = createMetric(entry, itemtype,item);
			
			// AttributeType
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTETYPE, AttributeType.PRIMITIVE);

			// AttributeName
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTENAME, prim == null ? "" : prim.getName() == null ? "" : prim.getName());

			// AttributeValue
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTEVALUE, (prim == null ? "" : AttributeFormatter.getPrimitiveValue(prim).trim()));

			// ValueUnit
			writeAttributeMetricsHeader.addField(AttributesMetrics.ATTRIBUTEUNIT, prim == null ? "" : prim.getValueUnit() == null ? "" : prim.getValueUnit());

			// Format
			String s = W3cMetricFieldsFormatter.toString(writeAttributeMetricsHeader);
	
			bufferedWriter.append(s);
			bufferedWriter.newLine();
    	}
    	catch(IOException ioe)
    	{
    		
    	}
   }
    
    /**
     * The entry must be non-null, because its fields are read directly. The manufacturer comes
     * from the entry's top-level item, so every part of a family shares it, and the passed item
     * only decides whether "no part in entry" is used instead.
     */
    private Metric createMetric(Entry entry, String itemtype, Item item)
    {
    	Metric metric = new Metric(MetricType.ATTRIBUTES);

		// Add fields used for the W3C and PipeDelimited metrics method
		metric.addField(AttributesMetrics.FEEDID, entry.getFeedId() == null ? "" : entry.getFeedId().trim());

		// Add EntryId
		metric.addField(AttributesMetrics.ENTRYID, entry.getId() == null ? "" : entry.getId().trim());

		// Add Entry Title
		metric.addField(AttributesMetrics.ENTRYTITLE, entry.getTitle() == null ? "" : entry.getTitle().trim());

		// Manufacturer
		String manufacturer = EntryUtil.getManufacturer(entry.getItem(), "");
		
		metric.addField(AttributesMetrics.MANUFACTURER, item == null ? "no part in entry" : manufacturer);
		
		// ItemType - Family vs Part
		metric.addField(AttributesMetrics.ITEMTYPE, itemtype == null ? "" : itemtype);

		return metric;
	}
 

	/**
	 * This class provides inner index reporting in order to group index stats
	 */
	private class InnerIndexReporting {
		/**
		 * Per-folder counters that processAttributes returns and execute adds into its totals.
		 */
		private volatile int skipped;
		private volatile int indexed;

		InnerIndexReporting() {
			skipped = 0;
			indexed = 0;
		}
	}
	
	public static void main(String[] argv) 
	{
	}

	/**
	 * The value written to the attribute-type column, which separates primitive rows from
	 * normalized rows.
	 */
	public enum AttributeType {
		PRIMITIVE,
		NORMALIZED
	}	
 
}

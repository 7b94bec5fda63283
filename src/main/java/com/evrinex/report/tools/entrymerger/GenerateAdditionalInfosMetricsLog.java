/*
 * Writes one W3C log line per product entry found in the XML files under a time-stamped folder,
 * under a fixed eighteen-column header. Each line holds the entry's display URL, boost priority,
 * title, category, feed, manufacturer, approval and time fields. generate writes the header once,
 * reads each file entry by entry with XMLEntryReader, and hands every entry to generateForEntry.
 * That method turns empty values into '-' and strips line feeds before writing. The id column is
 * SiteMapUtil.getKey applied to loc, which lets AdditionalInfoProvider find a record by either
 * value.
 */
package com.evrinex.report.tools.entrymerger;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.util.SiteMapUtil;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.indexer.IndexEntryExtractor;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.EntryProperties;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyException;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.mysql.jdbc.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Generate additional infos w3c log for list of product entries
 *
 */
public class GenerateAdditionalInfosMetricsLog {
	private final static Logger LOGGER = Logger.getLogger(GenerateAdditionalInfosMetricsLog.class);
	
	private String inputFolder = "";
	
	private String outputFile = "";
	
	/**
	 * The default output file is the same additional.log under the time folder that
	 * EnrichMetricsLogs reads as its additional-info file.
	 */
	public GenerateAdditionalInfosMetricsLog(String time){
		this.inputFolder = "/data/metrics/product-entries/"+time+"/";
		this.outputFile = "/data/metrics/w3c-additional/" + time + "/additional.log";
	}
	
	public void setInputFolder(String inputFolder){
		this.inputFolder = inputFolder;
	}
	
	public void setOutputFile(String outputFile){
		this.outputFile = outputFile;
	}
	
	public void generate() {
		// The parent folder must exist before the logger creates the output file.
		new File(outputFile).getParentFile().mkdirs();
		List<String> productEntries = FileUtils.getFileListUnderFolder(inputFolder);
		SimpleW3CLogger logger = new SimpleW3CLogger();
		logger.create(outputFile);
		// Column names and order must stay in step with
		// EnrichMetricsLogs.generateEnrichedLogHeader and with the names
		// AdditionalInfoProvider.load reads, including the spelling categoryLable.
		LogHeader logHeader = new LogHeader();
		logHeader.add("id");
		logHeader.add("loc");
		logHeader.add("priority");
		logHeader.add("entryTitle");
		logHeader.add("manufacturer");
		logHeader.add("manufProductNumber");
		logHeader.add("manufProductLine");		
		logHeader.add("feedProvider");
		logHeader.add("feedCatalog");
		logHeader.add("feedTitle");
		logHeader.add("feedId");
		logHeader.add("entryId");
		logHeader.add("categoryLable");
		logHeader.add("categoryScheme");
		logHeader.add("updateTime");
		logHeader.add("publishTime");
		logHeader.add("isApproved");
		logHeader.add("type");
		logger.writeHeader(logHeader);
		for (String f : productEntries) {
			FileReader fileReader = null;
			try {
				XMLEntryReader entryReader = null;
				// A file that cannot be opened is logged and skipped; continue still passes
				// through the outer finally, which closes fileReader.
				try {
					fileReader = new FileReader(f);
					entryReader = new XMLEntryReader(fileReader);
				} catch (Exception ex) {
					LOGGER.error("can open xml: " + f, ex);
					continue;
				}
				while (true) {
					Entry entry = entryReader.readEntry();
					if (entry == null)
						break;
					this.generateForEntry(entry, logger, logHeader);
				}
			} catch (Exception e) {
				LOGGER.error("exception in read entry in xml : " + f, e);

			} finally {
				IOUtils.close(fileReader);
			}
		}
		logger.close();
	}
	
	private void generateForEntry(Entry entry, SimpleW3CLogger logger, LogHeader logHeader) {
		// loc
		String smurl = ProductUtils.getDisplayURLFromEntry(entry);
		String loc = "http://seek.example/";
		if (smurl != null) {
			if (smurl.startsWith("/"))
				loc += smurl.substring(1);
			else
				loc += smurl;
		}

		float priority=0;
		// If the booster throws, the error is printed and priority stays 0.
		try{
			priority = IndexEntryExtractor.getBooster().getBoost(entry);
		}
		catch(Exception e){
			System.out.println(e.toString());
		}

		String entryTitle = entry.getTitle();
		String categoryLable = "";
		String categoryScheme = "";

		// Each category overwrites the previous pair, so the label and scheme written belong to
		// the last category the values iterator returns.
		if (entry.getCategories() != null) {
			Collection<Category> categories = entry.getCategories().values();
			Iterator<Category> itor = categories.iterator();
			while (itor.hasNext()) {
				Category category = itor.next();
				categoryLable = category.getLabel();
				categoryScheme = category.getScheme();
			}
		}

		String feedCatalog = "";
		if (entry.getFeed().getCatalog() != null)
			feedCatalog = entry.getFeed().getCatalog().toString();

		String feedId = entry.getFeedId();
		String entryId = entry.getId();
		
		String isApproved = "";
		EntryProperties entryProperty = entry.getEntryProperties();
		// isApproved stays empty, and is later written as '-', unless the property exists with a
		// non-empty value.
		if (entryProperty != null
				&& entryProperty.getProperties().containsKey("isApproved")) {
			String t = entryProperty.getProperty("isApproved");
			if (t != null && t.length() > 0)
				isApproved = t;
		}

		String feedTitle = entry.getFeed().getTitle();

		String provider = entry.getFeed().getProvidedBy();
		String feedProvider = "";
		// The feed's provider is used first; otherwise the item's manufacturer is used. The same
		// fallback is applied again below once manufacturer has been read.
		if (!StringUtils.isNullOrEmpty(provider)) {
			feedProvider = provider;
		} else {
			// try to get manufacturer define in exchange
			if (entry.getItem() != null) {
				feedProvider = EntryUtil.getManufacturer(entry.getItem(), null);
			}
		}

		// read manfacture from exchange
		String type = "";
		String manufacturer = "";
		String manufProductNumber = "";
		String manufProductLine = "";
		
		if (entry.getItem() != null) {
			type = EntryUtil.getType(entry.getItem(), null);
			
			manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
			manufProductNumber = EntryUtil.getManufPartNo(entry.getItem(), null);
			
			// Takes the first attribute named Manufacturer_Product_Line, ignoring case, that has a
			// non-null value, trimmed; the break ignores any later match.
			Collection<PrimitiveAttribute> attributes = entry.getItem().getPrimitiveAttributes();
			if (attributes != null && attributes.size() > 0) {
				Iterator<PrimitiveAttribute> attribItor = attributes.iterator();
				while (attribItor.hasNext()) {
					Attribute attrib = attribItor.next();
					if (attrib != null
							&& attrib.getName().equalsIgnoreCase("Manufacturer_Product_Line")) {
						if (attrib.getStringValue() != null) {
							manufProductLine = attrib.getStringValue().trim();
							break;
						}
					}
				}
			}
			
			// Reached only when the entry has an item, so an entry with neither a provider nor an
			// item keeps an empty feedProvider, which is written as '-'.
			if (StringUtil.isEmpty(feedProvider)) {
				feedProvider = manufacturer;
			}
		}
		
		String publishTime = "";
		String updateTime = entry.getUpdatedString();
		if (entry.getPublishedString() != null) {
			publishTime = entry.getPublishedString();
		}
		
		// Derived from loc before it is trimmed; AdditionalInfoProvider.get applies the same
		// getKey to a URL after an exact loc match fails.
		String id = SiteMapUtil.getKey(loc);
		
		LogEntry logEntry = new LogEntry(logHeader);
		
		// Each text column follows one rule: a value StringUtil.isEmpty reports as empty becomes
		// '-', otherwise it is trimmed and every line feed removed so the record stays on one
		// line. For example ' Acme\nTools ' becomes 'AcmeTools'. id is only trimmed.
		if (StringUtil.isEmpty(id))
			id = "-";
		else
			id = id.trim();
		logEntry.add("id", id);
		
		if (StringUtil.isEmpty(loc))
			loc = "-";
		else
			loc = loc.trim().replaceAll("\n", "");
		logEntry.add("loc", loc);

		// Infinite boosts are written as 0.0 rather than as Infinity.
		if (priority == Float.NEGATIVE_INFINITY || priority == Float.POSITIVE_INFINITY)
			priority = 0;
		logEntry.add("priority", Float.toString(priority));
	
		if (StringUtil.isEmpty(entryTitle))
			entryTitle = "-";
		else
			entryTitle = entryTitle.trim().replaceAll("\n", "");
		logEntry.add("entryTitle", entryTitle);
	
		if (StringUtil.isEmpty(manufacturer))
			manufacturer = "-";
		else
			manufacturer = manufacturer.trim().replaceAll("\n", "");
		logEntry.add("manufacturer", manufacturer);
	
		if (StringUtil.isEmpty(manufProductNumber))
			manufProductNumber = "-";
		else
			manufProductNumber = manufProductNumber.trim().replaceAll("\n", "");
		logEntry.add("manufProductNumber", manufProductNumber);
	
		if (StringUtil.isEmpty(manufProductLine))
			manufProductLine = "-";
		else
			manufProductLine = manufProductLine.trim().replaceAll("\n", "");
		logEntry.add("manufProductLine", manufProductLine);
		
		if (StringUtil.isEmpty(feedProvider))
			feedProvider = "-";
		else
			feedProvider = feedProvider.trim().replaceAll("\n", "");
		logEntry.add("feedProvider", feedProvider);
	
		if (StringUtil.isEmpty(feedCatalog))
			feedCatalog = "-";
		else
			feedCatalog = feedCatalog.trim().replaceAll("\n", "");
		logEntry.add("feedCatalog", feedCatalog);
	
		if (StringUtil.isEmpty(feedTitle))
			feedTitle = "-";
		else
			feedTitle = feedTitle.trim().replaceAll("\n", "");
		logEntry.add("feedTitle", feedTitle);
	
		if (StringUtil.isEmpty(feedId))
			feedId = "-";
		else
			feedId = feedId.trim().replaceAll("\n", "");
		logEntry.add("feedId", feedId);
	
		if (StringUtil.isEmpty(entryId))
			entryId = "-";
		else
			entryId = entryId.trim().replaceAll("\n", "");
		logEntry.add("entryId", entryId);
	
		if (StringUtil.isEmpty(categoryLable))
			categoryLable = "-";
		else
			categoryLable = categoryLable.trim().replaceAll("\n", "");
		logEntry.add("categoryLable", categoryLable);
	
		if (StringUtil.isEmpty(categoryScheme))
			categoryScheme = "-";
		else
			categoryScheme = categoryScheme.trim().replaceAll("\n", "");
		logEntry.add("categoryScheme", categoryScheme);
	
		if (StringUtil.isEmpty(updateTime))
			updateTime = "-";
		else
			updateTime = updateTime.trim().replaceAll("\n", "");
		logEntry.add("updateTime", updateTime);
	
		if (StringUtil.isEmpty(publishTime))
			publishTime = "-";
		else
			publishTime = publishTime.trim().replaceAll("\n", "");
		logEntry.add("publishTime", publishTime);
	
		if (StringUtil.isEmpty(isApproved))
			isApproved = "-";
		else
			isApproved = isApproved.trim().replaceAll("\n", "");
		logEntry.add("isApproved", isApproved );
	
		if (StringUtil.isEmpty(type))
			type = "-";
		else
			type = type.trim().replaceAll("\n", "");
		logEntry.add("type", type );
		
		logger.writeEntry(logHeader, logEntry);
	}
	
	/**
	 * Expects the time folder name as the first argument.
	 * @param args
	 */
	public static void main(String[] args) {
		// Throws ArrayIndexOutOfBoundsException when started without the time argument.
		String time = args[0];
		
		PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
		String path = "/data/metrics/report-logs/additional/" + time + "/additional.log";
		 
		FileAppender appender = null;
		try {
			appender = new FileAppender(layout,path); 
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A null appender, left by a failed FileAppender, is passed on as is.
		MetricsUtils.configureRootLogging(appender);
		Logger.getRootLogger().setLevel(Level.INFO);
		
		Initializer.init();
		
		try {
			// A taxonomy initialization failure is only printed, so generation still runs.
			TaxonomyCache.getInstance().initialize();
		} catch (TaxonomyException e) {
			e.printStackTrace();
		}

		GenerateAdditionalInfosMetricsLog generator = new GenerateAdditionalInfosMetricsLog(time);
		generator.generate();
	}
}

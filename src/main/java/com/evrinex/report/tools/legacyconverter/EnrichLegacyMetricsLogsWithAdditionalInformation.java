/*
 * Rewrites W3C metrics logs so that each entry gains 18 sitemap-derived columns. convert first
 * loads every sitemap info file into the provider, then streams each .log file under inputFolder.
 * Each entry is normalized, looked up by its product URL, extended with the found values or "-",
 * formatted, and written to the mirrored path under outputFolder. totalCount, foundCount and
 * unfoundProductURL accumulate across all files of one run, and main prints them and writes the
 * misses to a file.
 */
package com.evrinex.report.tools.legacyconverter;

import com.evrinex.framework.Initializer;
import com.evrinex.report.tools.entrymerger.AdditionalInfo;
import com.evrinex.report.tools.entrymerger.AdditionalInfoProvider;
import com.evrinex.report.tools.formatter.MetricsFormatter;
import com.evrinex.report.tools.formatter.MetricsNormalizer;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnrichLegacyMetricsLogsWithAdditionalInformation {
	/**
	 * Holds the lookup data keyed by product URL; loadAdditionalInfo must fill it before any entry
	 * is enriched.
	 */
	private AdditionalInfoProvider additionalInfoProvider = new AdditionalInfoProvider();
	private MetricsNormalizer normaizer = new MetricsNormalizer();
	private MetricsFormatter metricsFormatter = new MetricsFormatter();
	private String inputFolder;
	private String outputFolder;
	private List<String> sitemaps = null;
	
	public EnrichLegacyMetricsLogsWithAdditionalInformation(String inputFolder, String outputFolder, List<String> sitemaps) {
		this.inputFolder = inputFolder;
		this.outputFolder = outputFolder;
		this.sitemaps = sitemaps;
	}
	
	/**
	 * An IOException from one log is printed and that file is skipped, so the remaining logs are
	 * still processed.
	 */
	public void convert(){
		loadAdditionalInfo(sitemaps);

		List<String> fileList = FileUtils.getFileListUnderFolder(inputFolder);
		
		for(String f: fileList){
			f = f.replace("\\", "/");
			if(!f.endsWith(".log")){
				continue;
			}
			try {
				enrichLog(f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void enrichLog(String logPath) throws IOException{
		System.out.println("[Processing]" + logPath);
		String logName = new File(logPath).getName();
		// The output path is built by replacing the inputFolder text in the input path, and the
		// parent directories are created before the logger opens the file.
		String enrichedOutputPath = logPath.replace(inputFolder, outputFolder);
		new File(enrichedOutputPath).getParentFile().mkdirs();

		SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
		loader.open(logPath);
		// The nested try blocks close the logger before the loader, and the loader is still closed
		// if creating the logger fails.
		try {

		SimpleW3CLogger logger = new SimpleW3CLogger();
		logger.create(enrichedOutputPath);
		try {

		boolean headWritten = false;
		while(true){
			LogEntry logEntry = loader.nextLogEntry();
			if(logEntry == null)
				break;
			// Normalization runs before enrichment and formatting after it, and both steps receive
			// the file name.
			logEntry = normaizer.format(logName, logEntry);
			LogEntry enrichedEntry = generateEnrichedLogEntry(logEntry, logEntry.getLogHeader());
			enrichedEntry = metricsFormatter.format(logName, enrichedEntry);
			
			// The header is taken only from the first enriched entry, so every later entry in the
			// file is written under that layout.
			if(!headWritten){
				logger.writeHeader(enrichedEntry.getLogHeader());
				headWritten = true;
			}				
			logger.writeEntry(enrichedEntry.getLogHeader(), enrichedEntry);
		}

		} finally {
			logger.close();
		}
		} finally {
			loader.close();
		}
	}

	/**
	 * Copies the original header names and then appends the 18 sitemap column names in the same
	 * order as the values added in generateEnrichedLogEntry.
	 */
	private LogHeader generateEnrichedLogHeader(LogHeader originalHeader){
		LogHeader logHeader = new LogHeader();
		for(String head: originalHeader.getHeaders()){
			logHeader.add(head);
		}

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

		return logHeader;
	}
	/**
	 * Run-wide counters: totalCount counts entries whose productURL is present and not "-", and
	 * foundCount counts entries for which the provider returned info.
	 */
	public int totalCount = 0;
	public int foundCount = 0;
	public Map<String, Integer> unfoundProductURL = new HashMap<String,Integer>();
	
	/**
	 * Copies every original field, rewrites legacy productURL forms, looks the result up, and
	 * appends the 18 info values, each defaulting to "-".
	 */
	private LogEntry generateEnrichedLogEntry(LogEntry logEntry, LogHeader logHeader){
		LogEntry enrichedEntry = new LogEntry(generateEnrichedLogHeader(logHeader));
		for(String header: logHeader.getHeaders()){
			String value = logEntry.getField(header);
			enrichedEntry.add(header, value);
		}
		
		String productURL = logEntry.getField("productURL");
		// A missing or empty productURL becomes "-", which is not counted in totalCount and is not
		// reported as a miss.
		if(productURL == null || productURL.isEmpty()){
			productURL = "-";
		}
		else{
			if(!productURL.equals("-"))
				totalCount++;
			// map legacy product URL forms onto the current product URL form
			boolean addFlag = false;
			// The rewrites run in sequence, so one URL can pass through several of them. For
			// example, "/product/latest/x?y=1" gets the catalog host prefixed here and loses
			// "?y=1" below, and the lookup then uses the host plus "/product/latest/x". addFlag
			// records whether the rewritten value should be added back to the entry.
			if(productURL.startsWith("/product/latest")){
				productURL = "http://catalog.example" + productURL;				
				addFlag = true;
			}
			if(productURL.startsWith("http://catalog.example/product/custom/latest/")){
				productURL = "http://catalog.example/product/latest/" + productURL.substring("http://catalog.example/product/custom/latest/".length());
			}
			if(productURL.startsWith("http://catalog.example/page/product/entry/T-2008-20-11-14-28/")){
				productURL = "http://catalog.example/product/latest/" + productURL.substring("http://catalog.example/page/product/entry/T-2008-20-11-14-28/".length());
				addFlag = true;
			}
			if(productURL.startsWith("http://staging.example/")){
				productURL = productURL.replace("http://staging.example/", "http://catalog.example/");
				addFlag = true;
			}
			// Six specific product URLs are mapped to the same URL with a "new" suffix. These
			// exact matches run before the query string is stripped, so they only catch URLs that
			// have no query.
			if(productURL.equals("http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-AW50SH")){
				productURL = "http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-AW50SHnew";
			}
			if(productURL.equals("http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-CW50DH")){
				productURL = "http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-CW50DHnew";
			}
			if(productURL.equals("http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-AW50DH")){
				productURL = "http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-AW50DHnew";
			}
			if(productURL.equals("http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-CW50SH")){
				productURL = "http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-CW50SHnew";
			}
			if(productURL.equals("http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-AW50Fixed")){
				productURL = "http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-AW50Fixednew";
			}
			if(productURL.equals("http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-CW50Fixed")){
				productURL = "http://catalog.example/product/latest/agg/acme/Acme-US/AA3350-CW50Fixednew";
			}
			
			// Drops the query string so that variants differing only in parameters share one
			// lookup key.
			if(productURL.contains("?")){
				productURL = productURL.substring(0, productURL.indexOf("?"));
			}
			
			// Only rewrites that set addFlag are written back as productURL; stripping a query
			// string alone does not add the field.
			if(addFlag){
				enrichedEntry.add("productURL", productURL);
			}
			
		}
		
		AdditionalInfo ai = additionalInfoProvider.get(productURL);
		// Each miss is printed and counted per URL, and the map value is incremented on every
		// occurrence.
		if( !productURL.equals("-") && ai == null){
			System.out.println("can't found productURL: "+productURL);
			if(!unfoundProductURL.containsKey(productURL)){
				unfoundProductURL.put(productURL, 0);
			}
			unfoundProductURL.put(productURL, unfoundProductURL.get(productURL) + 1);
		}
		
		
		
		// These defaults ensure that a miss still yields all 18 columns, each holding "-".
		String id = "-";
		String loc = "-";
		String priority = "-";
		String entryTitle = "-";
		String manufacturer = "-";
		String manufProductNumber = "-";
		String manufProductLine = "-";
		String feedProvider = "-";
		String feedCatalog = "-";
		
		String feedTitle = "-";
		String feedId = "-";
		String entryId = "-";
		String categoryLable = "-";
		String categoryScheme = "-";
		
		String updateTime = "-";
		String publishTime = "-";
		String isApproved = "-";
		String type = "-";
		if(ai != null){
			foundCount++;
			id = ai.getId();
			loc = ai.getLoc();
			priority = ai.getPriority();
			entryTitle = ai.getEntryTitle();
			manufacturer = ai.getManufacturer();
			manufProductNumber = ai.getManufProductNumber();
			manufProductLine = ai.getManufProductLine();
			feedProvider = ai.getFeedProvider();
			feedCatalog = ai.getFeedCatalog();
			feedTitle = ai.getFeedTitle();
			feedId = ai.getFeedId();
			entryId = ai.getEntryId();
			categoryLable = ai.getCategoryLabel();
			categoryScheme = ai.getCategoryScheme();
			updateTime = ai.getUpdateTime();
			publishTime = ai.getPublishTime();
			isApproved = ai.getIsApproved();
			type = ai.getType();
		}
		
		// The order of these values matches the column names appended in
		// generateEnrichedLogHeader.
		enrichedEntry.add("id", id);
		enrichedEntry.add("loc", loc);
		enrichedEntry.add("priority", priority);
		enrichedEntry.add("entryTitle", entryTitle);
		enrichedEntry.add("manufacturer", manufacturer);
		enrichedEntry.add("manufProductNumber", manufProductNumber);
		enrichedEntry.add("manufProductLine", manufProductLine);
		enrichedEntry.add("feedProvider", feedProvider);
		enrichedEntry.add("feedCatalog", feedCatalog);
		enrichedEntry.add("feedTitle", feedTitle);
		enrichedEntry.add("feedId", feedId);
		enrichedEntry.add("entryId", entryId);
		enrichedEntry.add("categoryLable", categoryLable);
		enrichedEntry.add("categoryScheme", categoryScheme);
		enrichedEntry.add("updateTime", updateTime);
		enrichedEntry.add("publishTime", publishTime);
		enrichedEntry.add("isApproved", isApproved);
		enrichedEntry.add("type", type);

		return enrichedEntry;
	}
		
	// load the complete additional info of each sitemap file before transfer log
	private void loadAdditionalInfo(List<String> sitemaps){
		for(String sitemap: sitemaps){
			additionalInfoProvider.load(sitemap);
		}
	}
	
	public static void main(String[] args)throws IOException {
		String inputFolder = "/data/metrics/w3c-enriched/";
		String outputFolder = "/data/metrics/w3c-enriched/";
		
		List<String> sitemaps = new ArrayList<String>();
		sitemaps.add("/data/metrics/additional_info_sitemap55.log");
		sitemaps.add("/data/metrics/additional_info_sitemap56.log");
		sitemaps.add("/data/metrics/additional_info_sitemap57.log");
		sitemaps.add("/data/metrics/additional_info_sitemap58.log");
		sitemaps.add("/data/metrics/additional_info_sitemap59.log");
		
		Initializer.init();
		EnrichLegacyMetricsLogsWithAdditionalInformation converter = new EnrichLegacyMetricsLogsWithAdditionalInformation(inputFolder, outputFolder, sitemaps);
		converter.convert();
		
		// Prints the number of entries found and the number of entries that carried a product URL.
		System.out.println(" found :" + converter.foundCount + " " + converter.totalCount);
		// Writes one line per missed URL as count, tab, URL, in HashMap iteration order, which is
		// unordered.
		BufferedWriter writer = new BufferedWriter(new FileWriter("c:/unfound-product-urls.txt"));
		for(Map.Entry<String, Integer> entry: converter.unfoundProductURL.entrySet()){
			writer.write(Integer.toString(entry.getValue()));
			writer.write("\t");
			writer.write(entry.getKey());
			writer.newLine();
		}
		
		writer.close();
		
	}
}

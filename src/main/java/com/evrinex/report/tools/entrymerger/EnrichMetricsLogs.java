/*
 * Rewrites every .log file under a time-stamped input folder into a parallel output folder,
 * appending eighteen product columns to each entry. enrich first loads the additional-info file
 * into the shared AdditionalInfoProvider. It then streams each entry through the normalizer, the
 * column-adding step and the formatter before writing it. The extra values come from normalizing
 * the entry's productURL and looking it up in the provider; every added column is '-' when no
 * record matches. The constructor derives all three paths from the single time argument main
 * passes in.
 */
package com.evrinex.report.tools.entrymerger;

import com.evrinex.framework.Initializer;
import com.evrinex.report.tools.formatter.MetricsFormatter;
import com.evrinex.report.tools.formatter.MetricsNormalizer;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Enrich metrics logs with additional columns
 *
 */
public class EnrichMetricsLogs {
	private static Logger LOGGER= Logger.getLogger(EnrichMetricsLogs.class);
	
	/**
	 * enrichLog swaps this exact text for outputFolder inside each listed path, so it must appear
	 * literally, with forward slashes, in the paths FileUtils returns.
	 */
	private String inputFolder = "";
	
	private String outputFolder = "";
	
	private String additionalInfoFile = "";
	
	/**
	 * Filled by loadAdditionalInfos at the start of enrich and then only read by
	 * generateEnrichedLogEntry.
	 */
	private AdditionalInfoProvider additionalInfoProvider = new AdditionalInfoProvider();
	
	private MetricsNormalizer normaizer = new MetricsNormalizer();


	private MetricsFormatter metricsFormatter = new MetricsFormatter();
	
	public EnrichMetricsLogs(String time){
		setInputFolder("/data/metrics/w3c-merged/"+time);
		setOutputFolder("/data/metrics/w3c-enriched/" + time);
		setAdditionalInfoFile("/data/metrics/w3c-additional/"+time+"/additional.log");
	}
	
	
	public void setInputFolder(String inputFolder){
		this.inputFolder = inputFolder;
	}
	
	public String getInputFolder(){
		return this.inputFolder;
	}
	
	public void setOutputFolder(String outputFolder){
		this.outputFolder = outputFolder;
	}
	
	public String getOutputFolder(){
		return this.outputFolder;
	}

	public void setAdditionalInfoFile(String additionalInfoFile){
		this.additionalInfoFile = additionalInfoFile;
	}
	
	public String getAdditioanlInfoFolder(String additionalInfoFolder){
		return this.additionalInfoFile ;
	}
	
	/**
	 * Loading comes before the file loop because every entry lookup reads the provider. An
	 * IOException in one file is logged and the loop moves on to the next file.
	 */
	public void enrich(){
		loadAdditionalInfos();
		List<String> fileList = FileUtils.getFileListUnderFolder(inputFolder);
		for (String f : fileList){
			// Backslashes become forward slashes so the .log check and the folder replacement in
			// enrichLog also work on Windows-style paths.
			f = f.replace("\\", "/");
			if (f.endsWith(".log")){
 				try {
					enrichLog(f );
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}
	}
	
	private void enrichLog(String logPath) throws IOException{
		String logName = new File(logPath).getName();
		
		// String.replace swaps every occurrence of the input folder text. For example, with input
		// folder in/t, output folder out/t and file in/t/x/a.log this gives out/t/x/a.log, and
		// mkdirs creates out/t/x first.
		String enrichedOutputPath = logPath.replace(inputFolder, outputFolder);
		new File(enrichedOutputPath).getParentFile().mkdirs();
		SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
		loader.open(logPath);
		try {
		SimpleW3CLogger logger = new SimpleW3CLogger();
		logger.create(enrichedOutputPath);
		try {
		// The header is taken from the first enriched entry, so an input file with no entries
		// yields an output file with no header.
		boolean headWritten = false;
		while (true){
			LogEntry logEntry = loader.nextLogEntry();
			if (logEntry == null)
				break;
			
			// Order matters: the normalizer works on the raw entry, enrichment uses the normalized
			// entry's header, and the formatter receives the entry with the appended columns.
			logEntry = this.normaizer.format(logName, logEntry);
			
			LogEntry enrichedEntry = generateEnrichedLogEntry(logEntry, logEntry.getLogHeader());

			enrichedEntry = this.metricsFormatter.format(logName, enrichedEntry);

			if (!headWritten){
				logger.writeHeader(enrichedEntry.getLogHeader());
				headWritten = true;
			}
			logger.writeEntry(enrichedEntry.getLogHeader(),enrichedEntry);
		}
		
		} finally {
			// The nested finally blocks close the writer and then the reader even when reading or
			// writing throws.
			logger.close();
		}
		} finally {
			loader.close();
		}
	}
	
	/**
	 * Keeps the original columns in order and appends eighteen columns with the same names and
	 * order as the generator's header, which are also the names AdditionalInfoProvider.load reads.
	 */
	private LogHeader generateEnrichedLogHeader(LogHeader originalHeader){
		LogHeader logHeader = new LogHeader();
		for (String head : originalHeader.getHeaders())
			logHeader.add(head);
		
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
	
	private LogEntry generateEnrichedLogEntry(LogEntry logEntry, LogHeader logHeader){
		// Copies every original column value first and then appends the added values, matching the
		// header built for it.
		LogEntry enrichedEntry = new LogEntry(generateEnrichedLogHeader(logHeader));
		for (String header : logHeader.getHeaders()){
			String value = logEntry.getField(header);
			enrichedEntry.add(header, value);
		}
		
		String productURL = logEntry.getField("productURL");
		// A missing productURL becomes '-' so the startsWith checks below never run on null.
		if  (productURL == null)
			productURL = "-";
		// Brings the URL to the form stored in loc. A relative latest-product path gets the site
		// host prepended, the absolute custom latest path becomes the plain latest path, and a
		// trailing featured-content source parameter is dropped. For example, the host plus
		// /product/custom/latest/abc?source=FEATUREDCONTENT ends as the host plus
		// /product/latest/abc.
		if (productURL.startsWith("/product/latest")){
			 productURL = "http://seek.example" + productURL;
		}
		
		if (productURL.startsWith("http://seek.example/product/custom/latest/" )){
			productURL = "http://seek.example/product/latest/"+ productURL.substring(("http://seek.example/product/custom/latest/" ).length());
		}
		
		if (productURL.endsWith("?source=FEATUREDCONTENT")) {
			productURL = productURL.substring(0, productURL.length() - "?source=FEATUREDCONTENT".length());
		}
		
		// Null when neither the loc nor the derived key matches, which leaves every added column
		// as '-'.
		AdditionalInfo ai = this.additionalInfoProvider.get(productURL);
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
		
		enrichedEntry.add("id",id);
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
		enrichedEntry.add("categoryLable",categoryLable);
		enrichedEntry.add("categoryScheme",categoryScheme);		
		enrichedEntry.add("updateTime", updateTime);
		enrichedEntry.add("publishTime", publishTime);
		enrichedEntry.add("isApproved", isApproved);
		enrichedEntry.add("type",type);
		return enrichedEntry;
	}
	
	private void loadAdditionalInfos(){
		this.additionalInfoProvider.load(this.additionalInfoFile);
	}
	
	
	/**
	 * Expects the time folder name as the first argument.
	 * @param args
	 */
	public static void main(String[] args) {
		// Throws ArrayIndexOutOfBoundsException when started without the time argument.
		String time = args[0];
		 PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
		 String path = "/data/metrics/report-logs/enrich-logs/"+ time + "/enriched.log";
		 
		 FileAppender appender = null;
		// If the log file cannot be opened, the stack trace is printed and appender stays null.
		try {
			appender = new FileAppender(layout,path); 
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		 // Root logging goes to the per-run file at INFO level, or to the console if that file
		 // cannot be created.
		 MetricsUtils.configureRootLogging(appender);
		 Logger.getRootLogger().setLevel(Level.INFO);

		Initializer.init();
		EnrichMetricsLogs metricsLogs = new EnrichMetricsLogs(time);
		metricsLogs.enrich();
	}
}

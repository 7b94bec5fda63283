/*
 * Handles the Index server command. It loads an index template and sets a class-wide flag so that
 * only one run proceeds at a time. It then walks each configured input folder and hands every
 * partatom.xml entry folder to a thread pool. Each worker turns the enriched entry into a Lucene
 * document built from the template's fixed and dynamic fields. Workers share one indexer,
 * histogram builder, sitemap generator and a set of atomic counters, and synchronize on the first
 * three while writing. Afterwards the run writes histogram totals, optimizes and closes the index,
 * saves the lexicon and updates the taxonomy version; a status notification is sent whether or not
 * the run succeeded.
 */
package com.evrinex.seek.indexer.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.rss.RSSUtils;
import com.evrinex.framework.rss.xml.Feed;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.search.indexer.LuceneIndexer;
import com.evrinex.search.indexer.boost.PartAtomBooster;
import com.evrinex.search.indexer.exception.InvalidTemplateException;
import com.evrinex.search.indexer.handlers.CmdHandlerIndex;
import com.evrinex.search.indexer.handlers.CmdHandlerOptimize;
import com.evrinex.search.lexicon.Lexicon;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.notification.NotificationSender;
import com.evrinex.search.seo.sitemap.SearchURLGenerator;
import com.evrinex.search.seo.sitemap.SiteMapGenerator;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.common.analyzers.PipeAnalyzer;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.formatting.FormatException;
import com.evrinex.seek.common.formatting.UnitFormatter;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.AttributesUtil;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.seek.histogram.HistogramBuilder;
import com.evrinex.seek.indexer.IndexerConstants;
import com.evrinex.seek.indexer.enums.TokenizerEnum;
import com.evrinex.seek.indexer.template.customhandlers.CustomFieldHandlerFactory;
import com.evrinex.seek.indexer.template.customhandlers.ICustomFieldHandler;
import com.evrinex.seek.indexer.template.model.DynamicField;
import com.evrinex.seek.indexer.template.model.IndexField;
import com.evrinex.seek.indexer.template.model.IndexTemplate;
import com.evrinex.seek.indexer.template.util.TemplateUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;

/**
 * Indexes valid content into lucene index by parsing all processed files from its custom file structure.
 * 
 * <br>
 * {@code Index}
 * <br>
 * Indexes all unindexed content into lucene index.
 */
public class CommandIndex implements INetServerCommandHandler
{
    /**
     * Logger for the command
     */
    private static final Logger	LOGGER						= Logger.getLogger(CommandIndex.class);
    public static final String	COMMAND_INDEX				= "Index";
    /**
     * Shared by every instance of this command, so only one indexing run can proceed at a time. It
     * is set only after the template has loaded, and cleared in the finally block of the run that
     * set it.
     */
    static boolean				indexInProgress				= false;
    /**
     * Built once at class load by joining the configured protocol, then the bucket name followed
     * by a dot, then the S3 host. A missing property puts the text "null" into that part of the
     * string.
     */
    private static final String	AMAZON_URL					= PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url.protocol")
																+ PropertiesManager.getProperties().getProperty("com.evrinex.bucket") + "."
																+ PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url");
    /**
     * Analyzer class name, read once at class load, falling back to Lucene's StandardAnalyzer when
     * the key is absent.
     */
    private static final String	ANALYZER				= PropertiesManager.getProperties().getProperty("com.evrinex.searh.indexer.defaultAnalyzer", "org.apache.lucene.analysis.standard.StandardAnalyzer");
    
    /**
     * Static, so every instance and every worker thread shares this booster; each worker reaches
     * it through its parameters and calls it concurrently when computing document boosts.
     */
    private static final PartAtomBooster booster = new PartAtomBooster();
    //Thread manager used for indexing with several threads.
	private final AsynchronousActionManager actionManager = new AsynchronousActionManager(PropertiesManager.getProperties().getIntProperty("com.evrinex.index.thread.count", 4));
	
	//Used to enable generation of quicklinks file.
	private final boolean GENERATE_QUICKLINKS = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.index.generate.quicklinks", false);
	
	//Used to enable generation of sitemap file stored in index.
	private final boolean GENERATE_SITEMAP = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.index.generate.sitemap", false);
	

    public String usage()
    {
        return "Index - templatedindex the processed files";
    }

    
    /**
     *  {@inheritDoc}
     */
    @SuppressWarnings("boxing")
	public void execute(String[] params, DataOutputStream ds) throws IOException
    {
		
        String inputDirectory=null;
        String templateFilePath=null;
		
		// Never changes from the empty string; it is passed as is to LuceneIndexer.getInstance.
		String outputDirectory = "";
        // The first parameter, when present, is the input folder list. The template path is taken
        // only when exactly two parameters are given, so with three or more it stays null.
        if(params!=null && params.length   > 0){
            if(params.length >=1){
                inputDirectory= params[0];
            }
        
            if(params.length == 2){
                        templateFilePath= params[1];
            } 
        }
            
        // With no folder parameter the configured processed entry directory is used. Like a
        // parameter, it may hold several folders separated by pipes, such as "a|b".
        if(StringUtil.isEmpty(inputDirectory))
        {
            inputDirectory = PropertiesManager.getProperties().getProperty( "processed.entry.dir" , "");
        }
        // Recorded in the finally block; its status is set to failure only in the outer catch.
        Metric metric = new Metric("index");
        StopWatch watch = new StopWatch();
        watch.start();
			int indexed = 0;
			int skipped = 0;
			// Last document id handed out. Starting at -1 makes the first worker's incrementAndGet
			// yield id 0. It carries across folders, so ids keep rising: three entries get 0, 1
			// and 2, leaving 2 here, and countAt + 1 = 3 is written as the document count.
			int countAt=-1;
			// Records whether this run set the shared flag, so the finally block clears it only
			// for the run that owns it. A run rejected because another is in progress must leave
			// the other run's flag alone.
			boolean acquired = false;
        
            try
            {
                IndexTemplate templateObj =null;
                // Loaded before the flag is claimed, so a bad template fails the command without
                // blocking later runs; the exception is rethrown to the outer catch, which reports
                // failure.
                try {
                    templateObj = TemplateUtils.getTemplate(templateFilePath);
                }catch (InvalidTemplateException e) {
                    LOGGER.error("failed to get TemplateIndex object from template xml file.",e);
                    throw e;
                }

                // Check and set happen under one class lock so two concurrent commands cannot both
                // see false. The rejection exception reaches the outer catch and is written back
                // as a failure message.
                synchronized (CommandIndex.class)
                {
                    if(indexInProgress)
                    {
                        throw new RuntimeException("Indexing already in progress..");
                    }
                    indexInProgress = true;
                }
                acquired = true;
    			
                // Closes index files left open before a fresh indexer is obtained with the
                // template's analyzers.
                LuceneIndexer.closeAllIndexFiles();
				LuceneIndexer indexer = LuceneIndexer.getInstance(outputDirectory, TemplateUtils.getAnalyzers(templateObj));
				SiteMapGenerator smGen = null;
				if(GENERATE_SITEMAP){
					// Sitemap output goes into a "map/" folder under the index path.
					smGen = new SiteMapGenerator(indexer.getIndexFileName() + "map/");
				}
				String[] foldersToIndex = StringUtil.stringToArray(inputDirectory, "|");
				// Returning here still runs the finally block, which clears the flag and sends a
				// notification with zero counts.
				if (foldersToIndex.length == 0)
				{
					LOGGER.info("no folders to index.");
					if (ds != null)
						ds.writeBytes("no folders to index.");
					return;
				}
				// One histogram builder serves every folder of this run, so attribute data from
				// all folders ends up in one set of files.
				HistogramBuilder histo = new HistogramBuilder(indexer.getIndexFileName());
				// Loaded before any worker runs, because default fields are stemmed through the
				// lexicon; it is saved only after the index is optimized and closed.
				Lexicon.loadLexicon();
				for(String folder : foldersToIndex)
				{
					// Substitutes the latest taxonomy version into each folder path, so
					// "entries/${taxonomy.version}" becomes that folder for the newest version.
					folder = folder.replace("${taxonomy.version}", TaxonomyUtil.getLatestTaxonomyVersion());
					LOGGER.info("Indexing folder: '" + folder + "'.");
					try
					{
						// index() blocks until its workers finish, so the counters read here are
						// final. The returned countAt is passed to the next folder so document ids
						// continue.
						InnerIndexReporting reporting = index(indexer,folder,templateObj,histo,smGen,countAt);
						indexed += reporting.indexed.intValue();
						skipped += reporting.skipped.intValue();
						countAt = reporting.countAt.intValue();
					}
					catch (Exception e)
					{
						// A failure in one folder is logged without its stack trace and does not
						// stop the others, but any counts that folder gathered are not added.
						LOGGER.warn("Exception generated while indexing folder: '" + folder +"'.");
					}
				}
				// With nothing indexed the run stops before touching the histogram, optimization
				// or taxonomy; the finally block still sends the notification.
				if(indexed ==0)
				{
					LOGGER.info("Nothing to index.");
					return;
				}
                if(histo != null)
                {
                    long startTime = System.currentTimeMillis();
                    synchronized(histo)
                    {
                        histo.writeAttributes();
                        // countAt + 1 counts every entry that received an id. That includes
                        // entries whose document came back empty, because ids are taken before the
                        // document is built.
                        histo.writeDocumentCount(countAt+1);

                    }
                    LOGGER.info("persisting histogram attribute file took: '" + (System.currentTimeMillis() - startTime) + "' ms");
                   }
        
                String indexName = null;
		// The index is optimized before it is closed, and only then is the lexicon saved and the
		// taxonomy version updated.
		CmdHandlerOptimize.OptmizeIndex(indexer);
                indexName =	indexer.getIndexFileName();
                LuceneIndexer.closeIndexFile(indexName);
                Lexicon.save();
				// Strips one trailing separator, so "index/" becomes "index", before the name is
				// passed to the taxonomy update.
				if (indexName.endsWith("/") || indexName.endsWith("\\")){
					indexName = indexName.substring(0, indexName.length()-1);
				}
				TaxonomyUtil.updateTaxonomyVersion(TaxonomyUtil.getLatestTaxonomyVersion(), indexName, FileFactory.getUploaderInstance(FileFactory.PersistenceType.LOCAL));
				
				if(smGen != null){
					smGen.generateMap();
				}
				// Quick-link counts are produced after the index is closed, because they are found
				// by searching it.
				if(GENERATE_QUICKLINKS){
					generateQuickLinksCount(indexer);
				}
				metric.addField("entries-number", Integer.valueOf(indexed));
				LOGGER.info("The number of indexed messages is: '" + indexed);
				String msg = "Indexed " + indexed + " entries in " + watch.getTimeElapsed() + " ms";
				if(ds!=null)
				{
					ds.writeBytes(msg);
				}
			}
            catch(Exception e)
            {
                // Any exception in the run ends here: the metric is marked failed and the client
                // gets the standard failure prefix followed by the exception message.
                metric.setStatus(Metric.Status.Failure);
				LOGGER.error("error in the command index.",e);
				String msg = BaseMQ.STANDARD_FAILURE_MESSAGE+":"+ e.getMessage();
				if( ds != null)
				{
					ds.writeBytes(msg);
				}
				return;
			}
			finally
			{
				// Runs on success, early return and failure alike. It records the metric, releases
				// the flag only if this run set it, and reports the counts gathered so far.
				metric.record();
				if (acquired)
				{
					synchronized (CommandIndex.class)
					{
						indexInProgress = false;
					}
				}
				sendStatusNotification(indexed,skipped,watch.getTimeElapsed());
			}
    }

    /**
     * indexes the folder.
     */
    private InnerIndexReporting index(LuceneIndexer indexer, String base, IndexTemplate templateInstructions, HistogramBuilder histo,SiteMapGenerator smGen, int indexedSoFar)
    {
        
        Entry entry = null;
        InnerIndexReporting reporting = new InnerIndexReporting();
        // Seeds this folder's counter with the last id already used, so ids stay unique across
        // folders.
        reporting.countAt.set(indexedSoFar);
        try {
        	IFileDownloader downloader =  FileFactory.getDownloaderInstance();
        	List<String> files = downloader.getFileIdentifiers(base);
        	//keep only partatom.xml files
        	files = StringUtil.filterList(files, "*partatom.xml", true);
			for(String file : files)
			{
			    try
				{
			        // Normalizes separators, then drops the file name so that only the entry's
			        // folder is kept; for example "base\item1\partatom.xml" becomes "base/item1".
			        // A path without any slash makes substring throw, and that file is counted as
			        // skipped.
			        file = file.replace('\\', '/');
			        
			        file = file.substring(0, file.lastIndexOf("/"));
			        // For non-local storage a leading slash is ensured, so "base/item1" becomes
			        // "/base/item1". For local storage everything before the first slash is
			        // removed, so "base/item1" becomes "/item1".
			        if(!FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER).equals(FileFactory.PersistenceType.LOCAL)){
			        	if(!file.startsWith("/"))
			        		file = "/" + file;
			        }else{
			        	file = file.substring(file.indexOf("/"));
			        }
			        InnerIndexerParameters parameters = new InnerIndexerParameters();
			        parameters.file=file; 
                    parameters.indexer = indexer;
                    parameters.smGen=smGen;
                    parameters.reporting=reporting;
                    parameters.templateInstructions=templateInstructions;
                    parameters.booster=booster;
                    parameters.histogrammer = histo;
			        // Hands the action to the manager, whose pool size comes from
			        // com.evrinex.index.thread.count (default 4); each action carries the shared
			        // indexer, histogram, sitemap and counters.
			        actionManager.execute(new InnerIndexerAction(), parameters);
			        LOGGER.info( "countAt is: " + reporting.countAt.intValue()  );
				}
				catch(Exception e) {
				    // Counts only failures while preparing or submitting a file; workers count
				    // their own skips.
				    reporting.skipped.incrementAndGet();
				    
					LOGGER.error("Skipping entry.. file: '" + file + "' entry: '" + (entry==null ? "" : entry.getId())+ "'.", e);
				}
			}
			
            // Waits for every action queued for this folder, so the counters returned below are
            // complete. It is reached only when listing the files succeeded.
            actionManager.waitUntilExecuted();
        }catch (PersistenceException e) {
            LOGGER.error("PersistenceException getting files at this location: " + base, e);
        }catch (IOException e) {
            LOGGER.warn( "IOException thrown while reading from folder: " + base , e);
        }
        LOGGER.info("The number of indexed messages is: '" + reporting.indexed + "' -- folder: '" + base + "'.");
        LOGGER.info("The number of skipped messages is: '" + reporting.skipped + "' -- folder: '" + base + "'.");
        return reporting;
    }
    
    
    /**
     * Builds an SMTP notice from the env system property and the site URL. Indexed 5, skipped 1
     * and elapsed 1200 give the lines "5 item(s) have been indexed.", "1 item(s) have been skipped
     * during indexing." and "Indexing completed in 1200 milliseconds."
     */
    private void sendStatusNotification(int indexed, int skipped, long elapsed){
    	
    	String env = System.getProperty("env");
    	String url = PropertiesManager.getProperties().getProperty("site.url");
    	
    	String subject = String.format("Indexing has completed in the %1$s environment", new Object[] { env });
    	
    	StringBuilder text = new StringBuilder();
    	text.append(Integer.toString(indexed)).append(" item(s) have been indexed.\n");
    	text.append(Integer.toString(skipped)).append(" item(s) have been skipped during indexing.\n");
    	text.append("Indexing completed in ").append(Long.toString(elapsed)).append(" milliseconds.\n\n");
    	text.append("You may access the new index at the following URL: ").append(url);
    	
    	NotificationSender.sendSMTPNotification(subject, text.toString());
    }
    
    /**
     * Reads the quicklinks feed, runs each entry's query against the index, and writes one "title
     * = hit count" line per entry to quicklinkcounts.properties in a "ql/" folder under the index
     * path.
     */
    private static void generateQuickLinksCount(LuceneIndexer indexer) throws IOException
	{
		String qlDir = indexer.getIndexFileName() + "ql/";
		Feed qlFeed = null;
		String filePath = "quicklinks/quicklinks.xml";
		ISearchEngine se= null;
		try
		{
			(new File(qlDir)).mkdirs();
			String raw  = RSSUtils.getRawFeedData(filePath);
			try {
				// URL-decodes the whole raw feed before parsing. If the encoding is unsupported,
				// qlFeed stays null and no file is written.
				qlFeed = Feed.fromXML(URLDecoder.decode(raw, Constants.DEFAULT_ENCODING));
			}
			catch (UnsupportedEncodingException e) {
				LOGGER.error("decoding error - feed: '" + filePath + "' - " + Constants.DEFAULT_ENCODING + " encoding is: '", e );
			}
		}
		catch (Exception e) {
			// Any other read or parse failure leaves no counts file.
			LOGGER.error("Failed to read quicklinks for: '" + filePath + "'. cannot write quicklinks.properties file" + e);
			return;
		}
		if (qlFeed!=null)
		{
			// Created only once a feed was parsed; an existing file is overwritten.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(qlDir + "quicklinkcounts.properties"));
			try{
				se = LuceneSearchEngine.getInstance(true);

				 for (com.evrinex.framework.rss.xml.Entry e : qlFeed.entries){
					 Query searchQuery = null;
					 try{
					        // Each query is URL-decoded, pre-parsed and then parsed. A failure at
					        // either stage leaves searchQuery null, and that title is written with
					        // a count of 0.
					        String decodedQuery = URLDecoder.decode(e.query, Constants.DEFAULT_ENCODING);
					        String preParsedQuery = com.evrinex.seek.api.core.Query.preParse(decodedQuery);
					        QueryParser parser = SearchUtil.getQueryParser(preParsedQuery);
					        searchQuery = parser.parse(preParsedQuery);
					 }
					catch(InvalidQueryException qe)
					{
					    LOGGER.error("query pre parsing failed ", qe);
					 }
					 catch(ParseException pe)
					 {
					     LOGGER.error("query parsing failed ", pe);
					 }
					 if(searchQuery!=null)
					 {
					     Hits hits = se.searchNew(searchQuery);
	                     // When the engine returns null hits, nothing is written for that title,
	                     // so it is absent from the file rather than listed with 0.
	                     if (hits != null)
	                     {
	                         // Titles are escaped for non-Latin-1 characters before being written;
	                         // each line ends with the platform line separator.
	                         dos.writeBytes(CmdHandlerIndex.escapeNonLatin1(e.title) + " = " + hits.length() + System.getProperty("line.separator"));
	                     }
	                     else
	                     {
	                         LOGGER.info("CommandIndex searchquery quicklinks query produced no hits: " + searchQuery.toString());
					     }
	                 }
					 else
					 {
						 dos.writeBytes(CmdHandlerIndex.escapeNonLatin1(e.title) + " = " + "0" + System.getProperty("line.separator"));
					 }
				}
			}
			finally
			{
				// Closed in finally, so the file is released even when a search throws.
				if(dos !=null)
					dos.close();
			}
		}
	}
    
    /**
     * Standalone entry point that only regenerates quick-link counts for the index returned by
     * LuceneIndexer.getInstance(false). It exits with 0 on success and 1 on failure, closing index
     * files in both cases.
     */
    public static void main(String[] argv)
	{
		try
		{
			generateQuickLinksCount(LuceneIndexer.getInstance(false));
			// Close the writer (releases write.lock); the index and engine timers keep the JVM alive otherwise.
			LuceneIndexer.closeAllIndexFiles();
			System.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { LuceneIndexer.closeAllIndexFiles(); } catch (Exception ce) { ce.printStackTrace(); }
			System.exit(1);
		}
	}

    /**
     * Container class used to store parameters required by the indexer action.
     */
	private class InnerIndexerParameters implements ActionParameters {
        /**
         * Folder of one entry, not the partatom.xml path itself; it is what
         * EntryUtil.getEnrichedEntry loads.
         */
        String file;
        IndexTemplate templateInstructions;
        LuceneIndexer indexer;
        SiteMapGenerator smGen;
        InnerIndexReporting reporting;
        PartAtomBooster booster;
        HistogramBuilder histogrammer;

		/**{@inheritDoc}*/
		public String toString() {
			// Shows only the folder, which is enough to identify the action in logs.
			return "file: '" + file + "'.";
		}
	}
	
	/**
	 * Container class used to store stats for indexing process.
	 */
	private class InnerIndexReporting
	{
		/**
		 * Atomic because worker threads update these concurrently; one instance is created per
		 * folder by index().
		 */
		private AtomicInteger skipped = new AtomicInteger();
		private AtomicInteger indexed = new AtomicInteger();
		/**
		 * Holds the last document id assigned, not a number of documents.
		 */
		private AtomicInteger countAt = new AtomicInteger();
	}
    
    /**
     * Indexes an individual entry.
     */
    private class InnerIndexerAction extends Action{

        /** {@inheritDoc}*/
        public Object execute(ActionParameters params) throws ActionException {
            Entry entry = null;
            InnerIndexerParameters parameters = (InnerIndexerParameters)params;
            // Streams opened for NOSPACE dynamic fields are collected here so the finally block
            // can close them. Lucene reads such streams when the document is added, so they must
            // stay open until then.
            ArrayList<TokenStream> openTokenStreams = new ArrayList<TokenStream>();
			try {
                long currentTime = System.currentTimeMillis();
				entry =EntryUtil.getEnrichedEntry(parameters.file,false);
                LOGGER.info("Get enriched entry time took: '" + (System.currentTimeMillis() - currentTime) + "' ms");
                if(entry != null)
                {
                    // The atomic increment gives each entry a unique id across threads. It is
                    // taken before the document is built, so an entry that yields no document
                    // still uses up an id.
                    int countAtSnapshot = parameters.reporting.countAt.incrementAndGet();
                    LOGGER.info( "docId is: " + countAtSnapshot  );
                    Document document = getDocument(parameters,entry,countAtSnapshot,openTokenStreams);  
                    if(document != null) {
                        // The indexer is shared by all workers; adding under its lock keeps writes
                        // one at a time.
                        synchronized (parameters.indexer) {
                            parameters.indexer.addToIndex(document);
                        }
                        if(parameters.histogrammer != null){
                            synchronized(parameters.histogrammer)
                            {
                                // The same id goes to the index docId field, to this histogram row
                                // and to histo.add, so they stay aligned.
                                parameters.histogrammer.writeDocument(new Integer(countAtSnapshot));
                            }
                        }
                        if(parameters.smGen != null){
                        	synchronized(parameters.smGen)
                        	{
                        		parameters.smGen.addURL(SearchURLGenerator.getURL(entry));
                        	}
                        }
                        // Counted as indexed only after the document was added and the histogram
                        // and sitemap were updated.
                        parameters.reporting.indexed.incrementAndGet();
                        LOGGER.info("Indexed entry is: '" + entry.getId() + "'.");
                    }
                    else {
                        parameters.reporting.skipped.incrementAndGet();
                        LOGGER.error("No fields added to document. Skipping entry.. file is: " + parameters.file );
                    }
				}else {
                    parameters.reporting.skipped.incrementAndGet();
                    LOGGER.error("Skipping entry.. file is: "+parameters.file );
                }
			}
			catch(Exception e) {
			    // Any exception, including one thrown while adding to the index after an id was
			    // taken, turns the entry into a skip.
			    parameters.reporting.skipped.incrementAndGet();
				LOGGER.error("Skipping entry.. file: '" + parameters.file + "' entry: '" + (entry==null ? "" : entry.getId())+ "'.", e);
			}
			finally {

                // IOExceptions on close are ignored so that one bad stream does not stop the
                // others from closing.
                for(TokenStream s : openTokenStreams)    {
                    try {
                        s.close();
                    }
                    catch(IOException e)  {    }
                }
                
			}
            // Results are reported only through the shared counters.
            return null;
        }
        private Document getDocument(InnerIndexerParameters parameters, Entry entry, int countAt, ArrayList openTokenStreams) {
            Document doc = new Document();
            try{
                // Stored and tokenized under the lowercased name "docid", holding the id assigned
                // above, for example "0".
                Field docIdField = new Field("docId".toLowerCase(), Integer.toString(countAt) , Field.Store.YES, Field.Index.TOKENIZED, Field.TermVector.NO);
                doc.add(docIdField);
            }
            catch(NullPointerException e){
                LOGGER.error("Exception caught while adding docId field to index document.", e);
            }
            catch(IllegalArgumentException e){
                LOGGER.error("Exception caught while adding docId field to index document.", e);
            }
            indexFields(parameters.templateInstructions.indexFields,entry,doc,parameters.histogrammer,countAt,openTokenStreams);
              indexDynamicFields(parameters.templateInstructions.dynamicFields, entry, doc, parameters.histogrammer,countAt,openTokenStreams);
              // Because docId is normally present, this returns null only when adding it failed
              // and no template field produced a value.
              if(doc.getFields()==null || doc.getFields().size()==0 )
                    return null;
               // Multiplies the global threshold by the booster's weight for this entry, for
               // example 2.0 × 1.5 = 3.0.
               float boost = PartAtomBooster.getBoostThreshold() * parameters.booster.getBoostDebug(entry);
               LOGGER.info("Document booster for entry.id '" + entry.getId() + "' is '"+boost+"'.");
               doc.setBoost(boost);
              return doc;
        }
        /**
         * Collects each template field's values through reflection. The index receives them in
         * their original order, while the histogram receives them sorted; for example
         * ["Zeta","Acme"] is indexed as "Zeta" then "Acme" and added to the histogram as "Acme"
         * then "Zeta".
         */
        private void indexFields(List<IndexField> indexFields,Entry entry,Document doc,  HistogramBuilder histo,int countAt, ArrayList openTokenStreams) {
            if(indexFields==null) 
                return;

            for(IndexField f: indexFields ){
            
                ArrayList<String> list = new ArrayList<String>();
                getValue(f.getIndexField(), entry, list, f.isCustom);
                list.trimToSize();
                if(!list.isEmpty())
                {
                   
                    String [] values = list.toArray(new String[0]);    
                    String originalSortedValues = StringUtil.arrayToString(values, IndexerConstants.FIELD_SEPARATOR );
                    
                    // For histogram, we use alphabetical order, for example, it easy
                    // to find value 'AutoDesk' in the histogram for some categories rather than into different order
                    if(values.length > 0)
                            Arrays.sort(values);
                    String sortedValues = StringUtil.arrayToString(values, IndexerConstants.FIELD_SEPARATOR );

                    if(f.defaultfield)
                    {
                        //if this field is default field, its value will be stemmed before index
                        try {
                            // Only the indexed text is stemmed, and the shared lexicon is updated
                            // as it goes; the histogram still gets the unstemmed sorted values. If
                            // stemming fails, the unstemmed text is indexed.
                            originalSortedValues = Lexicon.getStemmedValueAndUpdateLexicon(originalSortedValues, new StandardAnalyzer());
                        } catch (IOException e) {
                            //if exception happen just ignore, use the original value
                            LOGGER.warn("Exception caught while stemming value Value = " + originalSortedValues, e);
                        }
                        
                    }
                    
                        // With no name configured, the field is named after its getter path.
                        String fieldName = StringUtil.isEmpty(f.getName()) ? f.getIndexField() : f.getName();
                        try{
                            addField(f,doc,fieldName,originalSortedValues);  
                        }catch(NullPointerException e){
                            LOGGER.error("Exception caught while adding field to index document. Field: " + fieldName + "  value: " + originalSortedValues , e);
                        // Returning here drops the remaining template fields of this entry, while
                        // the fields already added are kept.
                        return;
                        }
                        catch(IllegalArgumentException e){
                            LOGGER.error("Exception caught while adding field to index document. Field: " + fieldName + "  value: " + originalSortedValues , e);
                            return;
                        }
                        // Only drilldown fields feed the histogram, keyed by this entry's document
                        // id.
                        if(f.drilldown && histo != null)
                        {
                            synchronized (histo) { 
                                histo.add(countAt,fieldName, sortedValues, f.tokenize); 
                        }
                    }
                }
            }
        }
        
        /**
         * NOSPACE fields are indexed from a PipeAnalyzer token stream, which Lucene indexes but
         * does not store; the stream is added to the list so the action closes it afterwards.
         * Every other tokenize mode uses addField.
         */
        private void addDynamicField(IndexField f, Document doc,String fieldName,String value,ArrayList openTokenStreams ) {
            if(f.tokenize.toLowerCase().equals(TokenizerEnum.NOSPACE.toString())){//nospace
                PipeAnalyzer p = new PipeAnalyzer();
                TokenStream stream = p.tokenStream(fieldName, new StringReader(value.toString()));
                Field indexedField = new Field(fieldName.toLowerCase(), stream);
                doc.add(indexedField);
                openTokenStreams.add(stream);       
            }
            else {
                addField(f,doc,fieldName,value);    
            }
        }
        /**
         * The field name is lowercased, so "Brand" is indexed as "brand". The value is stored only
         * when the field is marked save. A tokenize setting matching NO indexes it untokenized,
         * and any other setting tokenizes it.
         */
        private void addField(IndexField f, Document doc,String fieldName,String value ) {
            Field indexedField = new Field(fieldName.toLowerCase(), value.toString(),(f.save ? Field.Store.YES : Field.Store.NO),
                    (f.tokenize.toLowerCase().equals(TokenizerEnum.NO.toString()) ? Field.Index.UN_TOKENIZED : Field.Index.TOKENIZED), Field.TermVector.NO);
            doc.add(indexedField);   
        }

        /**
         * Each dynamic field can produce several index fields: getDynamicValue maps every
         * discovered name to its values. Each name becomes its own field, with its values sorted
         * and joined.
         */
        private void indexDynamicFields(List<DynamicField> dynamicFields,Entry entry, Document doc,HistogramBuilder histo,int countAt, ArrayList openTokenStreams) {
            if(dynamicFields==null)
                return;
            for(DynamicField d: dynamicFields) {
                IndexField f = d.field; 
                Map<String,String[]> valuesByFieldName = new HashMap<String,String[]>();
                getDynamicValue(d.dynamicobject,f.getName(),f.getIndexField(),entry,d.numericunit, valuesByFieldName);
                
                for(Map.Entry<String, String[]>  ent: valuesByFieldName.entrySet()){
                    StringBuilder value = new StringBuilder();
                    String values[]            =  ent.getValue();
                    if(values!=null){
                        // For histogram, we use alphabetical order, for example, it easy
                        // to find value 'AutoDesk' in the histogram for some categories rather than into different order
                          Arrays.sort(values);
                          
                        
                        for(int i=0;i<values.length;i++) {
                            if(value.length() > 0)
                                value.append(IndexerConstants.FIELD_SEPARATOR);
                            value.append(values[i]);
                        }
                    }
                    // Names whose value array is null or empty add no field.
                    if(StringUtil.isEmpty(value.toString())) {
                        continue;
                    }
                    String fieldName=ent.getKey();
                    try{
                        addDynamicField(f,doc,fieldName,value.toString(), openTokenStreams);     
                    }catch(NullPointerException e){
                        LOGGER.error("Exception caught while adding field to index document. Field: " + fieldName + "  value: " + value.toString() , e);
                        // Returning here drops this field's remaining names and every later
                        // dynamic field of the entry.
                        return;
                        }
                        catch(IllegalArgumentException e){
                            LOGGER.error("Exception caught while adding field to index document. Field: " + fieldName + "  value: " + value.toString() , e);
                            return;
                        }
                   if(f.drilldown  ) {
                           String canonicalCategoryId = null;
                           // The first normalized category, in the collection's iteration order,
                           // decides whether the attribute filter applies. It stays null when the
                           // entry has no normalized categories.
                           if(entry.getNormalizedCategories()!=null && !entry.getNormalizedCategories().isEmpty())
                           {
                               //use the first normalized category as the canonical category for the histogram filter
                               Category category = entry.getNormalizedCategories().iterator().next();
                               if(category!=null)
                                   canonicalCategoryId = category.getId();
                           }
                           // Only names whose filter is on for that category reach the histogram.
                           if(histo != null && AttributesUtil.isFilterOn(fieldName, canonicalCategoryId)) {
                               synchronized (histo) {
                                   histo.add(countAt,fieldName, value.toString(), f.tokenize);
                               }
                           }
                    }
                }
            }
        }
        
        /**
         * Used for nested recursion; nested paths never go through a custom handler.
         */
        private void getValue(String fieldsStr, Object obj, List<String> values) {
            getValue(fieldsStr, obj, values, false);
        }
        
        /**
         * Custom fields take one value from the named handler and add it once; a missing handler
         * only logs a warning, and that field gets nothing.
         */
        private void getValue(String fieldsStr, Object obj, List<String> values, boolean isCustom){
            if(obj==null){
                return;
            }
            if(isCustom)
            {
                ICustomFieldHandler customFieldHandler = null;
                try
                {
                    customFieldHandler = CustomFieldHandlerFactory.getCustomFieldHandler(fieldsStr);
                }
                catch (FactoryException e)
                {
                    LOGGER.warn("Could not get valid custom field handler for " + fieldsStr, e);
                    return;
                }
                String customFieldValue = customFieldHandler.extractValue(obj);
                if (!StringUtil.isEmpty(customFieldValue) && !values.contains(customFieldValue)) {
                    values.add(customFieldValue);
                }
                return;
            }
            
            // fieldsStr is a comma-separated list of paths. A dotted path such as
            // "Attributes.Value" calls getAttributes() and resolves "Value" against each map
            // value, each collection element, or the single returned object.
            String[] fields = fieldsStr.split(",");
                for(int k=0; k<fields.length;k++){
                    int index = fields[k].indexOf(".");
                    if( index!=-1){
                        String field    = fields[k].substring(0,index);
                        String subField = fields[k].substring(index+1);
                        Method method = null;
                        try {
                            method = obj.getClass().getMethod( "get" + field, new Class[0]);
                        }catch(NoSuchMethodException ne){ 
                            LOGGER.warn( "method: get" + field + " does not exist on: " +obj.getClass()); 
                        }
                        catch(SecurityException se){}
                        if(method!=null){
                            Object value=null;
                            try {
                                value = method.invoke(obj, new Object[0]);
                            }catch (IllegalAccessException e) {
                                LOGGER.warn ( "Exception caught while getting value", e);
                            }catch (IllegalArgumentException e) {
                                LOGGER.warn( "Exception caught while getting value", e);
                            }catch (InvocationTargetException e) {
                                LOGGER.warn("Exception caught while getting value", e);
                            }
                            if(value instanceof Map) {
                                for(Iterator iter = ((Map)value).entrySet().iterator();iter.hasNext();){
                                   Map.Entry mapEntry = (Map.Entry)iter.next();
                                   getValue(subField,mapEntry.getValue(),values);             
                                }                
                            }
                            else if (value instanceof Collection){
                                for( Iterator iter = ((Collection)value).iterator();iter.hasNext();){
                                    getValue(subField,iter.next(),values);
                                }                
                            }
                            else if(value instanceof String){
                                if(value!=null)
                                    values.add(value.toString());        
                            }
                            else{
                                // A null getter result ends that branch, since the recursive call
                                // returns at once on null.
                                getValue(subField,value,values);
                            }
                        }                        
                    }
                    else{
                        String field = fields[k];
                        // A path joined with "+" concatenates its parts. Each part with a getter
                        // adds that getter's text, and a part without one is added literally; so
                        // "Brand+-+Model" with getBrand() "Acme" and getModel() "X1" gives
                        // "Acme-X1".
                        String [] compositeField = field.split("\\+");
                        String value="";
                        for(int i=0;i<compositeField.length;i++){

                            try{
                                Method method = obj.getClass().getMethod( "get" + compositeField[i], new Class[0]);
                           
                                if(method!=null ) {
                                    Object returnVal = method.invoke(obj,new Object[0]);
                                    if(returnVal !=null ) {
                                        // Array results are added element by element, skipping
                                        // empty ones, and are not joined into the composite text.
                                        if(returnVal.getClass().isArray()){
                                            for(int j=0;j < ((String[])returnVal).length;j++){
                                                if(!StringUtil.isEmpty(((String[])returnVal)[j]))
                                                    values.add(((String[])returnVal)[j]);
                                            }
                                        }
                                        else{
                                            if(!StringUtil.isEmpty(returnVal.toString()))
                                               value+=returnVal.toString();   
                                        }
                                    }
                                }
                                else{                          
                                    value+=compositeField[i];
                                }
                            }
                            catch(NoSuchMethodException me)  { value+=compositeField[i];}
                            catch(IllegalAccessException   ex){}
                            catch(InvocationTargetException tex){}
                            catch(NullPointerException e){
                                LOGGER.info("caught exception + "+ e.getCause()+ ": value is: " + value + ".not adding to histogram" );

                            }
                            
                        }
                        // The composed text is added only when non-empty and not already
                        // collected.
                        if(value!=null && value.length()  > 0 && !values.contains(value))
                        values.add(value);
                    }
                }
              
        }

        
        
    }
    /**
     * Walks objectName segment by segment through getters. At the last segment a Map or Collection
     * is walked again using fieldName as the path. A String result becomes a field name, and the
     * getter named by fieldValue on the same object supplies its values; for example each
     * attribute's getName() "Voltage" and getValues() ["12"] give "Voltage" → ["12"].
     */
    private void getDynamicValue(String objectName, String fieldName,String fieldValue,Object obj,String numericUnit, Map<String,String[]> values) {
        if (obj == null)
            return;

        int index = objectName.indexOf(".");
        if (index != -1) {
            String field = objectName.substring(0, index);
            String subField = objectName.substring(index + 1);

            Method method = null;
            try {
                method = obj.getClass().getMethod("get" + field,   new Class[0]);
            } catch (NoSuchMethodException ne) {
                LOGGER.warn("method: get" + field + " does not exist on: " + obj.getClass());
            } catch (SecurityException se) {
            }
            if (method != null) {
                Object value = null;
                try {
                    value = method.invoke(obj, new Object[0]);
                } catch (IllegalAccessException e) {
                    LOGGER.warn("Exception caught while getting dynamic value", e);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Exception caught while getting dynamic value", e);
                } catch (InvocationTargetException e) {
                    LOGGER.warn("Exception caught while getting dynamic value", e);
                }
                if (value instanceof Map) {
                    for (Iterator iter = ((Map) value).entrySet().iterator(); iter.hasNext();) {
                        Map.Entry mapEntry = (Map.Entry) iter.next();
                        getDynamicValue(subField,fieldName,fieldValue, mapEntry.getValue(),numericUnit, values);
                    }
                } else if (value instanceof Collection) {
                    for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();) {
                        getDynamicValue(subField,fieldName,fieldValue, iter.next(),numericUnit, values);
                    }
                } else {
                    getDynamicValue(subField,fieldName,fieldValue,value,numericUnit,  values);
                }
            }
        }
        else {
            Method method = null;
            try {
                method = obj.getClass().getMethod("get" + objectName, new Class[0]);
                            } catch (NoSuchMethodException ne) {
                            LOGGER.warn("method: get" + objectName + " does not exist on: "
                                            + obj.getClass());
                } catch (SecurityException se) {
            }
            if (method != null) {
                Object value = null;
                try {
                    value = method.invoke(obj, new Object[0]);
                } catch (IllegalAccessException e) {
                    LOGGER.warn("Exception caught while getting dynamic value", e);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Exception caught while getting dynamic value", e);
                } catch (InvocationTargetException e) {
                    LOGGER.warn("Exception caught while getting dynamic value", e);
                }
                if (value instanceof Map) {
                    for (Iterator iter = ((Map) value).entrySet().iterator(); iter.hasNext();) {
                        Map.Entry mapEntry = (Map.Entry) iter.next();
                        getDynamicValue(fieldName,fieldName,fieldValue, mapEntry.getValue(),numericUnit, values);
                    }
                } else if (value instanceof Collection) {
                    for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();) {
                        getDynamicValue(fieldName,fieldName,fieldValue, iter.next(),numericUnit, values);
                    }
                } else if (value instanceof String) {
                    try {
                        String[] returnedValues = (String[]) obj.getClass().getMethod("get" + fieldValue, new Class[0]).invoke(obj, new Object[0]);
                        if (returnedValues != null) {
                            if(!StringUtil.isEmpty(numericUnit))
                                formatValues(returnedValues,  obj, numericUnit);
                        } else {
                            LOGGER.warn("no values exists for: " + value.toString() + " on: " + obj.toString());
                        }
                          // A later object with the same name replaces the earlier values. A null
                          // array is stored too, and indexDynamicFields then skips that name.
                          values.put(value.toString(), returnedValues);
                    } catch (NoSuchMethodException me) {
                        LOGGER.warn("method: get" + fieldValue + " does not exist on object: " + obj.toString(), me);
                    } 
                    catch (ClassCastException e) {
                        LOGGER.warn("Exception caught while getting and formatting dynamic value", e);
                    }
                    catch (IllegalAccessException e) {
                        LOGGER.warn("Exception caught while getting and formatting dynamic value", e);

                    } catch (InvocationTargetException e) {
                        LOGGER.warn("Exception caught while getting and formatting dynamic value", e);
                    }
                    catch (FormatException e){
                        // Any reflection or formatting failure leaves this name out of the map.
                        LOGGER.warn("Exception caught while getting and formatting dynamic value", e);
                    }
                }
            }
        }
    }
    /**
     * Formats values based on UnitFormatter
     * @param obj 
     * @param values 
     */
    private void formatValues(String [] values,Object obj,String numericUnit)throws FormatException {
        // Only numeric values are converted, using the unit from the getter named by numericUnit
        // on the same object, and they are replaced in place.
        for(int i=0;i<values.length;i++)   {
            String v=values[i];
            if(StringUtil.isNumeric(v)) {
                try {
                Method method = obj.getClass().getMethod( "get" + numericUnit, new Class[0]);
                String unit = (String)method.invoke(obj, new Object[0]);
                try {
                    // If the formatter rejects a value, the original text is kept.
                    v = UnitFormatter.toIndexedValue(v, unit);
                    values[i]=v;
                }
                catch(FormatException e) {}//eat if any exception because displaying the value we get like is fine
                }
                catch(IllegalAccessException  ex){
                    
                    // Reflection failures are wrapped and abort the remaining values; the caller
                    // then skips putting this name into the map.
                    throw new FormatException(ex);
                }
                catch(InvocationTargetException tex){
                    throw  new FormatException(tex);
                }
                catch(NoSuchMethodException e)  {
                    throw new FormatException(e);
                }
            }
        }
        
    }
 
}

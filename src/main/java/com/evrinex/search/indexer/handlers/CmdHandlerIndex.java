/*
 * Runs a network command that rebuilds the search index from processed entry files and reports how
 * it went. execute resolves the input folders and sets a class-wide flag so only one run proceeds.
 * It then calls index for each folder. index lists that folder's partatom.xml files and hands each
 * one to an InnerIndexerAction on a thread pool. Each action parses its entry, adds it to the
 * shared LuceneIndexer and the optional sitemap, and updates a shared InnerIndexReporting. Once at
 * least one entry is indexed, execute optimizes the index, builds a lexicon, closes the index,
 * updates the taxonomy version, and writes the sitemap and quick-link counts; its finally block
 * sends a status email on every exit.
 */
package com.evrinex.search.indexer.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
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
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.search.engine.result.IResultCollector;
import com.evrinex.search.indexer.IndexEntryExtractor;
import com.evrinex.search.indexer.LexiconIndex;
import com.evrinex.search.indexer.LuceneDirectory;
import com.evrinex.search.indexer.LuceneIndexer;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.notification.NotificationSender;
import com.evrinex.search.seo.sitemap.SearchURLGenerator;
import com.evrinex.search.seo.sitemap.SiteMapGenerator;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;

/**
 * @see INetServerCommandHandler
 */
public class CmdHandlerIndex implements INetServerCommandHandler
{
    private static final Logger LOGGER = Logger.getLogger( CmdHandlerIndex.class );

    /**
     * Shared by every handler instance and read or written only under the CmdHandlerIndex class
     * lock; only the run that finds it false sets it.
     */
    static boolean indexInProgress = false;
    public static final String COMMAND_INDEX = "IndexOld";
    
    /**
     * One pool per handler instance, reused for every folder of every run. Its thread count comes
     * from a property and is 30 when the property is unset.
     */
    private final AsynchronousActionManager actionManager = new AsynchronousActionManager( PropertiesManager.getProperties().getIntProperty( "com.evrinex.index.thread.count", 30 ) );
    /**
     * Both feature flags are read once, when the handler is constructed, and default to false.
     */
    private final boolean GENERATE_QUICKLINKS = PropertiesManager.getProperties().getBooleanProperty( "com.evrinex.index.generate.quicklinks", false );
    private final boolean GENERATE_SITEMAP    = PropertiesManager.getProperties().getBooleanProperty( "com.evrinex.index.generate.sitemap", false );
    
    @Override
    public String usage()
    {
        return COMMAND_INDEX + " - index the processed files";
    }

    /**
     * @throws IOException
     * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
     */
    @Override
    public void execute( String params[], DataOutputStream ds) throws IOException
    {
        // get directory to index from
        String inputDirectory = null;
        
        // get directory to output to
        String outputDirectory = null;
        
        // get taxonomy
        String taxonomy = null;
        
        // get the template file path
        String templateFilePath = null;
        
        // Positions are fixed: 0 is the input folder list, 1 the output directory, 2 the taxonomy
        // and 3 the template path.
        if (params != null && params.length > 0)
        {
            if(params.length >= 1)
                inputDirectory = params[0];
            
            if (params.length >= 2)
                outputDirectory = params[1];
            
            if (params.length >= 3)
                taxonomy = params[2];
            
            // The template path is read only when exactly four params are given; with five or more
            // it stays null.
            if(params.length == 4)
                templateFilePath = params[3];
            
        }
        
        // With no input given, the folder list comes from the processed.entry.dir property.
        if(StringUtil.isEmpty(inputDirectory))
            inputDirectory = PropertiesManager.getProperties().getProperty( "processed.entry.dir", "");
        
        Metric metric = new Metric("index");
        
        StopWatch watch = new StopWatch();
        watch.start();
        
        // These totals are read in finally, so the notification reports the counts reached so far
        // even when a run fails.
        int indexed = 0, skipped = 0;
        // Set to true only after this call has set the flag, so finally never clears a flag that
        // belongs to another run that is still going.
        boolean acquired = false;

        try
        {
            // A static flag shared by every handler instance blocks a second run. The finally
            // block clears it on every exit path of the run that set it.
            synchronized (CmdHandlerIndex.class)
            {
                if (indexInProgress)
                    throw new RuntimeException("Indexing already in progress..");

                indexInProgress = true;
            }
            acquired = true;
            
            LuceneIndexer.closeAllIndexFiles();

            LuceneIndexer indexer = LuceneIndexer.getInstance(outputDirectory);
            SiteMapGenerator smGen = null;
            
            // Sitemap files go in a map/ folder under the index name; for example, an index named
            // "/data/idx/" gives "/data/idx/map/".
            if (this.GENERATE_SITEMAP)
                smGen = new SiteMapGenerator(indexer.getIndexFileName() + "map/");
            
            // Folders are separated by "|"; "a|b" indexes a and then b, both into the same
            // indexer.
            String[] foldersToIndex = StringUtil.stringToArray(inputDirectory, "|");
            
            if (foldersToIndex.length == 0)
            {
                LOGGER.info("no folders to index.");
                if (ds != null)
                    ds.writeBytes("no folders to index.");
                // Returning here still runs finally, so the metric is recorded, the flag is
                // cleared and a notification with zero counts is sent.
                return;
            }
            
            for (String folder : foldersToIndex)
            {
                // 'replace' just in case the taxonomy version declared here needs to be used in the directory name
                folder = folder.replace( "${taxonomy.version}", TaxonomyUtil
                        .getLatestTaxonomyVersion() );
                
                LOGGER.info("Indexing folder: '" + folder + "'.");
                
                // A folder that throws is logged and its counts are lost, but the remaining
                // folders are still indexed. index itself already catches listing errors, so this
                // block catches any other failures.
                try
                {
                    InnerIndexReporting reporting = index( indexer, folder, templateFilePath, smGen );
                    
                    // The totals can be added safely here because index returns only after
                    // waitUntilExecuted, when all of that folder's tasks have finished.
                    indexed += reporting.indexed;
                    skipped += reporting.skipped;
                }
                catch (Exception e)
                {
                    LOGGER.warn("Exception generated while indexing folder: '" + folder + "'.");
                    // continue to next folder..
                }
            }

            // With nothing indexed, the run skips optimizing, the lexicon, the version update and
            // the sitemap, and writes no message to ds; the notification is still sent.
            if (indexed == 0)
            {
                LOGGER.info("Nothing to index.");
                return;
            }
            
            // optimize
            CmdHandlerOptimize.OptmizeIndex(indexer);
            
            // lexicon
            String indexName = indexer.getIndexFileName();
            // The lexicon is built from the directory of LuceneIndexer.getInstance(false) and
            // written to a lexicon folder under the new index name.
            LexiconIndex lexicon = new LexiconIndex();
            LuceneDirectory lexiconDirectory = new LuceneDirectory( indexName + "/lexicon" );
            lexicon.generate( LuceneIndexer.getInstance(false).getIndexDirectory(), lexiconDirectory.getDirectory() );
            
            // The index is closed only after the lexicon has read it.
            LuceneIndexer.closeIndexFile(indexName);
            
            // Removes one trailing separator, so "/data/idx/" becomes "/data/idx" before it is
            // recorded with the taxonomy version.
            if (indexName.endsWith("/") || indexName.endsWith("\\"))
                indexName = indexName.substring(0, indexName.length() - 1);
            
            String latestVersion = TaxonomyUtil.getLatestTaxonomyVersion();
            TaxonomyUtil.updateTaxonomyVersion( latestVersion, indexName,
                    FileFactory.getUploaderInstance( FileFactory.PersistenceType.LOCAL ) );
            
            // The sitemap is written only after every folder's tasks have added their URLs.
            if (null != smGen)
                smGen.generateMap(); // write map files
            
            if (this.GENERATE_QUICKLINKS)
            {
                // The counts are produced by running searches against the finished index.
                generateQuickLinksCount(indexer);
            }
            
            metric.addField("entries-number", indexed);
            LOGGER.info("The number of indexed messages is: '" + indexed);
            
            String msg = "Indexed " + indexed + " entries in " + watch.getTimeElapsed() + " ms";
            
            if (ds != null)
                ds.writeBytes(msg);
            
        }
        catch (Exception e)
        {
            // A run rejected because another is in progress also ends here: the caller gets the
            // standard failure prefix plus the exception message, such as "...:Indexing already in
            // progress..".
            metric.setStatus(Metric.Status.Failure);
            
            LOGGER.error("error in the command index.", e);
            
            String msg = BaseMQ.STANDARD_FAILURE_MESSAGE + ":" + e.getMessage();
            
            if (ds != null)
                ds.writeBytes( msg );
            
            return ;
        }
        finally
        {
            metric.record();
            
            if (acquired)
            {
                synchronized (CmdHandlerIndex.class)
                {
                    indexInProgress = false;
                }
            }
            
            // Runs on every exit path, including failures and rejected concurrent runs.
            sendStatusNotification(indexed, skipped, watch.getTimeElapsed());
        }
    }
    
    /**
     * Lists the files under base, keeps only the partatom.xml files and turns each into its folder
     * path. It then submits one task per file and blocks until all of them finish before it
     * returns the folder's counts.
     */
    private InnerIndexReporting index( LuceneIndexer indexer, String base,  String templateFilePath, SiteMapGenerator smGen )
    {
        Entry entry = null;
        InnerIndexReporting reporting = new InnerIndexReporting();
        
        // get the analyzer to use for the index
        Analyzer analyzer = indexer.getAnalyzer();
        
        try
        {
            IFileDownloader downloader = FileFactory.getDownloaderInstance();
            List<String> files = downloader.getFileIdentifiers(base);
            
            // filter for the only file we really care about!
            files = StringUtil.filterList( files, "*partatom.xml", true );
            
            for (String file : files)
            {
                try
                {
                    // clean up file name and move to next
                    file = file.replace('\\', '/');
                    // Keeps the folder that contains the file; "root\e1\partatom.xml" becomes
                    // "root/e1". A name with no "/" makes substring throw, and that file is then
                    // counted as skipped.
                    file = file.substring(0, file.lastIndexOf( "/" ));
                    
                    // For non-local storage a leading "/" is added ("root/e1" becomes "/root/e1").
                    // For local storage everything before the first "/" is dropped ("C:/data/e1"
                    // becomes "/data/e1").
                    if(!FileFactory.getDefaultPersitenceType( FileFactory.WayType.DOWNLOADER ).equals( FileFactory.PersistenceType.LOCAL ))
                    {
                        if( ! file.startsWith( "/" ) )
                        {
                            file = "/" + file;
                        }
                    }
                    else
                    {
                        file = file.substring( file.indexOf( "/" ) );
                    }
                    
                    // Each file gets its own parameters object, but the indexer, analyzer, sitemap
                    // generator and reporting object are shared by every task of the folder.
                    InnerIndexerParameters parameters = new InnerIndexerParameters();
                    parameters.file = file;
                    parameters.indexer = indexer;
                    parameters.analyzer = analyzer;
                    parameters.smGen = smGen;
                    parameters.reporting = reporting;
                    parameters.templateFilePath = templateFilePath;
                    
                    actionManager.execute( new InnerIndexerAction(), parameters);
                    
                }
                catch (Exception e)
                {
                    // Pool threads update the same counters at the same time; volatile alone does
                    // not make ++ atomic, so each increment locks the reporting object.
                    synchronized (reporting) { reporting.skipped++; }
                    
                    LOGGER.error( "Skipping entry.. file: '" + file
                            + "' entry: '" + (entry != null ? entry.getId() : "") + "'.", e );
                }
            }
            
            // If listing the files throws, this wait is skipped and the counts stay zero.
            actionManager.waitUntilExecuted();
        }
        catch (PersistenceException e) 
        {
            LOGGER.error("PersistenceException getting files at this location: " + base, e);
        }
        catch (IOException ioe)
        {
            LOGGER.warn("IOException thrown while reading from folder: " + base, ioe);
        }

        // These counts are complete because the wait above has finished.
        LOGGER.info("The number of indexed messages is: '" + reporting.indexed + "' -- folder: '" + base + "'.");
        LOGGER.info("The number of skipped messages is: '" + reporting.skipped + "' -- folder: '" + base + "'.");
        
        return reporting;
    }
    
    /**
     * A missing "env" property or site.url appears as the text "null" in the message, because both
     * String.format and append print null that way.
     */
    private void sendStatusNotification(int indexed, int skipped, long elapsed) 
    {
        String env = System.getProperty("env");
        String url = PropertiesManager.getProperties().getProperty("site.url");
        
        // Prepare a subject heading for the email message
        String subject = String.format("Indexing has completed in the %1$s environment", env);
        
        // Prepare the main content of the notification message
        StringBuilder text = new StringBuilder();
        
        text.append( indexed ).append( " item(s) have been indexed.\n");
        text.append( skipped ).append( " item(s) have been skipped during indexing.\n");
        
        text.append( "Indexing completed in " ).append( elapsed ).append( " milliseconds.\n\n");
        text.append( "You may access the new index at the following URL: " ).append( url );
        
        // send
        NotificationSender.sendSMTPNotification(subject, text.toString());
    }    

    /**
     * Iterate of master list of quick links, then for each one run a search and
     * capture the number of results and save this information to disk in a
     * properties file
     * 
     * @throws IOException
     * 
     */
    private static void generateQuickLinksCount(LuceneIndexer indexer) throws IOException
    {
        // ensure directory exists
        String qlDir = indexer.getIndexFileName() + "ql/";
        // mkdirs does nothing if the folder already exists, and its return value is ignored.
        new File( qlDir ).mkdirs();

        // get instance to search against
        ISearchEngine se = LuceneSearchEngine.getInstance( true );
        
        // get quick link file
        Feed qlFeed = null;
        String filePath = "quicklinks/quicklinks.xml";
        try
        {
            String raw = RSSUtils.getRawFeedData( filePath );
            try
            {
                // The raw feed text is URL-decoded before it is parsed, so '+' characters become
                // spaces. If decoding fails, qlFeed stays null and no counts file is written.
                qlFeed = Feed.fromXML( URLDecoder.decode( raw, Constants.DEFAULT_ENCODING ) );
            }
            catch( UnsupportedEncodingException e )
            {
                LOGGER.error( "decoding error - feed: '" + filePath + "' - " + Constants.DEFAULT_ENCODING + " encoding is: '", e );
            }
        }
        catch( Exception e )
        {
            // Any read or parse failure makes the method return without creating the properties
            // file.
            LOGGER.error( "Failed to read quicklinks for: '" + filePath + "'. cannot write quicklinks.properties file"+e );
            return;
        }

        if (null != qlFeed)
        {
            // create output channel
            DataOutputStream dos = new DataOutputStream( new FileOutputStream( qlDir + "quicklinkcounts.properties" ) );
            
            try
            {
                // Each entry's query URL is run as a search and one line is written per entry, for
                // example "Jobs = 12". A search that throws closes the stream and passes the
                // exception to the caller.
                for (com.evrinex.framework.rss.xml.Entry e : qlFeed.entries)
                {
                    SearchQuery searchQuery = new SearchQuery();
                    searchQuery.fromURL( e.query );
                    IResultCollector results = se.search( searchQuery );

                    // write out title = number of results
                    dos.writeBytes( escapeNonLatin1( e.title ) + " = " + results.getDocCount() + System.getProperty( "line.separator" ));
                }
            }
            finally
            {
                if (null != dos)
                {
                    dos.close();
                }
            }

        }
    }

    /**
     * writeBytes keeps only the low byte of each char, so chars above 0xFF are written as
     * Unicode escapes, which java.util.Properties reads back.
     */
    public static String escapeNonLatin1( String s )
    {
        // A null title becomes the text "null" rather than causing an exception.
        String t = String.valueOf( s );
        StringBuilder sb = new StringBuilder( t.length() );
        for (int i = 0; i < t.length(); i++)
        {
            char c = t.charAt( i );
            if (c > 0xFF)
                sb.append( String.format( "\\u%04X", Integer.valueOf( c ) ) );
            else
                sb.append( c );
        }
        return sb.toString();
    }

    /**
     * Holds one task's inputs; toString shows only the file, for log messages.
     */
    private class InnerIndexerParameters implements ActionParameters
    {
        String file;
        String templateFilePath;
        LuceneIndexer indexer;
        Analyzer analyzer;
        SiteMapGenerator smGen;
        InnerIndexReporting reporting;
        
        @Override
        public String toString()
        {
            return "file: '" + file + "'."; 
        }
    }
    /**
     * Runs on an actionManager pool thread, once for each submitted file.
     */
    private class InnerIndexerAction extends Action
    {

        @Override
        public Object execute( ActionParameters params ) throws ActionException
        {
            Entry entry = null;
            InnerIndexerParameters parameters = (InnerIndexerParameters)params;
                
            try
            {
                // parse entry
                long currentTime = System.currentTimeMillis();
                
                // The entry is loaded and enriched from the file's folder path; a null result
                // counts as skipped.
                entry = EntryUtil.getEnrichedEntry(parameters.file, false);
                
                LOGGER.info("Get enriched entry time took: '" + (System.currentTimeMillis() - currentTime) + "' ms");
                
                // write entry
                if (entry != null)
                {
                    // The indexer is shared by every concurrent task, so each add locks it; the
                    // sitemap generator below is locked the same way.
                    synchronized( parameters.indexer )
                    {
                        parameters.indexer.addToIndex(IndexEntryExtractor.extractDocument(entry, parameters.analyzer));
                    }
                    
                    // add to the site map
                    if(parameters.smGen != null)
                    {
                        synchronized( parameters.smGen )
                        {
                            parameters.smGen.addURL(SearchURLGenerator.getURL(entry));
                        }
                    }
                    
                    // The entry counts as indexed only after both the index and the sitemap have
                    // accepted it.
                    synchronized (parameters.reporting) { parameters.reporting.indexed++; }
                    
                    LOGGER.info("Indexed entry is: '" + entry.getId() + "'.");
                }
                else
                {
                    synchronized (parameters.reporting) { parameters.reporting.skipped++; }
                    LOGGER.error("Skipping entry.. file is: " + parameters.file);
                }
            }
            catch (Exception e)
            {
                // Any failure, including one after the document has been added, counts the entry
                // as skipped.
                synchronized (parameters.reporting) { parameters.reporting.skipped++; }
                
                LOGGER.error("Skipping entry.. file: '" + parameters.file
                        + "' entry: '" + (entry != null ? entry.getId() : "") + "'.", e);
            }

            // The return value is not used by index.
            return null;
        }
    }
    
    /**
     * Regenerates only the quick-link counts against the existing index, then exits with code 0 on
     * success and 1 on failure.
     */
    public static void main( String argv[] )
    {
        try
        {
            CmdHandlerIndex.generateQuickLinksCount(LuceneIndexer.getInstance(false));
            // Close the writer (releases write.lock); the index and engine timers keep the JVM alive otherwise.
            LuceneIndexer.closeAllIndexFiles();
            System.exit(0);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Closing is tried again on failure so the lock is released before exit; an error
            // while closing is only printed.
            try { LuceneIndexer.closeAllIndexFiles(); } catch ( Exception ce ) { ce.printStackTrace(); }
            System.exit( 1 );
        }
    }

    /**
     * One instance is created per folder and updated by that folder's tasks while each holds its
     * lock.
     */
    private class InnerIndexReporting
    {
        private volatile int skipped = 0;
        private volatile int indexed = 0;
    }
}

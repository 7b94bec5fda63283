package com.evrinex.search.indexer;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.IndexStatistics;
import com.evrinex.search.common.index.IndexStatistics.Statistic;
import com.evrinex.search.indexer.analyzer.NonTokenizingLowerCaseAnalyzer;
import com.evrinex.search.indexer.boost.PartAtomSimilarity;
import com.evrinex.seek.common.IndexerConstants;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;

/**
 * A facade to the indexing system.
 * 
 */
public class LuceneIndexer extends TimerTask {
	private static final Logger LOGGER = Logger.getLogger(LuceneIndexer.class);
	/** Load indexes from memory. **/
	
	public static final Boolean LOAD_INDEX_FROM_MEMORY = PropertiesManager
			.getProperties().getBooleanProperty("com.evrinex.search.inmemory",
					false);

	/** Filename where the index categories & their count are dumped. **/
	public static final String INDEX_CATEGORIES = "index.categories";
		
	private static HashMap<String, LuceneIndexer> indexFiles = new HashMap<String, LuceneIndexer>();
	private IndexWriter writer;
	private LuceneDirectory directory;
	private Analyzer analyzer;
	int initialDelay = 30000;
	int period = 15000;
	/**
	 * The default Timer thread is non-daemon and keeps the JVM alive until cancel() is called. A
	 * TimerTask can be scheduled only once, so each instance needs its own Timer.
	 */
	Timer timer = new Timer();
	String indexFileName;

	LuceneIndexer(IndexWriter writer) {
		this.writer = writer;
		this.writer.setSimilarity(new PartAtomSimilarity());
		
		//set memory and performance parameters

		//setting mergeFactor to 1000 (default = 10; settings > 10 
		//will result in having more segments than mergeFactor / merging
		//operations will be very low), avoids long running merges
		writer.setMergeFactor(1000);
		// Up to 10000 documents stay in memory before a segment is written; the timed flush
		// usually writes sooner.
		writer.setMaxBufferedDocs(10000);
		// No size limit on merged segments.
		writer.setMaxMergeDocs(Integer.MAX_VALUE);

		//schedule task to auto flush
		//first flush after 30s, then every 15s
		timer.scheduleAtFixedRate(this, initialDelay, period);
	}

	@Override
	public void run() {
		// Commit changes.
		try {
			// An exception escaping run() would kill the Timer thread and cancel every later
			// flush.
			flush();
		} catch (Exception ex) {
			// Don't throw so the timer keeps calling us.
			LOGGER.error("Periodic commit of the index failed: " + indexFileName, ex);
		}
	}

	/**
	 * Dump the taxonomy categories & counts into the index statistics.
	 */
	private void dumpIndexTaxonomyCategoryTreeRefCount() {
		// Only categories with a positive count become statistics.
		Collection<TaxonomyCategory> categories = IndexStatistics.getInstance().getCategories();
		if(categories == null){
			return;
		}

		for(TaxonomyCategory child : categories) {
			if (child.getCount() > 0) {
				IndexStatistics.getInstance().addStatistic(child.getId(),child.getCount());
			}
		}
	}
	
	/**
	 * Reset the counts of taxonomy categories.
	 */
	private void resetTaxonomyCategoryCounts() {
		IndexStatistics.getInstance().clearStatistics();
	}

	/**
	 * Collect & save the different statistics concerning the index.
	 * @throws IOException 
	 */
	private void collectStatistics() throws IOException {	
		//dump the taxonomy mapping
		dumpIndexTaxonomyCategoryTreeRefCount();
		
		//Add stats across the canonical taxonomies.
		addParentCounts();
		
		//now write the taxonomy to disk
		if (LOAD_INDEX_FROM_MEMORY == false) {
			saveIndexCategories();
	
			//Reset the statistics :)
			resetTaxonomyCategoryCounts();
		}
	}

	
	/**
	 * Add parent taxonomy counts for the child taxonomies
	 * i.e., internal taxonomy ----> canonical category.
	 */
	private void addParentCounts() {
		// Every cached taxonomy must be a MappedTaxonomy; any other type throws
		// ClassCastException.
		Iterator iterator = TaxonomyCache.getInstance().getTaxonomies().values().iterator();
		//Add counts for all mapped taxonomies
		while (iterator.hasNext()) {
			MappedTaxonomy taxonomy = (MappedTaxonomy) iterator.next();
			//traverse the taxonomy here and add counts.
			addParentCounts(taxonomy, taxonomy.getRootCategory());
		}
		
		//Add counts of canonical categories to their parents
		HashMap<String, Statistic> statsMap = new HashMap<String, Statistic>();
		// Second pass: each canonical statistic whose parent is not the root adds 1 to the
		// parent's count, or creates it with count 1. This counts children, not documents, and
		// goes only one level up.
		HashSet<Statistic> stats = IndexStatistics.getInstance().getStatistics();
		for(Statistic stat : stats){
			statsMap.put(stat.id,stat);
		}
		for(Statistic stat : stats){
			if(stat.id.equals(TaxonomyUtil.CANONICAL_TAXONOMY_NAME)){
				continue;
			}
			else{
				TaxonomyCategory canonical = TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(stat.id);
				if(canonical != null
						&& (canonical.getParent() != null)
						&& !(canonical.getParent().getId().equals(TaxonomyUtil.CANONICAL_TAXONOMY_NAME))){
					Statistic statistic = statsMap.get(canonical.getParent().getId()); 
					if(statistic == null){
						statsMap.put(canonical.getParent().getId(),new Statistic(canonical.getParent().getId(),1));
					}
					else{
						statistic.count++;
					}
					
				}
			}
		}
		
		// New parent statistics are added after the loop, because adding to stats while iterating
		// it would throw ConcurrentModificationException.
		for(Statistic stat:statsMap.values()){
			if(!stats.contains(stat)){
				stats.add(stat);
			}
		}
	}

	/**
	 * 
	 * @param taxonomy
	 */
	private void addParentCounts(Taxonomy taxonomy, TaxonomyCategory category){
		if(category == null){
			return;
		}
		HashSet<Statistic> stats = IndexStatistics.getInstance().getStatistics();
		
		//Check if category has a parent which maps to the canonical taxonomy
		if (category instanceof MappedCategory) {
			MappedCategory mapped = (MappedCategory) category;
			TaxonomyCategory canonical = mapped.getCanonicalCategory();
			
			if (canonical != null) {
				//retrieve the count for the mapped category
				TaxonomyCategory lookupCategory = IndexStatistics.getInstance().getCategoryById(canonical.getId());

				if (lookupCategory != null) {
					//add to parents
					for (TaxonomyCategory parent = mapped.getParent(); parent != null; parent = parent.getParent()) {
						if (parent instanceof MappedCategory) {
							MappedCategory mappedParent = (MappedCategory) parent;
							TaxonomyCategory canonicalParent = mappedParent.getCanonicalCategory();
							Statistic stat = canonicalParent == null ? null : new Statistic(canonicalParent.getId(),0);
							
							if ((canonicalParent != null)
									&& (lookupCategory.getCount() > 0)
									&& (!stats.contains(stat))) {
								stats.add(stat);
							}
						}
					}
				}
			}
		}
		
		//Traverse children under current category
		ArrayList<TaxonomyCategory> children = category.getChildren();
		if(children != null){
			for(TaxonomyCategory child : category.getChildren()){
				addParentCounts(taxonomy, child);
			}
		}
	}

	
	/**
	 * Merge all of the segments in the index to one.  This step is necessary to
	 * help performance and also collect the statistics.
	 * 
	 * @throws IOException
	 */
	public void optimize() throws IOException {
		LOGGER.info("Optimizing index...");
		writer.optimize();
		LOGGER.info("Finished optimizing index. Collecting stats....");
		collectStatistics();
		LOGGER.info("Finished dumping statistics");
	}

	
	private void saveIndexCategories() throws IOException {
		//now write the index statistics to disk
		FileUtil.writeToFile(new File(this.getIndexFileName() + INDEX_CATEGORIES), IndexStatistics.toXML(IndexStatistics.getInstance()).getBytes(),false,false);		
	}
	
	public  String getIndexFileName(){
		return indexFileName;
	}
	
	/**
	 * ONLY TO BE USED BY THE Search component.
	 * @return
	 */
	public Directory getIndexDirectory(){
		return directory.getDirectory();
	}
	
	public static Analyzer createAnalyzer(){
		// KeywordAnalyzer keeps ID, feed_id, manufacturer and providedby as single tokens.
		// StandardAnalyzer splits the keyword and link fields into words.
		PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new NonTokenizingLowerCaseAnalyzer());
		
		analyzer.addAnalyzer("linkfiletype", new StandardAnalyzer());
		analyzer.addAnalyzer("linkrelationship", new StandardAnalyzer());
		analyzer.addAnalyzer("documentkeywords", new StandardAnalyzer());
                analyzer.addAnalyzer("ID", new KeywordAnalyzer());
                analyzer.addAnalyzer("feed_id", new KeywordAnalyzer());
                analyzer.addAnalyzer("manufacturer", new KeywordAnalyzer());
                analyzer.addAnalyzer("providedby", new KeywordAnalyzer());                
		analyzer.addAnalyzer("summarykeywords", new StandardAnalyzer());
		return analyzer;
	}

	public static LuceneIndexer getInstance(String indexDirectory, Analyzer analyzer) throws IOException {
		return getInstance(true, indexDirectory, analyzer);
	}
	
	public static LuceneIndexer getInstance(String indexDirectory) throws IOException {
		return getInstance(true, indexDirectory, null);
	}
	
	public static LuceneIndexer getInstance() throws IOException {
		return getInstance(true, "", null);
	}
	
	public static LuceneIndexer getInstance(boolean generateNew) throws IOException {
		return getInstance(generateNew, "", null);
	}

	/**
	 * true creates the index, replacing any existing one (in a new versioned folder when no name
	 * is given); false appends to the folder named in the version file. A cached indexer for the
	 * name is returned as it is, whatever generateNew and analyzer say.
	 */
	public static LuceneIndexer getInstance(boolean generateNew, String indexDirectory, Analyzer analyzer) throws IOException {

		if (generateNew) {
			if (StringUtil.isEmpty(indexDirectory)){
				indexDirectory = getNewIndexFolder();
			}
			if (analyzer == null){
				analyzer = createAnalyzer();
			}
			
			return openIndexFile(indexDirectory, true, analyzer);

		} else {
			
			if (StringUtil.isEmpty(indexDirectory)){		
				// The file's full content, including any trailing whitespace, becomes the
				// directory name.
				indexDirectory = new String(FileUtil
						.readFromFile(new File(IndexerConstants.indexDirName + "/"
								+ IndexerConstants.indexVersionFileName)));
			}		
			if (analyzer == null){
				analyzer = createAnalyzer();
			}
				
			
			return openIndexFile(indexDirectory, false, analyzer);
		}

	}

	private static synchronized LuceneIndexer openIndexFile(String indexDirName,
			boolean generateNew, Analyzer analyzer) throws IOException {

		// The lookup runs under the class lock, which keeps two threads from opening two writers on
		// one directory.
		LuceneIndexer indexer = indexFiles.get(indexDirName);
		
		if (indexer == null) {
			LuceneDirectory luceneDirectory = new LuceneDirectory(indexDirName);
			LOGGER.info("Opening index file under: " + indexDirName);
			indexer = new LuceneIndexer(new IndexWriter(luceneDirectory.getDirectory(), analyzer,generateNew));
			indexer.indexFileName = indexDirName;
			indexer.directory = luceneDirectory;
			indexer.analyzer = analyzer;
			indexFiles.put(indexDirName, indexer);
		}

		return indexer;
	}

	public static synchronized void closeIndexFile(String indexDirName) throws IOException {
		LuceneIndexer indexer = null;		
		if ((indexer = indexFiles.get(indexDirName)) != null) {
			indexer.writer.close();
			indexer.timer.cancel();
			// In memory mode the entry is kept, so the closed indexer and its RAMDirectory
			// contents stay reachable by name.
			if (!LOAD_INDEX_FROM_MEMORY) {
				indexFiles.remove(indexDirName);
			}
		}
	}

	/**
	 * Convenience method to close all index Files.
	 * 
	 */
	public static synchronized void closeAllIndexFiles() {
		// Close failures are logged and the loop goes on. The map is cleared in every mode, unlike
		// closeIndexFile.
		for (String index : indexFiles.keySet()) {
			try {
				if (indexFiles.get(index) != null) {
					indexFiles.get(index).writer.close();
					indexFiles.get(index).timer.cancel();
				}
			} catch (IOException e) {
				LOGGER.error("Failed to close the index file: " + index, e);
			}
		}
		indexFiles.clear();
	}

	public static synchronized void closeAndReopenIndexFile(String indexDirName)
			throws IOException {
		LuceneIndexer open = indexFiles.get(indexDirName);
		Analyzer analyzer = (open != null && open.analyzer != null) ? open.analyzer : createAnalyzer();
		closeIndexFile(indexDirName);
		// Reopens in append mode, so existing documents are kept.
		openIndexFile(indexDirName, false, analyzer);
	}

	public void addToIndex(Document document) throws IOException {
		writer.addDocument(document);
	}

	public void removeFromIndex(Term term) throws IOException {
		writer.deleteDocuments(term);
	}

	public Analyzer getAnalyzer() {
		return writer.getAnalyzer();
	}

	public void flush() throws IOException{
		// With Lucene 2.9 flush() no longer makes the documents visible to readers; commit() does.
		writer.commit();
	}
	
	/**
	 * Paths are <indexDirName>/<DateUtil dir name for 0><n>/. When the version file holds such a
	 * path the result uses n+1, e.g. "...3/" gives "...4/"; otherwise n is 1. A missing or
	 * unreadable file only logs a warning.
	 */
	private static String getNewIndexFolder() throws IOException{
		//get the index number
		String existing = null;
		try{
			existing = new String(FileUtil.readFromFile(new File(IndexerConstants.indexDirName + "/"
					+ IndexerConstants.indexVersionFileName)));
		}catch (Exception e){
			LOGGER.warn("Reading from index.version trhew an exception.",e);
		}
		
		int version = 1;

		String prePath = IndexerConstants.indexDirName + "/"
				+ DateUtil.getDirNameFromDate(0L);

		if (!StringUtil.isEmpty(existing)){
			if (existing.startsWith(prePath)){
				String tmp = existing.substring(prePath.length());
				if (tmp.endsWith("/")){
					tmp = tmp.substring(0, tmp.length() - 1);
				}
				try{
					version = Integer.parseInt(tmp);
					version++;
				}
				catch (NumberFormatException e){
					// When the suffix is not a number, the contents of folder version 1 are
					// deleted and that folder is reused.
					try{
						//delete contents from folder.
						FileUtil.deleteFile(prePath + version + "/");
					}catch (Exception ex){
						LOGGER.error("sitemap deletion failed: '"+existing + "'.", ex);
					}
					LOGGER.warn("not able to exctract the number from this string: '" + tmp + "'.");
				}
			}
		}
		String path = prePath + version + "/";
		LOGGER.info("Path generated : '"+path+"'.");
		return path;
	}

}

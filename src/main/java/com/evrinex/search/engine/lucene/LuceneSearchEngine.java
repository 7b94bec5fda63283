/*
 * Wraps a Lucene IndexSearcher as a process-wide singleton that finds the current index directory
 * through a version file and loads histogram and lexicon data beside it. getInstance builds the
 * engine lazily under the class lock. getInstance(true) and reloadIndex first refresh the taxonomy
 * cache, then drop and rebuild the singleton when the version file is newer than the loaded index.
 * Each search holds the index reader with incRef/decRef so a concurrent reload cannot close it
 * mid-search. When a property is on, the taxonomy trees are walked after loading, and only
 * categories with hits, or with descendants that have hits, are published to the pruned cache.
 */
package com.evrinex.search.engine.lucene;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.MemUsage;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.IndexStatistics;
import com.evrinex.search.engine.IQueryBuilder;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.SearchEngine;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.result.IResultCollector;
import com.evrinex.search.indexer.boost.PartAtomSimilarity;
import com.evrinex.search.lexicon.Lexicon;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.common.IndexerConstants;
import com.evrinex.seek.common.taxonomy.CanonicalCategory;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.PrunedCategory;
import com.evrinex.seek.common.taxonomy.PrunedTaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.seek.histogram.AttributeInfo;
import com.evrinex.seek.histogram.Histogram;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;

public class LuceneSearchEngine extends SearchEngine implements ISearchEngine {

	static Logger LOGGER = Logger.getLogger(LuceneSearchEngine.class);
	static LuceneQueryBuilder _builder = new LuceneQueryBuilder();
	/**
	 * Prefix of the per-root property that picks canonical counting; the full key is this prefix
	 * plus the root id made into a property key, defaulting to true.
	 */
	private static final String CANONICAL_PRUNING_PROPERTY_CST = "com.evrinex.engine.canonical.pruning.";
	/**
	 * Read once in the static block, defaulting to false; when true, every fresh engine with a
	 * loaded searcher rebuilds the pruned taxonomy cache.
	 */
	private static final boolean LOAD_PRUNED_TAXONOMY_CACHE;
	/**
	 * Volatile so the unlocked first read in getSearchEngineInstance sees an engine written under
	 * the class lock.
	 */
	private static volatile LuceneSearchEngine _gSearchEngine;

	/**
	 * Stays null when no index could be opened; the constructor sets it back to null on any load
	 * failure.
	 */
	IndexSearcher searcher = null;
	LuceneHistogramCache cache = null;

	/**
	 * Set from the version file contents, and read by getStatistics and by the spell checker to
	 * locate the lexicon.
	 */
	String currentDirName = null;
	/**
	 * Version file modification time at load; reloadIndex reloads only when the file's time is
	 * later than this.
	 */
	long indexLastUpdateTime = 0;
	
	/**
	 * Replaced by the parsed index.categories file when that file can be read.
	 */
	IndexStatistics indexStats = IndexStatistics.getInstance();

	static {
		// the framework must be initialized before properties are read
		Initializer.init();
		LOAD_PRUNED_TAXONOMY_CACHE = PropertiesManager
				.getProperties().getBooleanProperty(
						"com.evrinex.load.pruned.taxonomy.cache", false);
		_gSearchEngine = null;
	}

	/**
	 * Used when the version file or the directory it names is missing, so searcher and cache
	 * remain null.
	 */
	public LuceneSearchEngine() {
		LOGGER.warn("Search engine stating with no parameters !!!");
	}

	/**
	 * Opens the index, loads the histogram and loads the lexicon. A histogram IOException is only
	 * logged. Any other failure leaves searcher null, so the engine runs without an index until a
	 * newer one is loaded.
	 */
	public LuceneSearchEngine(String indexDirectory) {

		try {
			searcher = new IndexSearcher(indexDirectory);
			// Set before the searcher is published, so every query made through this engine scores
			// with it.
			searcher.setSimilarity(new PartAtomSimilarity());
			long b = System.currentTimeMillis();
			LOGGER.info("mem usage before loading histogram:"
					+ MemUsage.getMemUsage());
			try {
				Histogram.getInstance().load(indexDirectory);
			} catch (IOException e) {
				LOGGER.warn("Loading of histogram failed", e);
			}
			Lexicon.loadLexicon();
			LOGGER.info("mem usage after loading histogram:"
					+ MemUsage.getMemUsage());
			LOGGER.info("loading histogram for index: " + indexDirectory
					+ " took: '" + (System.currentTimeMillis() - b) + "' ms");
		} catch (Exception e) {
			LOGGER.error("Error loading index file from " + indexDirectory, e);
			if (searcher != null) {
				try {
					searcher.close();
				} catch (IOException ce) {
					LOGGER.warn("Error closing index from " + indexDirectory, ce);
				}
			}
			searcher = null;
			return;
		}
		// Only reached on success, because the catch block returns early; a failed load leaves
		// cache null as well.
		cache = new LuceneHistogramCache(searcher.getIndexReader());

		LOGGER.info("!!!Loaded index files from " + indexDirectory);
	}

	public static ISearchEngine getInstance() {
		return (ISearchEngine) getSearchEngineInstance();
	}

	/**
	 * A refresh is attempted only when an engine already exists; with none, this behaves like
	 * getInstance().
	 */
	public static ISearchEngine getInstance(boolean refresh) {

		if (refresh && _gSearchEngine != null) {
			synchronized (LuceneSearchEngine.class) {
				if (_gSearchEngine != null) {
					_gSearchEngine.reloadIndex();
				}
			}
		}
		return (ISearchEngine) getSearchEngineInstance();
	}

	private static SearchEngine getSearchEngineInstance() {

		// Read the volatile field once, so the fast path costs a single volatile read.
		LuceneSearchEngine engine = _gSearchEngine;
		if (engine == null) {
			synchronized (LuceneSearchEngine.class) {
				if (_gSearchEngine == null) {
					LuceneSearchEngine gSearchEngine = null;
					// the version file holds the directory of the current index
					File versionFile = new File(IndexerConstants.indexDirName
							+ "/" + IndexerConstants.indexVersionFileName);

					String indexDirPath = null;
					if (versionFile.exists()) {
						try {
							// The file's contents are taken verbatim as the index directory path.
							indexDirPath = new String(
									FileUtil.readFromFile(versionFile));
						} catch (Exception e) {
							// If the version file cannot be read, the base index directory itself
							// is tried as the index.
							indexDirPath = IndexerConstants.indexDirName;
						}

						File file = new File(indexDirPath);
						if (file.exists()) {
							gSearchEngine = new LuceneSearchEngine(
									indexDirPath);
							gSearchEngine.currentDirName = indexDirPath;

							// load file with stats
							try {
								// The directory string and file name are joined with no separator,
								// so the version file must hold a path ending in a separator; for
								// example "idx/v2/" gives "idx/v2/index.categories".
								String indexStatsXml = new String(
										FileUtil.readFromFile(new File(
												indexDirPath
														+ "index.categories")));
								gSearchEngine.indexStats = IndexStatistics
										.fromXML(indexStatsXml);
							} catch (Exception e) {
								LOGGER.warn("Unable to find IndexStatistics file");
							}

							if (versionFile.exists())
								gSearchEngine.indexLastUpdateTime = versionFile
										.lastModified();
							else
								gSearchEngine.indexLastUpdateTime = System
										.currentTimeMillis();
						} else {
							gSearchEngine = new LuceneSearchEngine();
						}
					} else {
						gSearchEngine = new LuceneSearchEngine();
					}

					// Published before the pruning below, because getCount searches through
					// _gSearchEngine and throws if it is still null.
					_gSearchEngine = gSearchEngine;
					// Init attribute cache.
					if (_gSearchEngine.searcher != null)
						LuceneAttributesInfoCache
								.initialize(_gSearchEngine.searcher.getIndexReader());
				}
				engine = _gSearchEngine;
			}

			// Runs outside the lock, in each caller that found no engine on entry.
			if (LOAD_PRUNED_TAXONOMY_CACHE && engine.searcher != null)
				engine.reloadPrunedCategories();
		}
		return engine;
	}

	public static void initPeriodicScheduler() {
		SearchEngine searchEngine = getSearchEngineInstance();
		if (searchEngine != null)
			searchEngine.startPeriodScheduler();
	}

	/**
	 * Writes the current directory, load time and, when a searcher exists, the live document count
	 * into the shared statistics object before returning it.
	 */
	public IndexStatistics getStatistics() {
		indexStats.currentDirName = currentDirName;
		indexStats.indexLastUpdateTime = indexLastUpdateTime;
		if (searcher != null)
			indexStats.documentCount = searcher.getIndexReader().numDocs();
		return indexStats;
	}

	@Override
	public boolean reloadIndex() {
		// Same lock as singleton creation, so no other thread can build an engine while the old
		// one is closed and replaced.
		synchronized (LuceneSearchEngine.class) {
			// first read the latest taxonomy version and load the taxonomy into
			// taxonomy cache
			try {

				String canonicalLatestVersion = TaxonomyUtil
						.getLatestTaxonomyVersionFromFile();
				// The taxonomy cache is reloaded only when the file names a non-empty version that
				// differs from the one already loaded.
				if (!StringUtil.isEmpty(canonicalLatestVersion)) {
					if (!canonicalLatestVersion.equals(TaxonomyUtil
							.getLatestTaxonomyVersion())) {

						TaxonomyCache
								.getInstance()
								.updateCache(
										TaxonomyUtil
												.getCanonicalTaxonomyFilePath(false,
														canonicalLatestVersion),
										TaxonomyUtil
												.getMappedTaxonomyDirectoryPath(false,
														canonicalLatestVersion),
										canonicalLatestVersion);
					}
				}
			} catch (Exception e) {
				// A taxonomy failure is only logged; the index check below still runs.
				LOGGER.error(
						"Taxonomy could not be loaded with index!!!!", e);
			}

			File versionFile = new File(IndexerConstants.indexDirName + "/"
					+ IndexerConstants.indexVersionFileName);
			// _gSearchEngine must be set here; getInstance(true) checks this before calling.
			if (versionFile.exists()
					&& versionFile.lastModified() > _gSearchEngine.indexLastUpdateTime) {
				try {
					LOGGER.info("New index found..loading it");
					if (_gSearchEngine.searcher != null) {
						// Searches that already hold the reader through incRef keep it open until
						// they release it.
						_gSearchEngine.searcher.close();
					}
					// Clearing the singleton makes getInstance build a new engine; the lock is
					// reentrant, so the nested synchronized block does not deadlock.
					_gSearchEngine = null;
					getInstance();
					// Returns true once the rebuild has run, even if the new engine has no
					// searcher, because the constructor logs load failures instead of throwing.
					return true;
				} catch (Exception e) {
					LOGGER.error("Failed to reload the new index..", e);
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * This method will manage the pruned taxonomy information.
	 */
	private void reloadPrunedCategories() {

		final long currentTime = System.currentTimeMillis();
		// Each mapped taxonomy root is walked on its own; the property for that root chooses
		// canonical-term counts or counts by the category's own id.
		final Map<String, MappedTaxonomy> mappedTaxonomies = TaxonomyCache
				.getInstance().getTaxonomies();
		if (mappedTaxonomies != null && mappedTaxonomies.values() != null
				&& !mappedTaxonomies.values().isEmpty()) {
			final Map<String, PrunedCategory> prunedTaxonomyMap = new HashMap<String, PrunedCategory>();
			for (final MappedTaxonomy mappedTaxonomy : mappedTaxonomies
					.values()) {
				final TaxonomyCategory rootTaxonomyCategory = mappedTaxonomy
						.getRootCategory();
				if (rootTaxonomyCategory != null)
					fillPrunedTaxonomyMap(
							PropertiesManager
									.getProperties()
									.getBooleanProperty(
											CANONICAL_PRUNING_PROPERTY_CST
													+ StringUtil
															.prepareAsPropertyKey(rootTaxonomyCategory
																	.getId()),
											true), prunedTaxonomyMap,
							rootTaxonomyCategory);
			}
			// The whole map is swapped in at once; when there are no taxonomies, the cache is left
			// unchanged.
			PrunedTaxonomyCache.getInstance().setPrunedTaxonomyMap(
					prunedTaxonomyMap);

			LOGGER.info("Total time for loading the pruned taxonomy: '"
					+ (System.currentTimeMillis() - currentTime) + "' ms");
		}
	}

	/**
	 * Fill the pruned category.
	 * 
	 * @param useCanonical
	 * @param prunedTaxonomyMap
	 * @param taxonomyCategory
	 * @return The PrunedCategory corresponding the taxonomy category.
	 */
	private PrunedCategory fillPrunedTaxonomyMap(
			final boolean useCanonical,
			final Map<String, PrunedCategory> prunedTaxonomyMap,
			final TaxonomyCategory taxonomyCategory) {
		// Children are visited depth-first before the parent is decided, and a category is kept
		// when its own count is positive or any child was kept.
		if (taxonomyCategory != null) {
			int count = 0;
			List<String> canonicalCategoryTerms = null;
			// In canonical mode, only a MappedCategory with a canonical category gets a count,
			// taken over every term in that canonical subtree; any other category counts 0.
			if (useCanonical) {
				if (taxonomyCategory instanceof MappedCategory
						&& (((MappedCategory) taxonomyCategory)
								.getCanonicalCategory() != null)) {
					final CanonicalCategory canonicalCategory = ((MappedCategory) taxonomyCategory)
							.getCanonicalCategory();
					canonicalCategoryTerms = new ArrayList<String>();
					flattenCategoryIdsHierarchy(canonicalCategory,
							canonicalCategoryTerms);
					count = getCount(null, canonicalCategoryTerms);
				}
			} else
				count = getCount(taxonomyCategory.getId(), null);
			PrunedCategory prunedCategory = null;
			if (taxonomyCategory.getChildren() != null
					&& !taxonomyCategory.getChildren().isEmpty()) {
				for (final TaxonomyCategory childTaxonomyCategory : taxonomyCategory
						.getChildren()) {
					final PrunedCategory childPrunedCategory = fillPrunedTaxonomyMap(
							useCanonical, prunedTaxonomyMap,
							childTaxonomyCategory);
					if (childPrunedCategory != null) {
						// The parent is built lazily on its first kept child. For example, a
						// parent with count 0 whose children have counts 3 and 0 is kept with
						// count 0 and one child.
						if (prunedCategory == null) {
							prunedCategory = buildPrunedCategory(
									taxonomyCategory, count,
									canonicalCategoryTerms);
							prunedTaxonomyMap.put(prunedCategory.getId(),
									prunedCategory);
						}
						childPrunedCategory
								.setParentCategory(prunedCategory);
						prunedCategory.addChild(childPrunedCategory);
					}
				}
			}
			// A leaf, or a parent with no kept children, survives only when it has hits; otherwise
			// null is returned and nothing is added to the map.
			if (prunedCategory == null && count > 0) {
				prunedCategory = buildPrunedCategory(taxonomyCategory, count,
						canonicalCategoryTerms);
				// The map is keyed by category id, so a repeated id overwrites the earlier entry.
				prunedTaxonomyMap.put(prunedCategory.getId(), prunedCategory);
			}
			return prunedCategory;
		}
		return null;
	}

	/**
	 * Add all the terms corresponding to the canonical taxonomy category.
	 * 
	 * @param taxonomyCategory
	 * @param canonicalCategoryTerms
	 */
	private void flattenCategoryIdsHierarchy(
			final TaxonomyCategory taxonomyCategory,
			final List<String> canonicalCategoryTerms) {
		// Collects terms in pre-order: the node's own term, then every descendant's.
		if (taxonomyCategory != null) {
			canonicalCategoryTerms.add(taxonomyCategory.getTerm());
			if (taxonomyCategory.getChildren() != null
					&& !taxonomyCategory.getChildren().isEmpty()) {
				for (final TaxonomyCategory category : taxonomyCategory
						.getChildren())
					flattenCategoryIdsHierarchy(category, canonicalCategoryTerms);
			}
		}
	}

	/**
	 * Build the pruned category.
	 * 
	 * @param taxonomyCategory
	 * @param count
	 * @param canonicalCategoryTerms
	 * @return
	 */
	private PrunedCategory buildPrunedCategory(
			final TaxonomyCategory taxonomyCategory, final int count,
			final List<String> canonicalCategoryTerms) {
		final PrunedCategory prunedCategory = new PrunedCategory();
		prunedCategory.setCount(count);
		prunedCategory.setId(taxonomyCategory.getId());
		prunedCategory.setLabel(taxonomyCategory.getLabel());
		prunedCategory.setTerm(taxonomyCategory.getTerm());
		prunedCategory.setScheme(taxonomyCategory.getScheme());
		prunedCategory.setVersion(taxonomyCategory.getVersion());
		prunedCategory.setCanonicalCategoryTerms(canonicalCategoryTerms);
		return prunedCategory;
	}

	/**
	 * Use the search engine to get the number of the result for the taxonomy
	 * category.
	 * 
	 * @param categoryId
	 * @param canonicalCategoryTerms
	 * @return
	 */
	private int getCount(final String categoryId,
			final List<String> canonicalCategoryTerms) {
		// Builds the query text, pre-parses and parses it, then runs it through the singleton
		// rather than this instance; an empty query, a null hit list or a parse error all give 0.
		final String query = listToString(categoryId, canonicalCategoryTerms);
		if (query != null && !StringUtil.isEmpty(query)) {
			final QueryParser parser = SearchUtil.getQueryParser(query);

			try {
				final String preParsedQuery = Query.preParse(query);
				final org.apache.lucene.search.Query searchQuery = parser
						.parse(preParsedQuery);
				// Any other exception, including this RuntimeException, is not caught here and
				// propagates up through the pruning walk.
				if (_gSearchEngine != null) {
					final Hits hits = _gSearchEngine.searchNew(searchQuery);
					if (hits != null)
						return hits.length();
				} else
					throw new RuntimeException("The search engine "
							+ "should have been initialized before the "
							+ "category pruning is called!");
			} catch (final ParseException e) {
				LOGGER.warn("Search Query generated an ParseException: '"
						+ query + "'.");
			} catch (InvalidQueryException e) {
				LOGGER.warn("Search Query generated an InvalidQueryException: '"
						+ query + "'.");
			}
		}
		return 0;
	}

	/**
	 * put together category ids as a query search string.
	 * 
	 * @param categoryId
	 * @param canonicalCategoryTerms
	 * @return
	 */
	private String listToString(final String categoryId,
			final List<String> canonicalCategoryTerms) {
		// A non-empty category id takes precedence over the terms list.
		if (!StringUtil.isEmpty(categoryId))
			return "categoryid:" + categoryId;
		else if (canonicalCategoryTerms != null
				&& !canonicalCategoryTerms.isEmpty()) {
			// Terms are joined as an OR of field clauses; for example ["a","b"] gives
			// "canonicalcategory:a OR canonicalcategory:b". Terms are appended without escaping.
			final StringBuffer stringBuffer = new StringBuffer();
			boolean first = true;
			for (final String term : canonicalCategoryTerms) {
				if (!first)
					stringBuffer.append(" OR ");
				stringBuffer.append("canonicalcategory").append(":")
						.append(term);
				first = false;
			}
			return stringBuffer.toString();
		}
		return null;
	}

	public IQueryBuilder getQueryBuilder() {
		return _builder;
	}

	public Hits searchNew(org.apache.lucene.search.Query q) {

		try {
			// The reader is held while the search runs, so a reload that closes this searcher
			// closes the index only after the search ends.
			searcher.getIndexReader().incRef();
			try {
				return searcher.search(q);
			} finally {
				searcher.getIndexReader().decRef();
			}
		} catch (IOException e) {
			// A null return on IOException is read as zero hits by getCount.
			LOGGER.error("Error while searching - " + q.toString(), e);
		}
		return null;
	}

	/**
	 * Streams every hit into the caller's collector instead of returning Hits, under the same
	 * reader hold.
	 */
	public void searchNew(HitCollector c, org.apache.lucene.search.Query q) {

		try {
			searcher.getIndexReader().incRef();
			try {
				searcher.search(q, c);
			} finally {
				searcher.getIndexReader().decRef();
			}
		} catch (IOException e) {
			LOGGER.error("Error while searching - " + q.toString(), e);
		}
	}

	/**
	 * Counts, per attribute name, the searched documents that the term's document-to-attribute map
	 * covers; scores are ignored. For example, docs mapped to "color", "size" and "color" give
	 * color=2 and size=1, listed in first-seen order.
	 */
	public Collection<AttributeInfo> getAttributeInfoSet(String term, List<Pair<Integer, Float>> searchedDocs) {
		List<AttributeInfo> results = new ArrayList<AttributeInfo>();
		Map<String, AttributeInfo> resultsTmp = new HashMap<String, AttributeInfo>();
		Map<Integer, String> docsToAttributes = LuceneAttributesInfoCache.getAttributesMap(term);
		for(Pair<Integer, Float> doc: searchedDocs) {
			String attrName = docsToAttributes.get(doc.getKey());
			// Documents with no mapping or an empty attribute name are skipped.
			if(!StringUtil.isEmpty(attrName)) {
				AttributeInfo attrInfo = resultsTmp.get(attrName);
				if(attrInfo == null) {
					attrInfo = new AttributeInfo(attrName, 0);
					resultsTmp.put(attrName, attrInfo);
					results.add(attrInfo);
				}
				attrInfo.setCount(attrInfo.getCount() + 1);
			}
		}
		return results;
	}

	public IResultCollector search(SearchQuery query) {

		LuceneHistogramCollector collector = null;
		Document[] documents = null;
		try {
			searcher.getIndexReader().incRef();
			try {
				org.apache.lucene.search.Query luceneQuery = (org.apache.lucene.search.Query) getQueryBuilder()
						.createQuery(
								query.getDisjunctionTerms(),
								query.getCanonicalTaxonomyCategory(),
								query.getFilters());
				if (luceneQuery == null)
				{
					// With no query to run, an empty collector over the searcher and cache is
					// returned; the finally block still releases the reader.
					return collector = new LuceneHistogramCollector(
							searcher,
							cache);
				} else {
					collector = new LuceneHistogramCollector(
							searcher,
							cache,
							query,
							10000,
							0.0F);
					searcher.search(luceneQuery, collector);
				}

				// Retry with spell-checked keywords when nothing was found
				if (collector.getDocCount() == 0
						&& query.getEnableSpellCheck()
						&& query.getKeywordQuery().indexOf(":") == -1) {
					final String checkedWords = getCheckedKeywords(query);
					if (!StringUtil.isEmpty(checkedWords)) {
						// The caller's SearchQuery is modified in place, so the caller sees the
						// corrected keywords afterwards.
						query.setKeywordQuery(checkedWords);
						luceneQuery = (org.apache.lucene.search.Query) getQueryBuilder()
								.createQuery(
										query.getDisjunctionTerms(),
										query.getCanonicalTaxonomyCategory(),
										query.getFilters());
						// The same collector receives the second search's hits.
						searcher.search(luceneQuery, collector);
					}
				}

			} finally {
				searcher.getIndexReader().decRef();
			}
		} catch (Exception e) {
			// Errors are only logged; if query building fails before the collector exists, null is
			// returned.
			LOGGER.error("Error while searching - " + query.toString(), e);
		}

		return collector;
	}

	private String getCheckedKeywords(SearchQuery query) {

		String checkedWords = "";
		// Words are split on single spaces; each is replaced by its first suggestion or kept as
		// is, followed by a space. For example, "a b" gives "x b " when only "a" has the
		// suggestion "x".
		String keywords[] = query.getKeywordQuery().split(" ");

		for (String keyword : keywords) {

			String[] suggestions = LuceneSpellChecker.getInstance().suggest(
					keyword);

			if (suggestions != null && suggestions.length > 0) {
				checkedWords += suggestions[0] + " ";
			} else {
				checkedWords += keyword + " ";
			}
		}

		return checkedWords;
	}

	private String getEmptyStringIfNull(String string) {

		if (StringUtil.isEmpty(string)) {
			return "";
		} else
			return string;
	}
}

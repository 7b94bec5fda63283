/*
 * Turns a catalog Entry into a Lucene Document for the search index, or rejects it.
 * extractDocument is the entry point. It first applies the design-file exclusion rule, then calls
 * the index helpers in a fixed order. Each helper adds fields through addDocument and may register
 * per-field analyzers on the caller's PerFieldAnalyzerWrapper. Later steps read fields that
 * earlier ones wrote, so the keyword text depends on the link fields. A failure in the ID, feed or
 * base-field step aborts the document, while a failure in a later step only logs a warning. A
 * static booster and a static exclusion counter are shared by every call.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.util.Base64;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.Attribute;
import com.evrinex.search.common.index.IndexStatistics;
import com.evrinex.search.common.index.Part;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.indexer.analyzer.AttributeAnalyzer;
import com.evrinex.search.indexer.boost.PartAtomBooster;
import com.evrinex.search.metrics.Metric;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexEntryExtractor {
	private static final Logger LOGGER = Logger.getLogger(IndexEntryExtractor.class);
	private static final String REGEX_EMBEDDED_FORMAT = "\\(\\s*(\\w+\\.\\w+)\\s*\\)";
	/**
	 * Running total of excluded entries across every extractDocument call, reported in each
	 * exclusion message.
	 */
	private static int excludedCount = 0;
	/**
	 * One booster shared by every document; extractDocument multiplies its per-entry boost by
	 * PartAtomBooster.getBoostThreshold().
	 */
	private static final PartAtomBooster booster = new PartAtomBooster();

	/**
	 * Retrieve the current booster strategy for the entry.
	 * 
	 * @return the booster strategy.
	 */
	public static PartAtomBooster getBooster() {
		return booster;
	}

	/**
	 * Picks the first category, in the map's iteration order, that has both an id and a label, and
	 * resolves that id in the canonical taxonomy. If none qualifies, the lookup still runs with
	 * the initial canonicalId, so callers must cope with a null category: indexEntryCategory and
	 * the statistics step test for null, and getDocumentKeywords catches the failure.
	 */
	private static TaxonomyCategory _getTaxonomyCategory(Entry entry) {
		Map<String, Category> cats = entry.getCategories();
		String canonicalId = "";
		if (cats != null && cats.values() != null) {
			for (Category cat: cats.values()) {
				if (cat.getId() != null && cat.getLabel() != null) {
					canonicalId = cat.getId();
					break;
				}
			}
		}
		
		return TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(canonicalId);
	}

	/**
	 * Joins the text of every non-null content with no separator and adds it as an indexed,
	 * unstored 'content' field; a null collection gives an empty field.
	 */
	private static void indexEntryContent(Document document, PerFieldAnalyzerWrapper analyzer, Collection<Content> contents) {
		StringBuilder contentTxt = new StringBuilder();
		if (contents != null) {
			for (Iterator<Content> it = contents.iterator() ; it.hasNext(); ) {
				Content content = it.next();
				if (content != null) {
					contentTxt.append(content.getContent());
				}
			}
		}

		addDocument(document, new Field("content", contentTxt.toString(), Field.Store.NO, Field.Index.TOKENIZED), true);
	}

	private static void indexEntryId(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry) {
		// The stored ID is the Base64 form of the entry id's bytes in the platform default
		// charset, kept untokenized so it is matched as one exact term.
		String id = Base64.encodeBytes(entry.getId().getBytes(), 26);
		addDocument(document, new Field("ID", id, Field.Store.YES, Field.Index.UN_TOKENIZED), true);
		addDocument(document, new Field("URL", ProductUtils.getDisplayURLFromEntry(entry), Field.Store.YES, Field.Index.UN_TOKENIZED), true);

		String thumbFileName = EntryUtil.getThumbnailURL(entry, Link.ThumbSize.Size_64_64);
		// THUMB is added only when a 64x64 thumbnail URL exists, so some documents lack this
		// field.
		if (!StringUtil.isEmpty(thumbFileName)) {
			addDocument(document, new Field("THUMB", thumbFileName , Field.Store.YES, Field.Index.UN_TOKENIZED), true);
		}
	}

	/**
	 * Stores the feed id and a feed_tuple whose JSON object maps "t" to an array of feed id, title
	 * and catalog value in that order, e.g. {"t":["f1","Title","cat"]}.
	 */
	private static void indexEntryDataFeed(Document document, PerFieldAnalyzerWrapper analyzer, Feed feed) throws JSONException {
		addDocument(document, new Field("feed_id", feed.getId(), Field.Store.YES, Field.Index.TOKENIZED), true);
		JSONObject jsonFeed = new JSONObject();
		jsonFeed.append("t", feed.getId());
		jsonFeed.append("t", feed.getTitle());
		jsonFeed.append("t", feed.getCatalog().getValue());
		// Registers a KeywordAnalyzer for feed_tuple so that, when this wrapper analyzes the
		// document, the whole JSON text becomes one term instead of being split into words.
		analyzer.addAnalyzer("feed_tuple", new KeywordAnalyzer());
		addDocument(document, new Field("feed_tuple",  jsonFeed.toString(), Field.Store.YES, Field.Index.TOKENIZED), true);
	}

	/**
	 * Writes three link fields: the compressed XML of all links, the renderable design file
	 * extensions, and the link relationships. getDocumentKeywords reads the last two back from the
	 * document, which is why this step must run before the attribute and keyword steps.
	 */
	private static void indexEntryLinks(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry, String feedId) throws UnsupportedEncodingException {
		Collection<Link> links = entry.getLinks();
		String contentType = LinkFormatter.extractLinkRelationships(links);
		String xmlLinks = LinkFormatter.format(entry);
		String extensionList = "";
		List<String> extensions = LinkFormatter.extractDesignFileExtensions(links);
		if(!extensions.isEmpty()) {
			// Sorting makes the list order fixed: extensions rfa, dwg and pdf, with only dwg and
			// rfa renderable for the feed, give "dwg rfa".
			Collections.sort(extensions);
			StringBuilder extList = new StringBuilder();
			for(String ext : extensions) {
				// The renderability check uses the lowercased extension, but the extension is
				// appended in its original case.
				if( LinkFormatter.isRenderable(ext.toLowerCase(), feedId) ) {
					extList.append(ext);
					extList.append(" ");
				}
			}
			extensionList = extList.toString().trim(); // removing trailing & leading space
		}

		LOGGER.debug("The links are: '" + links + "'.");
		addDocument(document, new Field("links", xmlLinks, Field.Store.COMPRESS, Field.Index.UN_TOKENIZED), true);
		addDocument(document, new Field("linkfiletype", extensionList, Field.Store.YES, Field.Index.TOKENIZED, Field.TermVector.YES), true);
		addDocument(document, new Field("linkrelationship", contentType, Field.Store.YES, Field.Index.TOKENIZED, Field.TermVector.YES), true);
	}

	/**
	 * Builds per-attribute fields from the formatted parts. Numeric attributes give
	 * '<name>_range_bin' fields of distinct bins, and other attributes give '<name>_attrib_val'
	 * fields of distinct values. Those values, together with their taxonomy relatives, also feed
	 * the summarykeywords field.
	 */
	static void indexPartAttributes(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry) {
		// make the attributes XML
		Collection<Part> xmlParts = AttributeFormatter.format(entry);
		if (xmlParts == null) {
			xmlParts = new ArrayList<Part>();
		}

		// index the attributes
		boolean indexBakedAttribs = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.search.indexer.IndexEntryExtractor.indexBakedAttribute", false);
		if (indexBakedAttribs) {
			addDocument(document, new Field("baked_attribute_xml", XMLIndexMarshaller.getInstance().toXML(xmlParts), Field.Store.YES, Field.Index.UN_TOKENIZED), true);
		}

		// Each map goes from attribute name to a list of distinct strings in first-seen order;
		// contains checks drop duplicates while keeping that order.
		HashMap<String, ArrayList<String>> range_bin_compactor = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList <String>>attrb_val_compactor = new HashMap<String, ArrayList <String>>();
		HashMap<String, ArrayList <String>>attrb_val_hyper_compactor = new HashMap<String, ArrayList <String>>();
		for (Part p : xmlParts) {
			for (Attribute a : p.attributes) {
				// An attribute feeds only one branch: its bin is collected only when it is
				// numeric, and its value only when it is not.
				if (a.bin != null && a.bin.length() > 0 && a.isNumeric) {
					if (range_bin_compactor.containsKey(a.name)) {
						ArrayList<String> binList = range_bin_compactor.get(a.name);
						if (!binList.contains(a.bin)) {
							binList.add(a.bin);
						}
					}
					else {
						ArrayList<String> binList = new ArrayList<String> ();
						range_bin_compactor.put(a.name, binList);
						binList.add(a.bin);
					}
				}
				if (a.value != null && a.value.length() > 0 && !a.isNumeric) {
					if (attrb_val_compactor.containsKey(a.name)) {
						ArrayList<String> valList = attrb_val_compactor.get(a.name);
						if (!valList.contains(a.value)) {
							valList.add(a.value);
						}
					} else {
						ArrayList<String> valList = new ArrayList<String> ();
						valList.add(a.value);
						attrb_val_compactor.put(a.name, valList);
					}

					// Unlike attrb_val_compactor, this list also gains the hypernyms and hyponyms
					// of each value through addRelevantTerms.
					if (attrb_val_hyper_compactor.containsKey(a.name)) {
						ArrayList<String> valList = attrb_val_hyper_compactor.get(a.name);
						addRelevantTerms(valList, a);
					} else {
						ArrayList<String> valList = new ArrayList<String> ();
						attrb_val_hyper_compactor.put(a.name, valList);
						addRelevantTerms(valList, a);
					}
				}
			}
		}

		// HashMap key order is unspecified, so the order in which these fields are added is not
		// fixed. Example: attribute 'width' with bins b1, b1 and b2 across parts gives
		// width_range_bin = "b1 b2 ".
		for (String s : range_bin_compactor.keySet()) {
			String fieldName = s + "_range_bin";
			analyzer.addAnalyzer(fieldName, new StandardAnalyzer());
			ArrayList<String> binList = range_bin_compactor.get(s);
			StringBuilder builder = new StringBuilder();
			for (String b : binList) {
				builder.append(b).append(" ");
			}
			addDocument(document, new Field(fieldName, builder.toString(), Field.Store.YES, Field.Index.TOKENIZED), true);
		}

		for (String s : attrb_val_compactor.keySet()) {
			String fieldName = s + "_attrib_val";
			analyzer.addAnalyzer(fieldName, new AttributeAnalyzer());

			ArrayList<String> valList = attrb_val_compactor.get(s);
			StringBuilder builder = new StringBuilder();
			for (String b : valList) {
				// Inner spaces become underscores, so a multi-word value such as "stainless steel"
				// is written as the single space-free word "stainless_steel".
				builder.append(b.trim().replace(' ', '_')).append(" ");
			}
			addDocument(document, new Field(fieldName, builder.toString(), Field.Store.YES, Field.Index.TOKENIZED), true);
		}


		StringBuilder attributeKeywordsBuilder = new StringBuilder();
		for (String s : attrb_val_hyper_compactor.keySet()) {
			ArrayList<String> valList = attrb_val_hyper_compactor.get(s);
			for (String b : valList) {
				attributeKeywordsBuilder.append(b).append(" ");
			}
		}

		// Adding Summary Keywords
		StringBuffer sb = new StringBuffer();
		// summarykeywords is the summary, then the attribute values with their taxonomy terms,
		// then the same keyword string that indexDocumentKeywords stores.
		String summary = entry.getSummary() == null ? "" : entry.getSummary();
		sb.append(summary).append(" ");
		sb.append(attributeKeywordsBuilder.toString());

		// Reads linkfiletype and linkrelationship from the document, so its output depends on
		// indexEntryLinks having already run.
		String keywords = getDocumentKeywords(document, analyzer, entry);
		sb.append(" ").append(keywords);

		addDocument(document, new Field("summarykeywords", sb.toString(), Field.Store.YES, Field.Index.TOKENIZED), true);
	}

	/**
	 * Appends the attribute value, then every hypernym or hyponym the taxonomy cache returns for
	 * it, skipping any already in the list; a null term collection adds only the value.
	 */
	static void addRelevantTerms(ArrayList<String> valList, Attribute a) {
		if (!valList.contains(a.value)) {
			valList.add(a.value);
		}

		Collection<String> terms = TaxonomyCache.getInstance().getHyperAndHyponyms(a.value);
		if (terms != null) {
			for (String term: terms) {
				if (!valList.contains(term)) {
					valList.add(term);
				}
			}
		}
	}

	/**
	 * Returns the booster's per-entry boost, or 0 for a null document.
	 */
	private static float computeBaseDocumentBoost(Document document, Entry entry) {
		if (null == document) {
			return 0.f;
		}
		return getBooster().getBoostDebug(entry);
	}

	/**
	 * Adds the fixed descriptive fields, using empty strings for a missing title, provider or
	 * summary. Title and summary are untokenized so they match only as whole strings, and the rest
	 * are tokenized. The entry's feed must be non-null, because getProvidedBy is called on it
	 * directly.
	 */
	static void indexBaseFields(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry) {
		addDocument(document, new Field("title", entry.getTitle() == null ? "" : entry.getTitle(), Field.Store.YES, Field.Index.UN_TOKENIZED), true);
		addDocument(document, new Field("providedby", entry.getFeed().getProvidedBy() == null ? "" : entry.getFeed().getProvidedBy(), Field.Store.YES, Field.Index.TOKENIZED), true);
		addDocument(document, new Field("manufacturer", EntryUtil.getManufacturer(entry.getItem(), ""), Field.Store.YES, Field.Index.TOKENIZED), true);
		addDocument(document, new Field("manufacturerpartno", EntryUtil.getManufPartNo(entry.getItem(), ""), Field.Store.YES, Field.Index.TOKENIZED), true);
		addDocument(document, new Field("summary", entry.getSummary() == null ? "" : entry.getSummary(), Field.Store.YES, Field.Index.UN_TOKENIZED), true);
		addDocument(document, new Field("type", EntryUtil.getType(entry.getItem(), ""), Field.Store.YES, Field.Index.TOKENIZED), true);
		addDocument(document, new Field("featuredcontent", entry.isLighthouse() ? "lighthouse" : "nolighthouse", Field.Store.YES, Field.Index.TOKENIZED), true);
		addDocument(document, new Field("properties", (entry.getEntryProperties() == null) ? "" : XMLIndexMarshaller.getInstance().toXML(entry.getEntryProperties().getProperties()), Field.Store.YES, Field.Index.TOKENIZED), true);
		// configurators holds the count of CONFIGURATOR links as decimal text, e.g. two such links
		// give "2".
		addDocument(document, new Field("configurators", Integer.toString(countCongiruators(entry)),Field.Store.YES, Field.Index.TOKENIZED), true);
        String typeOfContent = "unknown";
        String feedID = entry.getFeedId();
        if( !StringUtil.isEmpty(feedID )) {
        	// Prefixes are tested in the order ugc, manuf, agg: a feed id 'manuf-12' gives
        	// "manuf", and 'xyz' or an empty id gives "unknown".
        	typeOfContent = feedID.startsWith("ugc") ? "ugc" : (feedID.startsWith("manuf") ? "manuf" : (feedID.startsWith("agg") ? "agg" : "unknown"));
        }
		addDocument(document, new Field("typeofcontent", typeOfContent, Field.Store.YES, Field.Index.TOKENIZED), true);
	}

	/**
	 * Counts the links whose relationship is CONFIGURATOR; a null entry or a null link collection
	 * gives 0.
	 */
	private static int countCongiruators(Entry entry) {
		int count = 0;
		if( entry != null ) {
			if( entry.getLinks() != null ) {
				for( Link link : entry.getLinks() ) {
					if( link.getRelationship() == Link.Relationship.CONFIGURATOR ) {
						count++;
					}
				} // for links
			} // if( entry.getLinks() != null )
		} // if( entry != null )
		return count;
	}

	/**
	 * Adds 'category' with the resolved category id, and 'parent_category' when the category has a
	 * parent; nothing is added when no category resolves.
	 */
	static void indexEntryCategory(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry) {
		TaxonomyCategory category = _getTaxonomyCategory(entry);
		if(category != null) {
			if ((category.getParent() != null)) {
				/**
				 * When the parent is the top/canonical taxonomy category, the category itself is used instead.
				 */
				String parentCategory = category.getParent().getId().equals(TaxonomyUtil.CANONICAL_TAXONOMY_NAME) ?
						category.getId() :
							category.getParent().getId();
				Field field = new Field("parent_category",
						parentCategory,
						Field.Store.YES,
						Field.Index.TOKENIZED);
				addDocument(document, field, true);
			}
			Field categoryField = new Field("category",
					category.getId(),
					Field.Store.YES,
					Field.Index.TOKENIZED);
			addDocument(document, categoryField, true);
		}


	}

	/**
	 * See definition for getDocumentKeywords
	 */
	static void indexDocumentKeywords(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry) {

		// Computes the same keyword string that indexPartAttributes already built into
		// summarykeywords; it is recomputed here, not cached.
		String keywords = getDocumentKeywords(document, analyzer, entry);
		addDocument(document, new Field("documentkeywords", keywords, Field.Store.YES, Field.Index.TOKENIZED), true);
	}
	/**
	 *
	 * Creates keywords used in the search. The fields used are title, manufacturer, category label, provider,
	 * the design file extensions and link relationships, tags, and the link products and product versions.
	 */
	private static String getDocumentKeywords(Document document, PerFieldAnalyzerWrapper analyzer, Entry entry) {
		String title = entry.getTitle() == null ? "" : entry.getTitle();
		String manufacturer = EntryUtil.getManufacturer(entry.getItem(), "");
		// The entry's feed must be non-null here too, since getTitle is called on it directly.
		String provider = entry.getFeed().getTitle() == null ? "" : entry.getFeed().getTitle();
		String categoryLabel = "";

		// A missing category throws inside this block and leaves the label empty, so the keyword
		// build does not fail.
		try {
			TaxonomyCategory category = _getTaxonomyCategory(entry);
			categoryLabel = category.getLabel();
		} catch (Exception e) {
		}

		StringBuffer sb = new StringBuffer();
		sb.append(title).append(" ").append(manufacturer).append(" ").append(categoryLabel).append(" ");

		// Avoid adding provider if it is the same as
		// manufacturer
		if (!manufacturer.equals(provider))
			sb.append(provider).append(" ");
		// The design-file synonyms come from fields already on the document; if the link step
		// failed, those fields are absent and nothing is added.
		if (document != null) {
			sb.append(expandDesignFileSynonyms(document.getField("linkfiletype"), document.getField("linkrelationship")));
		}
		if (!StringUtil.isEmpty(entry.getTags()))
			sb.append(" ").append(entry.getTags().trim());

		// Build the product and product version metadata
		if (entry != null && entry.getLinks() != null) {
			StringBuilder sbTitles = new StringBuilder();
			StringBuilder sbProducts = new StringBuilder();
			StringBuilder sbProductVersions = new StringBuilder();
			// Products and versions are collected separately. Each is skipped when its text is
			// already contained in what has been collected so far, then products are appended
			// before versions.
			for (Link l : entry.getLinks()) {
				String lnkProduct = l.getProduct();
				if (!StringUtil.isEmpty(lnkProduct)) {
					if (!sbProducts.toString().contains(lnkProduct)) {
						sbProducts.append(lnkProduct);
						sbProducts.append(" ");
					}
				}

				String lnkProductVer = l.getProductVersion();
				if (!StringUtil.isEmpty(lnkProductVer)) {
					if (!sbProductVersions.toString().contains(lnkProductVer)) {
						sbProductVersions.append(lnkProductVer);
						sbProductVersions.append(" ");
					}
				}

			}
			sb.append(" ");
			sb.append(sbTitles.toString());
			sb.append(sbProducts.toString());
			sb.append(sbProductVersions.toString());
		}
		return sb.toString();
	}

	/**
	 * Expands the stored extension and relationship fields into search words. Each distinct
	 * extension is written, followed by 'autocad' after dwg and 'revit' after rfa. SPEC, DESIGN2D
	 * and DESIGN3D relationships add 'spec specification', '2d' and '3d', and other relationships
	 * add nothing. Example: "dwg" with SPEC gives "dwg  autocad  spec specification "; HashSet
	 * order means the word order is not fixed.
	 */
	private static String expandDesignFileSynonyms(Field designExts, Field designRelationship) {
		StringBuffer sb = new StringBuffer();
		if( designExts != null ) {
			String exts = designExts.stringValue();
			if( exts != null && exts.length() > 0 ) {
				String[] allExt = exts.split(" ");
				HashSet<String> extList = new HashSet<String> ();
				for (String ext : allExt) {
						if (!extList.contains(ext)) {
							extList.add(ext);
						}
				}
				for(String ext : extList ) {
					sb.append(ext).append(" ");
					if( ext.equalsIgnoreCase("dwg")) {
						sb.append(" autocad ");
					} else if( ext.equalsIgnoreCase("rfa")) {
						sb.append(" revit ");
					}
				}
			}
		}
		if( designRelationship != null ) {
			String rels = designRelationship.stringValue();
			if( rels != null && rels.length() > 0 ) {
				String[] allRels = rels.split(" ");
				HashSet<String> relList = new HashSet<String> ();
				for (String rel : allRels) {
						if (!relList.contains(rel)) {
							relList.add(rel);
						}
				}
				for(String rel : relList) {
					if( rel.equalsIgnoreCase(Link.Relationship.SPEC.toString())) {
						sb.append(" spec specification ");
					} else if( rel.equalsIgnoreCase(Link.Relationship.DESIGN2D.toString()))	{
						sb.append(" 2d ");
					} else if( rel.equalsIgnoreCase(Link.Relationship.DESIGN3D.toString())){
						sb.append(" 3d ");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Every field goes through here, so a null document turns adding fields into a no-op, while
	 * analyzer registrations still take effect on the wrapper.
	 */
	static void addDocument(Document document, Field field, boolean tokenize) {
		if (document == null)
			return;
		document.add(field);
	}

	/**
	 * Runs the full extraction with a fresh wrapper and drops the returned document, so only side
	 * effects such as the category statistic count remain; excluded entries still throw.
	 */
	public static void extractLexicon(Entry entry) throws IndexerEntryExclusionException {
		extractDocument(entry, new PerFieldAnalyzerWrapper(new StandardAnalyzer()));
	}

	/**
	 * True as soon as any link is a DESIGN, DESIGN2D or DESIGN3D link; a null link collection
	 * gives false.
	 */
	private static boolean checkForDesignFile(Entry entry) {
		boolean containsDesignFile = false;
		if( entry.getLinks() != null ) {
			for( Link link : entry.getLinks() ) {
				if( link.getRelationship() == Link.Relationship.DESIGN|| link.getRelationship() == Link.Relationship.DESIGN2D || link.getRelationship() == Link.Relationship.DESIGN3D)
				{
					containsDesignFile = true;
					break;
				}
			}
		}
		return containsDesignFile;
	}

	// --- this produces the entire index document
	public static Document extractDocument(Entry entry, Analyzer analyzer) throws IndexerEntryExclusionException {
		// The cast runs before the try, so a caller passing any other Analyzer gets a
		// ClassCastException and no metric is recorded.
		PerFieldAnalyzerWrapper wrapperAnalyzer = (PerFieldAnalyzerWrapper) analyzer;
		Metric metric = new Metric("exception");

		try {
			Document document = new Document();
			// Defaults to true so entries from other feeds are never excluded; only feeds whose id
			// starts with adsk: or C_ are checked for a design link.
			boolean containsDesignFile = true;
			// entries of "adsk:" and "C_" feeds are only indexed when they have a design file
			if (entry.getFeed() != null && entry.getFeed().getId() != null && (entry.getFeed().getId().startsWith("adsk:") || entry.getFeed().getId().startsWith("C_")))
			{
				containsDesignFile = checkForDesignFile(entry);
			}
			if( !containsDesignFile ) {
				// The exclusion exception is rethrown unchanged by the first catch below, so it
				// skips the failure metric and reaches the caller.
				excludedCount++;
				throw new IndexerEntryExclusionException("Excluding entry " + entry.getId() + " total=" + excludedCount);
			}

			// The ID, feed and base-field steps rethrow after logging, which sends control to the
			// generic catch and makes the method return null.
			try {
				indexEntryId(document, wrapperAnalyzer, entry);
			} catch (Exception t) {
				LOGGER.error("Could not index ID", t);
				throw t;
			}

			try {
				indexEntryDataFeed(document, wrapperAnalyzer, entry.getFeed());
			} catch (Exception t) {
				LOGGER.error("Could not index feed in " + entry.getId(), t);
				throw t;
			}

			try {
				indexBaseFields(document, wrapperAnalyzer, entry);

			} catch (Exception t) {
				LOGGER.error("Could not index base fields in " + entry.getId(), t);
				throw t;
			}

			// From here on each step is optional: a failure logs a warning without the stack
			// trace, and the document is still returned without that step's fields.
			try {
				indexEntryCategory(document, wrapperAnalyzer, entry);
			} catch (Exception t) {
				LOGGER.warn("Could not index category in " + entry.getId());
			}

			// Links must be indexed before attributes and keywords, which read linkfiletype and
			// linkrelationship back from the document.
			try {
				indexEntryLinks(document, wrapperAnalyzer, entry, entry.getFeedId());
			} catch (Exception t) {
				LOGGER.warn("Could not index links in " + entry.getId());
			}

			try {
				indexPartAttributes(document, wrapperAnalyzer, entry);
			} catch (Exception t) {
				LOGGER.warn("Could not index attributes in " + entry.getId());
			}

			try {
				indexDocumentKeywords(document, wrapperAnalyzer, entry);
			} catch (Exception t) {
				LOGGER.warn("Could not index document keywords in " + entry.getId());
			}

			try {
				TaxonomyCategory category = _getTaxonomyCategory(entry);
				if( category != null ) {
					IndexStatistics.getInstance().addStatisticCount(category, entry);
				}
			} catch (Exception t) {
				LOGGER.warn("Could not increment index statistic for entry: " + entry.getId());
			}

			// The final boost is the threshold times the per-entry boost, e.g. a threshold of 2
			// and an entry boost of 1.5 give 3.
			document.setBoost(PartAtomBooster.getBoostThreshold() * computeBaseDocumentBoost(document, entry));

			return document;

		} catch (IndexerEntryExclusionException t) {
			throw t;
		} catch (Exception t) {
			// Any other failure is logged and described in the metric by command, feed id, entry
			// id, exception class and message, and the method returns null.
			LOGGER.error("Failed to index entry :"+entry.getId(), t);
			metric.addField("command", "index");
			Map<String,String> params = new HashMap<String,String>();
			params.put("feed-id", StringUtil.supressNull(entry.getFeedId()));
			params.put("entry-id", StringUtil.supressNull(entry.getId()));
			metric.addField("params", params);
			metric.addField("class", t.getClass().getName());
			metric.addField("message", StringUtil.supressNull(t.getMessage()));
			metric.setStatus(Metric.Status.Failure);
			return null;
		} finally {
			// The status is set to Failure only in the generic catch above, and that setting
			// decides whether the metric is recorded.
			if (metric.getStatus() == Metric.Status.Failure) {
				metric.record();
			}
		}
	}
}

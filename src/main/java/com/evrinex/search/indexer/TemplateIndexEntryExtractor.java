/*
 * Builds a Lucene Document from a feed Entry by following an XML index template, with one Lucene
 * field per template field or group. The public extractDocument first screens entries from certain
 * feeds for design links, then loads the template bytes on every call from a URL, a bucket, or the
 * local downloader, and parses them. It then adds the template's plain fields and after them its
 * groups. Each value comes from a custom extractor, a chain of custom handlers, or reflective
 * getters along a dotted path, and any per-field analyzer is registered on the shared
 * PerFieldAnalyzerWrapper under the stored field name. Finally taxonomy statistics are updated and
 * the document boost is set.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.index.IndexStatistics;
import com.evrinex.search.indexer.boost.PartAtomBooster;
import com.evrinex.search.indexer.exception.InvalidIndexFieldException;
import com.evrinex.search.indexer.exception.InvalidTemplateException;
import com.evrinex.search.indexer.template.analyzerprovider.IAnalyzerProvider;
import com.evrinex.search.indexer.template.enums.FieldTermVector;
import com.evrinex.search.indexer.template.enums.IndexMethod;
import com.evrinex.search.indexer.template.enums.StoreInIndex;
import com.evrinex.search.indexer.template.indexinfoextractor.ICustomIndexFieldHandler;
import com.evrinex.search.indexer.template.indexinfoextractor.ICustomIndexFieldInfoExtractor;
import com.evrinex.search.indexer.template.model.IndexField;
import com.evrinex.search.indexer.template.model.IndexGroup;
import com.evrinex.search.indexer.template.model.IndexTemplate;
import com.evrinex.search.indexer.template.xml.IndexTemplateMarshaller;
import com.evrinex.search.metrics.Metric;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class TemplateIndexEntryExtractor
{
	private static final Logger LOGGER = Logger.getLogger(TemplateIndexEntryExtractor.class);
	/**
	 * Counts exclusions across all calls for as long as the class is loaded; it is only read to
	 * build the exclusion message.
	 */
	private static int excludedCount = 0;
	private static final PartAtomBooster booster = new PartAtomBooster();
	/**
	 * The given path is used when the property is not set.
	 */
	private static final String DEFAULT_TEMPLATE_FILE_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.search.indexer.templatepath","/data/index/index_template.xml");
	/**
	 * Built as protocol + bucket + "." + host from three properties; non-local template paths are
	 * appended to it after a leading slash is ensured.
	 */
	private static final String AMAZON_URL = PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url.protocol")+PropertiesManager.getProperties().getProperty("com.evrinex.bucket") + "." + PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url");
	
	public static PartAtomBooster getBooster()
	{
		return booster;
	}

	/**
	 * Takes the id of the first category, in the map's iteration order, that has both an id and a
	 * label; if none qualifies, the lookup receives the initial empty id.
	 */
	public static TaxonomyCategory getTaxonomyCategory(Entry entry)
	{
		Map<String, Category> cats = entry.getCategories();
		String canonicalId = "";
		if (cats != null && cats.values() != null)
		{
			for (Category cat : cats.values())
			{
				if (cat.getId() != null && cat.getLabel() != null)
				{
					canonicalId = cat.getId();
					break;
				}
			}
		}
		return TaxonomyCache.getInstance().getCanonicalTaxonomy().getCategoryById(canonicalId);
	}
	
	/**
	 * Adds the field only when a document is given; the tokenize argument does not affect what is
	 * added.
	 */
	public static void addDocument(Document document, Field field, boolean tokenize)
	{
		if (document != null)
		{
			document.add(field);
		}
	}
	
	/**
	 * Runs a full extraction with a fresh analyzer and drops the Document; what remains afterwards
	 * are the analyzer registrations and the index statistics updates.
	 */
	public static void extractLexicon(Entry entry) throws IndexerEntryExclusionException
	{
		extractDocument(entry, LuceneIndexer.createAnalyzer());
	}

	/**
	 * Returns 0 for a null document, otherwise the booster's per-entry value; extractDocument
	 * scales this by the booster threshold.
	 */
	private static float computeBaseDocumentBoost(Document document, Entry entry)
	{
		if (document == null)
			return 0f;
		
		return getBooster().getBoostDebug(entry);
	}

	/**
	 * True as soon as one link has a DESIGN, DESIGN2D or DESIGN3D relationship; a null link list
	 * gives false.
	 */
	private static boolean checkForDesignFile(Entry entry){
		boolean containsDesignFile=false;
		if (entry.getLinks() != null)
		{
			for(Link link: entry.getLinks())
			{
				if(link.getRelationship() == Link.Relationship.DESIGN || link.getRelationship() == Link.Relationship.DESIGN2D || link.getRelationship() == Link.Relationship.DESIGN3D){
					containsDesignFile=true;
					break;
				}
			}
		}
		return containsDesignFile;
		
	}
	
	public static Document extractDocument(Entry entry,Analyzer analyzer) throws IndexerEntryExclusionException
	{
		return extractDocument(entry,analyzer,null);
	}
	
	public static Document extractDocument(Entry entry,Analyzer analyzer, String templateFilePath) throws IndexerEntryExclusionException
	{
		// The cast sits outside the try, so an analyzer that is not a PerFieldAnalyzerWrapper
		// throws ClassCastException straight to the caller.
		PerFieldAnalyzerWrapper wrapperAnalyzer = (PerFieldAnalyzerWrapper) analyzer;
		Metric metric = new Metric("exception");
		try{
			Document document = new Document();
			// Starts as true so that entries without a feed id, or from feeds without the checked
			// prefixes, skip the design-link check and are always indexed.
			boolean containsDesignFile=true;
			if (entry.getFeed() != null && entry.getFeed().getId() != null && (entry.getFeed().getId().startsWith("adsk:") || entry.getFeed().getId().startsWith("C_")))
				containsDesignFile=checkForDesignFile(entry);
			if(!containsDesignFile)
			{
				excludedCount++;
				throw new IndexerEntryExclusionException("Excluding entry "+entry.getId()+" total="+excludedCount);
			}
			else{
				// A null or empty path selects the configured default template.
				if (StringUtil.isEmpty(templateFilePath))
				{
					templateFilePath = DEFAULT_TEMPLATE_FILE_PATH;
				}
				extractDocument(document, entry, wrapperAnalyzer, templateFilePath);
				// A statistics failure is only logged, so the built document is still boosted and
				// returned.
				try
				{
					TaxonomyCategory category = getTaxonomyCategory(entry);
					if (category != null)
						IndexStatistics.getInstance().addStatisticCount(category, entry);
				}
				catch (Exception e)
				{
					LOGGER.warn("Could not increment index statistic for entry: "+ entry.getId());
				}
				// For example, a threshold of 2 and a base boost of 1.5 give a document boost of
				// 3.0.
				document.setBoost(PartAtomBooster.getBoostThreshold()*computeBaseDocumentBoost(document,entry));
				return document;
			}
		}catch(IndexerEntryExclusionException e){
			throw e;
		}
		catch(Exception e)
		{
			// Every other failure is logged and recorded as a failure metric with feed and entry
			// ids, and the method then returns null instead of throwing.
			LOGGER.error("Failed to index entry :" + entry.getId(), e);
			metric.addField("command", "index");
			Map<String, String> params = new HashMap<String, String>();
			params.put("feed-id", StringUtil.supressNull(entry.getFeedId()));
			params.put("entry-id", StringUtil.supressNull(entry.getId()));
			metric.addField("params", params);
			metric.addField("class", e.getClass().getName());
			metric.addField("message", StringUtil.supressNull(e.getMessage()));
			metric.setStatus(Metric.Status.Failure);
		}
		finally
		{
			// Only failures are recorded; a successful extraction never records the metric.
			if (metric.getStatus() == Metric.Status.Failure)
				metric.record();
		}
		return null;
	}

	/**
	 * Template errors reach the public overload as exceptions, which turns them into a null
	 * result.
	 */
	private static void extractDocument(Document document, Entry entry, PerFieldAnalyzerWrapper analyzer, String templateFilePath) throws Exception
	{
		byte[] templateBytes = null;
		try
		{
            // a path with a scheme is fetched directly as a URL
            if(templateFilePath.indexOf("://") != -1)
            {
                ByteArrayOutputStream byteBuffer = null;
                try
                {
                    byteBuffer = new ByteArrayOutputStream();
                    // Copies the resource at the full URL into memory; the buffer is closed
                    // whether or not the copy succeeds.
                    IOUtils.transfer(templateFilePath, byteBuffer);
                    templateBytes = byteBuffer.toByteArray();
                }
                finally
                {
                    IOUtils.close(byteBuffer);
                }
            }
            else if (!FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER).equals(FileFactory.PersistenceType.LOCAL))
            {
                ByteArrayOutputStream byteBuffer = null;
                try
                {
                    byteBuffer = new ByteArrayOutputStream();
                    // Backslashes become forward slashes and a leading slash is added, so
                    // "templates\idx.xml" becomes "/templates/idx.xml" before it is joined to the
                    // bucket URL.
                    String tempPath = templateFilePath.replace("\\", "/");
                    if(!tempPath.startsWith("/"))
                    {
                    	tempPath = "/"+tempPath;
                    }
                    //For amazon the templateFilePath is relative to the root directory of the configured bucket.
                    IOUtils.transfer(AMAZON_URL+tempPath, byteBuffer);
                    templateBytes = byteBuffer.toByteArray();
                }
                finally
                {
                    IOUtils.close(byteBuffer);
                }
            }
            else
            {
                // With local persistence the path is handed to the downloader as given.
                templateBytes = FileFactory.getDownloaderInstance().download(templateFilePath);
            }
		}
		catch (Exception e)
		{
			// Any download failure is logged with the path and rethrown unchanged.
			LOGGER.error("Could not download template file from " + templateFilePath,e);
			throw e;
		}

		// A null or zero-length download is treated as an invalid template, not as a template with
		// no fields.
		if (templateBytes != null && templateBytes.length > 0)
		{
			String templateXml = null;
			try
			{
				templateXml = new String(templateBytes, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				LOGGER.warn("Could not convert template file with UTF-8 encoding, proceeding with system default",e);
				templateXml = new String(templateBytes);
			}
			IndexTemplate template = null;
			try
			{
				template = IndexTemplateMarshaller.fromXml(templateXml);
			}
			catch (Exception we)
			{
				throw new InvalidTemplateException("Could not create IndexTemplate object from input xml file at " + templateFilePath, we);
			}
			if (template == null)
				throw new InvalidTemplateException("Could not create IndexTemplate object from input xml file at " + templateFilePath);
			else
			{
				//do extraction here!
				extractIndexFields(document, entry, analyzer, template.indexFields);
				extractIndexFields(document, entry, analyzer, template.indexGroups);
			}
		}
		else
			throw new InvalidTemplateException("Index template file is empty. " + templateFilePath);
	}
	
	/**
	 * The list is raw: each non-null element is validated before the cast, so a non-IndexField
	 * element fails with InvalidIndexFieldException, not ClassCastException.
	 */
	private static void extractIndexFields(Document document, Entry entry, PerFieldAnalyzerWrapper analyzer, List indexFields) throws Exception
	{
		if (indexFields != null && !indexFields.isEmpty())
		{
			for (Object indexField : indexFields)
			{
				if (indexField == null)
				{
					LOGGER.warn("A null index field found in the template list");
				}
				else
				{
					validateIndexField(indexField);
					extractIndexField(document, entry, analyzer, (IndexField)indexField);
				}
			}
		}
	}

	/**
	 * A non-IndexField always throws; missing or UNKNOWN index or store settings, or an empty
	 * field name, throw only when failOnError is set and are otherwise logged while extraction
	 * continues.
	 */
	private static void validateIndexField(Object field) throws InvalidIndexFieldException
	{
		String message = null;
		if (!(field instanceof IndexField))
			throw new InvalidIndexFieldException("Not a valid index field type object");
		else
		{
			IndexField indexField = (IndexField)field;
			if (indexField.howToIndex == null || indexField.howToIndex.equals(IndexMethod.UNKNOWN) || indexField.storeInIndex == null || indexField.storeInIndex.equals(StoreInIndex.UNKNOWN) || StringUtil.isEmpty(indexField.fieldName))
			{
				message = "Index field should have index method and store in index and valid field name";
				if (indexField.failOnError)
				{
					throw new InvalidIndexFieldException(message);			
				}
				else
				{
					LOGGER.warn(message);
				}
			}
		}
	}
	
	private static void extractIndexField(Document document, Entry entry, PerFieldAnalyzerWrapper analyzer, IndexField indexField) throws Exception
	{
		String indexFieldValue = null;

		// A group joins its elements' values, each preceded by a space: elements yielding "a" and
		// "b" give " a b".
		if (indexField instanceof IndexGroup)
		{
			IndexGroup indexGroup = (IndexGroup)indexField;
			if (indexGroup.groupElements != null && !indexGroup.groupElements.isEmpty())
			{
				StringBuffer strBuffer = new StringBuffer();
				for (IndexField indexFieldElement : indexGroup.groupElements)
				{
					String fieldValue = null;
					try
					{
						fieldValue = getIndexFieldValue(entry, analyzer, document, indexFieldElement);
					}
					catch (Exception we)
					{
						// An element failure aborts the whole extraction only when the group has
						// failOnError set; otherwise that element is left out and the rest are
						// still joined.
						if (indexGroup.failOnError)
							throw we;
						
						LOGGER.warn("Could not get field value for " + indexFieldElement.fieldName,we);
						//take next group element
						continue;
					}
					strBuffer.append(" ").append(fieldValue);				
				}
				// A group with a null or empty element list keeps a null value, which getField
				// turns into "".
				indexFieldValue = strBuffer.toString();
			}
		}
		else
		{
			try
			{
				indexFieldValue = getIndexFieldValue(entry, analyzer, document, indexField);
			}
			catch (Exception we)
			{
				// Without failOnError the field keeps a null value and is still added as "" by
				// getField.
				if (indexField.failOnError)
					throw we;
				LOGGER.warn("Could not get field value for " + indexField.fieldName,we);
				indexFieldValue = null;
			}
		}
		
		// The analyzer is registered under the same name as the stored field.
		Analyzer analyzerForField = getAnalyzer(indexField.analyzerProvider);
		// Registering on the shared wrapper affects how that field name is analyzed for every
		// later use of the same wrapper.
		if (analyzerForField != null)
				analyzer.addAnalyzer(storedFieldName(indexField), analyzerForField);
		
		Field field = getField(indexField, indexFieldValue);
		if (field != null)
			addDocument(document, field, true);
	}
	
	/** The name a template field is stored under: displayName when set, fieldName otherwise. */
	private static String storedFieldName(IndexField indexField)
	{
		// Used both as the Lucene field name and as the analyzer key, so the two always match.
		return !StringUtil.isEmpty(indexField.displayName) ? indexField.displayName : indexField.fieldName;
	}

	private static Field getField(IndexField indexField, String indexFieldValue) throws Exception
	{
		// Null and empty values are indexed as "", so every template field with an index method
		// and a store setting is added to the document.
		if (indexField.howToIndex == null || indexField.howToIndex.equals(IndexMethod.UNKNOWN) || indexField.storeInIndex == null || indexField.storeInIndex.equals(StoreInIndex.UNKNOWN))
			return null;
		// At this point the index method and store setting are both known, so a missing value
		// still yields a field.
		if (StringUtil.isEmpty(indexFieldValue)) { indexFieldValue = ""; }
		
		Field field = null;
		String name = storedFieldName(indexField);
		// A term vector setting is applied only when it is present and not UNKNOWN; otherwise the
		// four-argument constructor is used.
		if (indexField.fieldTermVector != null && !indexField.fieldTermVector.equals(FieldTermVector.UNKNOWN))
		{
			field = new Field(name, indexFieldValue, indexField.storeInIndex.getFieldStore(), indexField.howToIndex.getFieldIndex(), indexField.fieldTermVector.getTermVector());
		}
		else
		{
			field = new Field(name, indexFieldValue, indexField.storeInIndex.getFieldStore(), indexField.howToIndex.getFieldIndex());
		}
		
		return field;
	}
	
	/**
	 * The sources are tried in a fixed priority: an extractor class name wins, then the handler
	 * list, then the dotted getter path; each extractor or handler is created anew by reflection
	 * on every call.
	 */
	private static String getIndexFieldValue(Entry entry, PerFieldAnalyzerWrapper analyzer, Document document, IndexField indexField) throws Exception 
	{
		if (!StringUtil.isEmpty(indexField.customIndexFieldInfoExtractor))
		{
			Class customIndexFieldInfoExtractorClass = null;
			customIndexFieldInfoExtractorClass = Class.forName(indexField.customIndexFieldInfoExtractor);
			ICustomIndexFieldInfoExtractor customIndexInfoExtractor = (ICustomIndexFieldInfoExtractor)customIndexFieldInfoExtractorClass.newInstance();
			return customIndexInfoExtractor.extract(entry, analyzer);
		}
		else if (indexField.customIndexFieldHandlers != null && !indexField.customIndexFieldHandlers.isEmpty())
		{
			StringBuffer strBuffer = new StringBuffer();
			for (String customIndexFieldHandler : indexField.customIndexFieldHandlers)
			{			
				Class customIndexFieldHandlerClass = null;
				customIndexFieldHandlerClass = Class.forName(customIndexFieldHandler);
				ICustomIndexFieldHandler customIndexHandler = (ICustomIndexFieldHandler)customIndexFieldHandlerClass.newInstance();
				// Handler results are concatenated with no separator, in list order.
				strBuffer.append(customIndexHandler.handle(entry, analyzer, document, indexField));			
			}
			return strBuffer.toString();
		}
		else
		{
			// Each path segment gets "get" prepended as written, so "Feed.Id" calls
			// entry.getFeed().getId(); a null result part-way stops the walk and yields "".
			String[] methodNames = StringUtil.stringToArray(indexField.fieldName, ".");
			if (methodNames != null && methodNames.length > 0)
			{ 		
				Object lastReturnValue = entry;
				for (String method : methodNames)
				{
					if (lastReturnValue == null) 
						break;
					
					// getMethod finds public getters only, and a missing getter throws
					// NoSuchMethodException to the caller.
					Method methodObject = lastReturnValue.getClass().getMethod("get" + method);
					lastReturnValue = methodObject.invoke(lastReturnValue);
				}
				return (lastReturnValue == null ? "" : lastReturnValue.toString());
			}
		}
		// Reached only when splitting the field name yields null or no segments.
		return null;
	}


	/**
	 * Returns null for a blank class name or when the class cannot be found or instantiated; those
	 * three exceptions are only logged, so extraction continues without a per-field analyzer.
	 */
	private static Analyzer getAnalyzer(String analyzerProviderClassName) 
	{
		Analyzer analyzer = null;
		if (!StringUtil.isEmpty(analyzerProviderClassName))
		{
			Class analyzerProviderClass = null;
			try
			{
				analyzerProviderClass = Class.forName(analyzerProviderClassName);
				
				// A class that does not implement IAnalyzerProvider fails the cast here, and that
				// exception is not among those caught below.
				IAnalyzerProvider analyzerProvider = (IAnalyzerProvider)analyzerProviderClass.newInstance();
				analyzer = analyzerProvider.getAnalyzer();
			}
			catch (ClassNotFoundException e)
			{
				LOGGER.error("Could not find analyzer " + analyzerProviderClassName ,e);
				analyzer = null;
			}
			catch (InstantiationException e)
			{
				LOGGER.error("Could not instantiate analyzer " + analyzerProviderClassName,e);
				analyzer = null;
			}
			catch (IllegalAccessException e)
			{
				LOGGER.error("Could not instantiate analyzer " + analyzerProviderClassName,e);
				analyzer = null;
			}
		}
		return analyzer;
	}
}

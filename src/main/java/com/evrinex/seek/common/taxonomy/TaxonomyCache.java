/*
 * Keeps one shared, in-memory copy of a canonical taxonomy, the mapped taxonomies, the
 * enumerations and a reverse index from enumeration values to their hypernyms, all loaded through
 * a file downloader. initialize and updateCache take the write lock and call recreateCache, which
 * empties every map, then fills them again. The loader is either the OWL deserializers or
 * TaxonomySerializer, depending on the taxonomy.load.owl property. After loading it adds the
 * default category and builds the hypernym index. The lookup methods take the read lock on the
 * same RWLock, and category ids are found either by their scheme prefix or through a flat
 * lower-cased map in OWL mode. CategoryIndex is read before loading and closed after it, so every
 * rebuild goes through recreateCache.
 */
package com.evrinex.seek.common.taxonomy;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.threads.RWLock;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.taxonomy.owl.deserializer.OwlCanTaxDeserializer;
import com.evrinex.seek.common.taxonomy.owl.deserializer.OwlMappedTaxDeserializer;
import com.evrinex.seek.common.taxonomy.owl.deserializer.OwlTaxonomyDeserializer;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TaxonomyCache {
  static Logger logger = Logger.getLogger(TaxonomyCache.class);

  private static final String DEFAULT_CANONICAL_CATEGORY_ID = "adsk.Other";

  /**
   * Becomes true only after the first initialize completes, and nothing here sets it back to
   * false, so later initialize calls return at once and only updateCache can reload the data.
   */
  private static boolean initialized = false;
  /**
   * Created eagerly when the class loads; recreateCache calls its init methods through this
   * instance, which is the same object getInstance returns.
   */
  private static TaxonomyCache cache = new TaxonomyCache();

  /**
   * Read once when the class loads, so changing the property afterwards has no effect. It picks
   * both the loading path and the lookup used by the static getCategoryById.
   */
  private static final boolean useOwl = PropertiesManager.getProperties().getBooleanProperty("taxonomy.load.owl", false);

  private CanonicalTaxonomy canonicalTaxonomy = null;
  private TaxonomyCategory defaultCategory = null;
  /**
   * Keys are lower-cased taxonomy ids, which makes getTaxonomy case-insensitive; for example,
   * "Tools" and "tools" share one slot.
   */
  private HashMap<String, MappedTaxonomy> taxonomies = new HashMap<String, MappedTaxonomy>();
  private HashMap<String, Enumeration> enums = new HashMap<String, Enumeration>();
  /**
   * Maps a lower-cased enumeration value to a map whose keys are lower-cased hypernym names and
   * whose values are the names as written; initHypernyms fills it.
   */
  private HashMap<String, HashMap<String, String>> valueHypernyms = new HashMap<String, HashMap<String, String>>();

  /**
   * Filled only on the OWL path, by initCategoryMap, with root and category ids from every mapped
   * taxonomy.
   */
  private HashMap<String, TaxonomyCategory> lowCasedCategoryMap = new HashMap<String, TaxonomyCategory>();
  /**
   * Guards the maps above: lookups hold the read lock, and rebuilds hold the write lock for the
   * whole clear-and-load sequence, so readers wait instead of seeing half-filled maps.
   */
  private RWLock taxonomyCacheRWLock = new RWLock("TaxonomyCache");

  private TaxonomyCache() {
  }

  /**
   * Get the instance of the TaxonomyCache
   */
  public static TaxonomyCache getInstance() {
    return cache;
  }

  /**
   * Initializes the cache based on the default settings in TaxonomyUtil.
   * 
   * @throws TaxonomyException
   */
  public synchronized void initialize() throws TaxonomyException {
    initialize(TaxonomyUtil.getCanonicalTaxonomyFilePath(), TaxonomyUtil.getMappedTaxonomyDirectoryPath());
  }

  /**
   * Initializes the cache with the canonical taxonomy file and files located in the mapped file directory.
   * 
   * @param canonicalTaxonomyPath
   * @param mappedTaxonomyPath
   */
  public synchronized void initialize(String canonicalTaxonomyPath, String mappedTaxonomyPath) throws TaxonomyException {
    // The write lock is taken before the initialized check, so a caller that arrives while another
    // thread is loading blocks until that load finishes and then returns early.
    taxonomyCacheRWLock.getWriteLock();
    try {
      // The early return still passes through the finally block, so the lock is released.
      if (initialized)
        return;

      logger.info("begin initialization of TaxonomyCache");

      // fetch the latest taxonomy version
      try {
        // The version is stored before the rebuild. If recreateCache then throws, the new version
        // stays recorded but initialized stays false, so the next initialize call loads again.
        String newTaxonomyVersion = TaxonomyUtil.getLatestTaxonomyVersionFromFile();
        TaxonomyUtil.setLatestTaxonomyVersion(newTaxonomyVersion);
      }
      catch (PersistenceException e1) {
        throw new TaxonomyException("Could not read taxonomy version", e1);
      }
      catch (FileNotFoundException e2) {
        throw new TaxonomyException("Could not read taxonomy version", e2);
      }

      recreateCache(canonicalTaxonomyPath, mappedTaxonomyPath);

      // Set only after recreateCache returns without throwing.
      initialized = true;
      logger.info("end initialization of TaxonomyCache");
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  /**
   * Updates the cache if the new version of the taxonomy is available.
   * 
   * @param canonicalTaxonomyPath
   * @param mappedTaxonomyPath
   * @param newTaxonomyVersion
   * @throws TaxonomyException
   */
  public synchronized void updateCache(String canonicalTaxonomyPath, String mappedTaxonomyPath, String newTaxonomyVersion)
      throws TaxonomyException {
    taxonomyCacheRWLock.getWriteLock();
    try {
      // Any empty argument turns the whole call into a no-op that leaves the current data and
      // version as they are.
      if (StringUtil.isEmpty(canonicalTaxonomyPath) || StringUtil.isEmpty(mappedTaxonomyPath) || StringUtil.isEmpty(newTaxonomyVersion))
        return;
      else {
        // compare with current version, if does not match, recreate the cache
        if (!newTaxonomyVersion.equals(TaxonomyUtil.getLatestTaxonomyVersion())) {
          recreateCache(canonicalTaxonomyPath, mappedTaxonomyPath);
          TaxonomyUtil.setLatestTaxonomyVersion(newTaxonomyVersion);
        }
      }
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  /**
   * Recreate the taxonomy cache from the provided files.
   * 
   * @param canonicalTaxonomyPath
   * @param mappedTaxonomyPath
   * @throws TaxonomyException
   */
  private void recreateCache(String canonicalTaxonomyPath, String mappedTaxonomyPath) throws TaxonomyException {
    // Clear the cache
    clearCache();

    // Initialize the category index
    CategoryIndex.getInstance().read();

    // The OWL branch also overwrites TaxonomyUtil's canonical taxonomy name and builds the flat
    // category map, which the older format does not use.
    if (useOwl) {
      logger.info("Load taxonomy xml as OWL format!");
      TaxonomyUtil.CANONICAL_TAXONOMY_NAME = "T_CanonicalTaxonomy";
      cache.initOwlCanonicalTaxonomy(canonicalTaxonomyPath);
      cache.initOwlMappedTaxonomies(mappedTaxonomyPath);
      // Must follow initOwlMappedTaxonomies, because it copies categories out of the mapped
      // taxonomies it just loaded.
      cache.initCategoryMap();
    }
    else {
      logger.info("Load taxonomy xml as old format!");
      cache.initCanonicalTaxonomy(canonicalTaxonomyPath);
      cache.initMappedTaxonomies(mappedTaxonomyPath);
    }
    // Must run after the canonical taxonomy is loaded, since it reads that taxonomy and may add a
    // category to it.
    cache.addDefaultCategory();
    // Runs last because it reads the enumerations that the deserializers put into enums while
    // loading.
    cache.initHypernyms();

    // Release the category index
    CategoryIndex.getInstance().close();
  }

  /**
   * Get the canonical taxonomy; logs an error if the cache has not been initialized.
   */
  public CanonicalTaxonomy getCanonicalTaxonomy() {
    // Before the first load, this logs an error and returns null instead of throwing.
    if (canonicalTaxonomy == null) {
      logger.error("Taxonomy Cache has not been initialized - returning invalid canonical taxonomy");
    }
    return canonicalTaxonomy;
  }

  /**
   * Replaces the canonical taxonomy directly, and the next recreateCache discards it again.
   */
  public void setCanonicalTaxonomy(CanonicalTaxonomy taxonomy) {
    this.canonicalTaxonomy = taxonomy;
  }

  public MappedTaxonomy getTaxonomy(String name) {
    taxonomyCacheRWLock.getReadLock();
    try {
      // The name is lower-cased before lookup, so any capitalisation finds the same taxonomy; a
      // null name throws NullPointerException.
      return taxonomies.get(name.toLowerCase());
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public void addTaxonomy(MappedTaxonomy taxonomy) throws TaxonomyException {
    taxonomyCacheRWLock.getWriteLock();
    try {
      // The duplicate check uses the lower-cased id, so ids that differ only in case count as
      // duplicates and the first one added is kept.
      if (taxonomies.get(taxonomy.getId().toLowerCase()) != null)
        throw new TaxonomyException("Error - Duplicate taxonomy definition");

      taxonomies.put(taxonomy.getId().toLowerCase(), taxonomy);
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public Map<String, MappedTaxonomy> getTaxonomies() {
    taxonomyCacheRWLock.getReadLock();
    try {
      if (taxonomies == null)
        return null;
      else
        return Collections.unmodifiableMap(taxonomies);
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public Enumeration getEnumeration(String name) {
    taxonomyCacheRWLock.getReadLock();
    try {
      return enums.get(name.toLowerCase());
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public Map<String, Enumeration> getEnumerations() {
    taxonomyCacheRWLock.getReadLock();
    try {
      if (enums == null) {
        return null;
      }
      // Also a live read-only view, so the notes on getTaxonomies apply here as well.
      return Collections.unmodifiableMap(enums);
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public void addEnumeration(Enumeration enumeration) {
    taxonomyCacheRWLock.getWriteLock();
    try {
      // Unlike addTaxonomy, this has no duplicate check: a second enumeration with the same
      // lower-cased id replaces the first.
      enums.put(enumeration.getId().toLowerCase(), enumeration);
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public Collection<String> getHyponyms(String definition) {
    // getEnumeration lower-cases the definition, so this lookup is case-insensitive; an unknown
    // name gives null, not an empty collection.
    Enumeration enumeration = getEnumeration(definition);
    if (enumeration == null) {
      return null;
    }
    return enumeration.getHyponyms().values();
  }

  public Collection<String> getHypernyms(String definition) {
    taxonomyCacheRWLock.getReadLock();
    try {
      // Looks up by value, not by enumeration name. For example, "Oak" reads the entry stored
      // under "oak" by initHypernyms.
      HashMap<String, String> hypernyms = valueHypernyms.get(definition.toLowerCase());
      if (hypernyms == null) {
        return null;
      }
      // Returns the live values of the inner map, which are the hypernym names as originally
      // written.
      return hypernyms.values();
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  /**
   * Never returns null: the result is an empty list when neither lookup finds anything. Hypernyms
   * come first, and a name found by both lookups appears twice.
   */
  public Collection<String> getHyperAndHyponyms(String definition) {
    Collection<String> hyperhyponyms = new ArrayList<String>();
    Collection<String> hypernyms = getHypernyms(definition);
    Collection<String> hyponyms = getHyponyms(definition);
    if (hypernyms != null) {
      hyperhyponyms.addAll(hypernyms);
    }
    if (hyponyms != null) {
      hyperhyponyms.addAll(hyponyms);
    }
    return hyperhyponyms;
  }

  public static TaxonomyCategory getCategoryByIdWithIncrement(String id) {
    // This path always uses scheme-based lookup through the mapped taxonomies, even in OWL mode,
    // where the static getCategoryById uses the flat map instead.
    return getInstance().getCategoryById(id, true);
  }

  public static TaxonomyCategory getCategoryById(String id) {
    if (useOwl) {
      return getInstance().getCategoryByIdMap(id);
    }
    return getInstance().getCategoryById(id, false);
  }

  public Set getMeasurements(String attributeName) {
    Set measurements = null;
    // Returns null, not an empty set, when no canonical taxonomy is loaded.
    if (canonicalTaxonomy != null) {
      measurements = canonicalTaxonomy.getMeasurements(attributeName);
    }
    return measurements;
  }

  /**
   * Each map key is lower-cased. If two taxonomies hold categories whose ids match once
   * lower-cased, the one iterated last wins, and the order of HashMap iteration is not defined.
   */
  private void initCategoryMap() {
    for (Map.Entry<String, MappedTaxonomy> tax : taxonomies.entrySet()) {
      lowCasedCategoryMap.put(tax.getKey().toLowerCase(), tax.getValue().getRootCategory());
      Collection<TaxonomyCategory> cats = tax.getValue().getCategories();
      for (TaxonomyCategory tc : cats) {
        lowCasedCategoryMap.put(tc.getId().toLowerCase(), tc);
      }
    }
  }

  private TaxonomyCategory getCategoryByIdMap(String id) {
    taxonomyCacheRWLock.getReadLock();
    try
    {
      if (id == null) {
        return null;
      }
      Taxonomy canTax = getCanonicalTaxonomy();
      // The canonical taxonomy is searched with the id exactly as given, and only on a miss does
      // the case-insensitive flat map answer.
      TaxonomyCategory tc = canTax.getCategoryById(id);
      if (tc != null) {
        return tc;
      }

      return lowCasedCategoryMap.get(id.toLowerCase());
    }
    finally {
      taxonomyCacheRWLock.releaseLock();
    }
  }

  public TaxonomyCategory getDefaultCategory() {
    return defaultCategory;
  }

  /**
   * The category is added only when the canonical file lacks "adsk.Other". If the file defines it,
   * that category becomes defaultCategory.
   */
  private void addDefaultCategory() {
    CanonicalTaxonomy taxonomy = getCanonicalTaxonomy();
    // If the loaded canonical file already defines the default id, that category is reused.
    // Otherwise one is built and placed directly under the root, so getDefaultCategory is never
    // null after a successful rebuild.
    if (taxonomy.getCategoryById(DEFAULT_CANONICAL_CATEGORY_ID) == null) {
      CanonicalCategory category = new CanonicalCategory();
      category.setId(DEFAULT_CANONICAL_CATEGORY_ID);
      category.setLabel("Other");
      category.setScheme("adsk");
      category.setTerm("Other");
      category.setParent(taxonomy.getRootCategory());
      taxonomy.addCategory(category);
      this.defaultCategory = category;
    }
    else {
      this.defaultCategory = taxonomy.getCategoryById(DEFAULT_CANONICAL_CATEGORY_ID);
    }
  }

  /**
   * Example: "wood.Oak" has its first dot at position 4, so its scheme is "wood"; the taxonomy
   * stored under "wood" is then asked for the full id "wood.Oak". "Oak", which has no dot, or
   * ".x", whose dot is at position 0, is instead treated as a taxonomy name and gives that
   * taxonomy's root category.
   */
  private TaxonomyCategory getCategoryById(String id, boolean increment) {
    if (id == null) {
      return null;
    }

    Taxonomy taxonomy;

    // get the scheme
    int schemePos = id.indexOf('.');
    if (schemePos <= 0) {
      taxonomy = getTaxonomy(id);
      if (taxonomy == null) {
        return null;
      }

      return taxonomy.getRootCategory();
    }
    String scheme = id.substring(0, schemePos);

    taxonomy = getTaxonomy(scheme);
    if (taxonomy == null) {
      return null;
    }

    // The increment flag only decides which of the taxonomy's two lookup methods is called; the
    // scheme resolution above is the same either way.
    if (!increment) {
      return taxonomy.getCategoryById(id);
    }
    else {
      return taxonomy.getCategoryByIdWithIncrement(id);
    }
  }

  /**
   * Initialize the canonical taxonomy from the provided definition.
   * 
   * @param canonicalDefinition
   * @throws TaxonomyException
   */
  private void initCanonicalTaxonomy(String canonicalDefinition) throws TaxonomyException {
    try {
      // Created before the download so the serializer fills it in place. The shared enums map is
      // passed so that enumerations in the file land in this cache.
      canonicalTaxonomy = new CanonicalTaxonomy();
      IFileDownloader taxonomyDownloader = null;
      taxonomyDownloader = FileFactory.getDownloaderInstance();
      if (taxonomyDownloader == null)
        throw new TaxonomyException("Cannot get download instance for unknown reason");

      InputStream stream = taxonomyDownloader.downloadAsStream(canonicalDefinition);
      // The reader is closed before the stream it wraps. Both are closed even when deserialization
      // throws.
      InputStreamReader reader = new InputStreamReader(stream);
      try {
        TaxonomySerializer serializer = new TaxonomySerializer(canonicalTaxonomy, enums);
        serializer.deserialize(reader);
      }
      finally {
        reader.close();
        stream.close();
      }
    }
    catch (Exception e) {
      // Any failure here, including a missing file or parse error, is printed and wrapped, so the
      // whole rebuild stops.
      e.printStackTrace();
      throw new TaxonomyException("Unable to serialize canonical taxonomy", e);
    }
  }

  /**
   * Initialize the mapped taxonomies from the definitions found in the provided folder. NOTE: all definitions in the folder
   * must be readable by xml serialization at initialization time.
   * 
   * @param mappedDefinitions
   * @throws TaxonomyException
   */
  private void initMappedTaxonomies(String mappedDefinitions) throws TaxonomyException {
    try {
      // Checked only when assertions are enabled; otherwise a missing canonical taxonomy is not
      // caught here.
      assert canonicalTaxonomy != null;

      IFileDownloader taxonomyDownloader = null;

      taxonomyDownloader = FileFactory.getDownloaderInstance();
      if (taxonomyDownloader == null)
        throw new TaxonomyException("Cannot get download instance for unknown reason");

      // get a list of the files from the specified folder
      List<String> fileList = null;
      fileList = taxonomyDownloader.getFileIdentifiers(mappedDefinitions);

      // An empty or missing folder listing is not an error and leaves the cache with only the
      // canonical taxonomy.
      if (fileList == null || fileList.isEmpty())
        return;

      fileList = StringUtil.filterList(fileList, "taxonomy.xml", true);

      // deserialize each file into a taxonomy
      for (String filename : fileList) {
        InputStream stream = taxonomyDownloader.downloadAsStream(filename);
        InputStreamReader reader = new InputStreamReader(stream);
        try {
          MappedTaxonomy taxonomy = new MappedTaxonomy();
          // Mapped files get the shared enums map too, so their enumerations join those from the
          // canonical file.
          TaxonomySerializer serializer = new TaxonomySerializer(taxonomy, enums);
          serializer.deserialize(reader);
          // This stores the taxonomy under its lower-cased id, without addTaxonomy's duplicate
          // check, so a later file with the same id replaces an earlier one.
          taxonomies.put(taxonomy.getId().toLowerCase(), taxonomy);
        }
        finally {
          reader.close();
          stream.close();
        }
      }
    }
    catch (Exception e) {
      // One unreadable mapped file aborts the load of all of them. The OWL path instead logs the
      // error and skips that file.
      e.printStackTrace();
      throw new TaxonomyException("Unable to serialize mapped taxonomy", e);
    }
  }

  private void initOwlCanonicalTaxonomy(String canTaxFile) throws TaxonomyException {
    InputStream inStream = null;
    try {
      canonicalTaxonomy = new CanonicalTaxonomy();
      // Only the canonical OWL deserializer receives the enums map; the mapped OWL deserializer
      // below gets just its taxonomy.
      OwlTaxonomyDeserializer deSerializer = new OwlCanTaxDeserializer(canonicalTaxonomy, enums);
      IFileDownloader taxonomyDownLoader = FileFactory.getDownloaderInstance();
      inStream = taxonomyDownLoader.downloadAsStream(canTaxFile);
      deSerializer.deserialize(inStream);
    }
    catch (Exception e) {
      throw new TaxonomyException("Unable to deSerialize canonical taxonomy, reason '" + e.getMessage() + "'.", e);
    }
    finally
    {
      // A failure while closing is ignored so that it cannot hide an error from deserialization.
      if (inStream != null)
        try {
          inStream.close();
          inStream = null;
        }
        catch (IOException ioe)
        {
        }
    }
  }

  /**
   * Initialize mapped taxonomies from the list of mapped category file located in Mapped taxonomy files location.
   * 
   * @param mappedDefinitions
   * @throws TaxonomyException
   */
  private void initOwlMappedTaxonomies(String mappedDefinitions) throws TaxonomyException {
    assert canonicalTaxonomy != null;
    // Initialize a downloader
    IFileDownloader taxonomyDownLoader = null;
    try {
      taxonomyDownLoader = FileFactory.getDownloaderInstance();
    }
    catch (PersistenceException e) {
      taxonomyDownLoader = null;
      throw new TaxonomyException("Cannot get download instance", e);
    }
    // Download a list of the files url from the specified folder.
    List<String> files = null;
    try {
      files = taxonomyDownLoader.getFileIdentifiers(mappedDefinitions);
    }
    catch (FileNotFoundException e) {
      throw new TaxonomyException(e);
    }
    catch (PersistenceException e) {
      throw new TaxonomyException(e);
    }

    // An empty or missing listing leaves no mapped taxonomies, which is not an error.
    if (files == null || files.isEmpty()) {
      return;
    }

    // Deserialize each file into a mapped taxonomy
    for (String filename : files) {
      InputStream stream = null;
      try {
        MappedTaxonomy taxonomy = new MappedTaxonomy();
        OwlTaxonomyDeserializer deSerializer = new OwlMappedTaxDeserializer(taxonomy);
        stream = taxonomyDownLoader.downloadAsStream(filename);
        deSerializer.deserialize(stream);
        // addTaxonomy rejects a second id that matches once lower-cased. That exception is caught
        // below, so the file is skipped and the first taxonomy with that id stays, the reverse of
        // the older path, where the later file wins.
        addTaxonomy(taxonomy);
      }
      catch (Exception e) {
        e.printStackTrace();
        // The failure is logged at info level, and loading continues with the next file.
        logger.info("fail to load mapped taxonomy file '" + filename + "',", e);
      }
      finally
      {
        if (stream != null)
          try {
            stream.close();
            stream = null;
          }
          catch (IOException ioe)
          {
          }
      }
    }
  }

  private void initHypernyms() {
    // Builds the reverse index. Example: an enumeration "Wood" with hyponyms Oak and Pine and its
    // own hypernym map {"material"→"Material"} gives "oak" and "pine" each the map {"wood"→"Wood",
    // "material"→"Material"}.
    for (Enumeration enumeration : enums.values()) {
      String name = enumeration.getName();
      Collection<String> hyponyms = enumeration.getHyponyms().values();
      for (String value : hyponyms) {
        // A value listed in several enumerations collects the hypernyms of all of them in one map.
        HashMap<String, String> hypernyms = valueHypernyms.get(value.toLowerCase());
        if (hypernyms == null) {
          hypernyms = new HashMap<String, String>();
          valueHypernyms.put(value.toLowerCase(), hypernyms);
        }
        hypernyms.put(name.toLowerCase(), name);
        hypernyms.putAll(enumeration.getHypernyms());
      }
    }
  }

  private void clearCache() {
    // The map objects are emptied, not replaced, so views already handed out by getTaxonomies and
    // getEnumerations show the emptied and reloaded contents.
    canonicalTaxonomy = null;
    defaultCategory = null;
    if (enums != null) {
      enums.clear();
    }
    if (lowCasedCategoryMap != null) {
      lowCasedCategoryMap.clear();
    }
    if (taxonomies != null) {
      taxonomies.clear();
    }
    if (valueHypernyms != null) {
      valueHypernyms.clear();
    }
  }

  // FOR TEST PURPOSE ONLY.
  public static void main(String[] argv) {
    try {
      Initializer.init();
      Map<String, Enumeration> enums = TaxonomyCache.getInstance().getEnumerations();
      Enumeration enumeration;

      System.out.println("values");
      for (Iterator i = enums.values().iterator(); i.hasNext();) {
        enumeration = (Enumeration) i.next();
        for (Iterator j = enumeration.getHyponyms().values().iterator(); j.hasNext();) {
          System.out.println(enumeration.getName() + " -- " + (String) j.next());
        }
        System.out.println("next...............");
      }

      System.out.println("hyponyms......................");
      // These sample names go through the case-insensitive lookups, so their capitalisation does
      // not matter.
      Collection<String> hyponyms = cache.getHyponyms("Wood");
      if (hyponyms != null) {
        for (Iterator<String> i = hyponyms.iterator(); i.hasNext();) {
          System.out.println(i.next());
        }
      }

      System.out.println("hypernyms......................");
      Collection<String> hypernyms = cache.getHypernyms("Oak");
      if (hypernyms != null) {
        for (Iterator<String> i = hypernyms.iterator(); i.hasNext();) {
          System.out.println(i.next());
        }
      }

      System.out.println("both......................");
      Collection<String> both = cache.getHyperAndHyponyms("Oak");
      if (both != null) {
        for (Iterator<String> i = both.iterator(); i.hasNext();) {
          System.out.println(i.next());
        }
      }

      System.out.println();
      System.out.println("Canonical Cateogry................");
      CanonicalTaxonomy ct = cache.getCanonicalTaxonomy();
      for (TaxonomyCategory c : ct.getCategories()) {
        System.out.println("id:" + c.getId() + "\t................" + c.getLabel());
      }
      System.out.println();
      for (Iterator i = cache.getTaxonomies().values().iterator(); i.hasNext();) {
        MappedTaxonomy mfTax = (MappedTaxonomy) i.next();
        System.out.println("Mapped Cateogry ' " + mfTax.getId() + "................");
        for (TaxonomyCategory c : mfTax.getCategories()) {
          System.out.println("id:" + c.getId() + "\t................." + c.getLabel());
          // The cast expects every category of a mapped taxonomy to be a MappedCategory; any other
          // type throws, and the catch below prints it.
          MappedCategory mc = (MappedCategory) c;
          Map<String, NormalizedAttribute> definedAttrs = mc.getDefinedAttributes();
          for (Map.Entry<String, NormalizedAttribute> a : definedAttrs.entrySet()) {
            System.out.println("\t Defined attribute '" + a.getKey() + "'\t--------" + a.getValue().getDisplayName());
          }
        }
      }
    }
    catch (Exception ee) {
      ee.printStackTrace();
    }
  }
}

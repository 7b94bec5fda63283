/*
 * Keeps per-category counts of indexed parts in one shared instance. On the first getInstance it
 * builds a lookup taxonomy from each cached taxonomy's canonical categories, adding compound
 * children whose ids append attribute name=value pairs. addStatisticCount(category, entry) then
 * counts each part under its category and under every compound child whose pairs all match the
 * part. getInstance must run before the counting methods, because they read lookup. Separately,
 * addStatistic stores id/count pairs that getStatistics copies into statsMap, and XStream turns
 * the instance into XML and back.
 */
package com.evrinex.search.common.index;

import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.taxonomy.MappedCategory;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 
 * This class is for Category/count statistics
 */
public class IndexStatistics {

  /**
   * Shared by toXML and fromXML; the wildcard lets XStream create any type under the com.evrinex
   * packages when reading XML.
   */
  static XStream                        xtream                            = new XStream(new DomDriver());
  static {
    xtream.allowTypesByWildcard(new String[]{"com.evrinex.**"});
  }

  /**
   * Created eagerly, while the static lookup is built lazily in getInstance and reset by
   * clearStatistics.
   */
  static IndexStatistics                    instance                         = new IndexStatistics();

  static Taxonomy                           lookup;

  /**
   * Statistic equality uses only the id, and HashSet.add keeps the existing element, so a repeated
   * id keeps its first count.
   */
  private HashSet<Statistic>                indexCategories                  = new HashSet<Statistic>();

  /**
   * Filled only by getStatistics; clearStatistics empties indexCategories but leaves the entries
   * already put here.
   */
  private HashMap<String,Long>              statsMap                         = new HashMap<String, Long>();

  public int                                documentCount;

  public int                                size;

  public String                             currentDirName;

  public long                               indexLastUpdateTime;

  private IndexStatistics() {

  }

  /**
   * Uses the same class monitor as clearStatistics and getStatistics, so a rebuild cannot
   * interleave with a clear. Every cached taxonomy must be a MappedTaxonomy, or the cast below
   * throws.
   */
  public static synchronized IndexStatistics getInstance() {
    if (lookup == null) {
      lookup = new MappedTaxonomy("lookup", "category stats lookup");
      Iterator iterator = TaxonomyCache.getInstance().getTaxonomies().values().iterator();
      //init the reference tree, which has the count per category with associated attributes
      while (iterator.hasNext()) {
        Taxonomy t = (MappedTaxonomy) iterator.next();
        initCategoryStats(t, t.getRootCategory());
      }
    }
    return instance;
  }

  /**
   * Copies indexCategories into statsMap first, so the returned value reflects the latest
   * addStatistic calls; an unknown id gives null.
   */
  public Long getStatisticsCountByCategory(String catid) {
    getStatistics();
    return statsMap.get(catid);
  }

  public TaxonomyCategory getCategoryById(String id) {
    return lookup.getCategoryById(id);
  }

  public Collection<TaxonomyCategory> getCategories() {
    return lookup.getCategories();
  }

  /**
   * Walks the taxonomy depth first. For a mapped category whose canonical id is C1, with defined
   * attributes color=red and size=M, it ensures C1 exists in lookup. It then adds the child
   * C1&color=red&size=M, with the pair order following HashMap iteration. Categories without
   * attributes keep newId equal to id, so they get no child.
   */
  private static void initCategoryStats(Taxonomy t, TaxonomyCategory c) {
    if (c == null)
      return;

    if (c instanceof MappedCategory) {
      MappedCategory mapped = (MappedCategory) c;

      if (mapped.getCanonicalCategory() != null) {
        String id = mapped.getCanonicalCategory().getId();

        TaxonomyCategory parent = lookup.getCategoryById(id);
        if (parent == null) {
          parent = new TaxonomyCategory(id);
          lookup.addCategory(parent);
        }
        
        //create compound category external id from the category id and the attribute names and values
        String newId = id;
        HashMap<String,NormalizedAttribute> attributes = mapped.getDefinedAttributes();
        if (attributes != null && attributes.values() != null) {
          for (NormalizedAttribute attribute : attributes.values()) {          
            newId = String.format("%1$s&%2$s=%3$s",newId, attribute.getName(), attribute.getStringValue());
          }
        }
        
        //if we have a new id from the attributes then we have a new category
        if (!newId.equals(id)) {
          TaxonomyCategory child = lookup.getCategoryById(newId);
          if (child == null) {
            parent.addChild(new TaxonomyCategory(newId));
          }
        }
      }
    }

    ArrayList<TaxonomyCategory> children = c.getChildren();
    if (children != null)
      for (TaxonomyCategory child : children) {
        initCategoryStats(t, child);
      }
  }

  public void addStatistic(String id, long count) {
    indexCategories.add(new Statistic(id, count));

  }

  /**
   * Adds the category to lookup by id the first time it is seen, so counts gather per id rather
   * than per object.
   */
  public void addStatisticCount(TaxonomyCategory c, long count) {
    if (c == null)
      return;

    TaxonomyCategory lookupCategory = lookup.getCategoryById(c.getId());
    if (lookupCategory == null) {
      lookupCategory = new TaxonomyCategory(c.getId());
      lookup.addCategory(lookupCategory);
    }
    lookupCategory.addCount(count);
  }

  /**
   * Labels containing "uncategorized", in any case, are skipped. Each part of a family counts
   * once. A family without parts counts once, through a temporary part that carries the family's
   * attributes. Items that are neither Part nor Family add nothing.
   */
  public void addStatisticCount(TaxonomyCategory c, Entry e) {
    if (c == null)
      return;

    if (c.getLabel().toLowerCase().indexOf("uncategorized") >= 0)
      return;

    Item item = e.getItem();
    if (item != null) {

      if (item instanceof com.evrinex.seek.common.entry.Part) {
        incrementStatistic(c, (com.evrinex.seek.common.entry.Part) item);
      } else if (item instanceof Family) {
        Family family = (Family) item;
        if (family.getParts() != null) {
          for (com.evrinex.seek.common.entry.Part part : family.getParts()) {
            incrementStatistic(c, part);
          }
        } else {
          com.evrinex.seek.common.entry.Part part = new com.evrinex.seek.common.entry.Part();
          part.setNormalizedAttributes(family.getNormalizedAttributes());
          incrementStatistic(c, part);
        }

      }
    }

  }
  
  public void clearStatistics() {
    synchronized (IndexStatistics.class) {
      lookup = null;
      indexCategories.clear();
    }
  }

  /**
   * Counts the part once under c, then once under each compound child in lookup that matches. For
   * child C1&color=red&size=M, the split gives C1, color=red and size=M. C1 must equal c's id, and
   * the part needs attributes named color and size whose trimmed values equal red and M, ignoring
   * case.
   */
  private void incrementStatistic(TaxonomyCategory c, com.evrinex.seek.common.entry.Part p) {
    addStatisticCount(c, 1);

    // Tests c's own children, while the loop below iterates the lookup copy's children.
    if (c.getChildren() == null)
      return;

    TaxonomyCategory lookupCategory = lookup.getCategoryById(c.getId());
    if (lookupCategory == null)
      return;

    for (TaxonomyCategory child : lookupCategory.getChildren()) {
      String[] definitions = child.getId().split("&");
      if (definitions != null && definitions.length > 1 && p.getNormalizedAttributes() != null
          && p.getNormalizedAttributes().size() > 0) {
      
        if (definitions[0].equals(c.getId())) {
          boolean allDefinitionsFound = true;
          for (int i = 1; i < definitions.length; i++) {
            String definition = definitions[i];
  
            // A pair that does not split into exactly two parts is not checked, so it does not
            // block the match.
            String[] nameAndValue = definition.split("=");
            if (nameAndValue.length == 2) {
              // Spaces in the stored name become underscores before it is compared with the part's
              // attribute names.
              String name = nameAndValue[0].replace(" ", "_");
              String value = nameAndValue[1];
  
              //does the part contain the definition
              boolean definitionFound = false;
              for (NormalizedAttribute n : p.getNormalizedAttributes()) {
                if (n.getName().equalsIgnoreCase(name)
                    && n.getStringValue().trim().equalsIgnoreCase(value)) {
                  definitionFound = true;
                  break;
                }
              }
  
              if (definitionFound == false) {
                allDefinitionsFound = false;
                break;
              }
            }
          }
  
          if (allDefinitionsFound == true) {
            addStatisticCount(child, 1);
          }
        }
      }
    }
  }

  /**
   * Refreshes statsMap from indexCategories under the class lock and returns the live set, not a
   * copy.
   */
  public HashSet<Statistic> getStatistics() {
    synchronized (IndexStatistics.class) {
      if (statsMap == null)
        statsMap = new HashMap<String, Long>();

      for (Statistic stat : indexCategories)
        statsMap.put(stat.id, stat.count);

      return indexCategories;
    }
  }

  /**
   * Alias and omit rules are registered on the shared XStream on every call, so statsMap never
   * appears in the output.
   */
  public static String toXML(IndexStatistics m) {
    xtream.alias("stat", Statistic.class);
    xtream.omitField(IndexStatistics.class, "lookup");
    xtream.omitField(IndexStatistics.class, "statsMap");

    return xtream.toXML(m);
  }

  /**
   * Returns a new IndexStatistics built from the XML; it does not replace the singleton instance.
   */
  public static IndexStatistics fromXML(String xml) {
    xtream.alias("stat", Statistic.class);
    xtream.omitField(Taxonomy.class, "lookup");
    return (IndexStatistics) xtream.fromXML(xml);

  }

  /**
   * Equality and hash use only id, so the set holds one Statistic per id whatever its count.
   */
  public static class Statistic {
    public String id = "";

    public long   count;

    public Statistic(String id, long count) {
      this.id = id;
      this.count = count;
    }

    public boolean equals(Object o) {
      if (this == o)
        return true;

      if (!(o instanceof Statistic))
        return false;

      Statistic s = (Statistic) o;

      return (this.id.equals(s.id));
    }

    public int hashCode() {
      return id.hashCode();
    }
  }

}

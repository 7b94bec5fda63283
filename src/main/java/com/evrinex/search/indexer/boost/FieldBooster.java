package com.evrinex.search.indexer.boost;

import com.evrinex.search.metrics.Metric;
import com.evrinex.seek.common.entry.Entry;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Field;

/**
 * This class is responsible for the boosting the documents using different parameters
 * 
 */
public class FieldBooster {
  /**
   * Base boost
   */
  public static final float DEFAULT_BOOST = 1.0f;

  /**
   * boosters
   */
  private HashMap<String, AbstractBooster> boosters = new HashMap<String, AbstractBooster>();

  /**
   * Instantiates a fields booster.
   */
  public FieldBooster() {
    boosters.put("boost-wordcount", new DescriptionBooster("com.evrinex.indexer.booster.ngrams"));
    boosters.put("boost-attrs", new AttributeBooster("com.evrinex.indexer.booster.attributes"));
    boosters.put("boost-thumb", new ThumbnailBooster("com.evrinex.indexer.booster.thumbnail"));
    boosters.put("boost-downloads", new DownloadBooster("com.evrinex.indexer.booster.downloads"));
    boosters.put("boost-categorydepth", new CategoryDepthBooster("com.evrinex.indexer.booster.categorydepth"));
  }

  /**
   * 
   * Gets the boost for the given entry and field.
   * 
   * @param entry
   *          the entry
   * @param field
   *          the field
   * @return the boost
   */
  public float getBoost(Entry entry, Field field) {
    // The result is always 1.0 plus the sum of every registered booster. A disabled booster adds
    // 0.
    float totalBoost = DEFAULT_BOOST;

    Metric metric = new Metric("index-boost");
    metric.addField("entry-id", entry.getId());
    try {
      metric.addField("field-name", field.name());
      // field.stringValue() must not be null, so only fields that hold string values can be
      // passed.
      metric.addField("field-length", String.valueOf(field.stringValue().length()));

      // HashMap iteration order is unspecified. It only changes the order of metric fields, not
      // the sum.
      for (Map.Entry<String, AbstractBooster> booster : boosters.entrySet()) {
        float boost = 0.0f;
        if (booster.getValue() != null) {
          boost = booster.getValue().getBoost(entry);
        }
        totalBoost += boost;
        metric.addField(booster.getKey(), Float.toString(boost));
      }
      metric.addField("boost-total", Float.toString(totalBoost));
    } finally {
      // The metric is recorded even when a booster throws, which leaves it without the total.
      metric.record();
    }
    return totalBoost;
  }
}

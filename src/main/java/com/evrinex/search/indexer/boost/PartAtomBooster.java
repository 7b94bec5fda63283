/*
 * Combines six named boosters into one normalized index-time boost for an entry. The constructor
 * registers the boosters and adds up their contributions once. getBoost and getBoostDebug then ask
 * every booster for its score and apply a rule tying the attribute and download scores together.
 * They divide the sum by that total, and getBoostDebug also records each normalized score and the
 * total as a metric.
 */
package com.evrinex.search.indexer.boost;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.metrics.Metric;
import com.evrinex.seek.common.entry.Entry;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller for boost features
 *
 */
public class PartAtomBooster {
	
	public static final float DEFAULT_BOOST = 0f;
	
	/**
	 * Sum of every registered booster's getContribution(), fixed after construction; both boost
	 * methods divide by it, so it must be filled before either runs.
	 */
	private float TOTAL_CONTRIBUTION = 0f;
	
	private HashMap<String, AbstractBooster> boosters = null;
	
	/**
	 * Read as an integer property, 5 when unset, and kept as a float.
	 */
	private static float BOOST_THRESHOLD = 
		PropertiesManager.getProperties().getIntProperty("com.evrinex.indexer.booster.threshold", 5);
	
	public PartAtomBooster() {
		boosters = new HashMap<String, AbstractBooster>();
		boosters.put("boost-wordcount", new DescriptionBooster("com.evrinex.indexer.booster.wordcount"));
		boosters.put("boost-attrs", new AttributeBooster("com.evrinex.indexer.booster.attributes"));
		boosters.put("boost-thumb", new ThumbnailBooster("com.evrinex.indexer.booster.thumbnail"));
		boosters.put("boost-downloads", new DownloadBooster("com.evrinex.indexer.booster.downloads"));	
		boosters.put("boost-categorydepth", new CategoryDepthBooster("com.evrinex.indexer.booster.categorydepth"));	
		boosters.put("boost-manufactured", new ManufacturedBooster("com.evrinex.indexer.booster.manufactured"));	
		
		for (Map.Entry<String, AbstractBooster> booster: boosters.entrySet()) {
			TOTAL_CONTRIBUTION = TOTAL_CONTRIBUTION + booster.getValue().getContribution();
		}
	}

	public static float getBoostThreshold() {
		return BOOST_THRESHOLD;
	}

	public float getBoostDebug(Entry entry) {
		float totalBoost = 0f;		
		
		Metric metric = new Metric("index-boost");
		metric.addField("entry-id", entry.getId());		
		
		HashMap<String,Float> boostResults = new HashMap<String, Float>();
		try {
			for (Map.Entry<String, AbstractBooster> booster: boosters.entrySet()) {
				float boost = DEFAULT_BOOST;
				if (booster.getValue() != null) {
					boost = booster.getValue().getBoost(entry);
				}
				
				boostResults.put(booster.getKey(), boost);
			}
	
			// If either the attribute or the download score is zero, both are forced to zero: for
			// example, attrs 3 and downloads 0 leaves both at 0, so neither adds to the total.
			if ((boostResults.get("boost-attrs") == DEFAULT_BOOST) || (boostResults.get("boost-downloads") == DEFAULT_BOOST)) {
				boostResults.put("boost-downloads", DEFAULT_BOOST);
				boostResults.put("boost-attrs", DEFAULT_BOOST);
			}
			
			for (Map.Entry<String, Float> result: boostResults.entrySet()) {			
				float value = (result.getValue()).floatValue();			
				totalBoost = totalBoost + value;
	
				metric.addField(result.getKey(), Float.toString(value/TOTAL_CONTRIBUTION));
			}
			
			// Example: with contributions summing to 10 and only a thumbnail score of 2, the
			// result is 2 / 10 = 0.2.
			totalBoost = totalBoost/TOTAL_CONTRIBUTION;
					
			metric.addField("boost-total", Float.toString(totalBoost));		
		} finally {
			metric.record();
		}
		
		return totalBoost;
	}
	
	public float getBoost(Entry entry) {
		float totalBoost = 0f;		
		
		
		HashMap<String,Float> boostResults = new HashMap<String, Float>();
		try {
			for (Map.Entry<String, AbstractBooster> booster: boosters.entrySet()) {
				float boost = DEFAULT_BOOST;
				if (booster.getValue() != null) {
					boost = booster.getValue().getBoost(entry);
				}
				
				boostResults.put(booster.getKey(), boost);
			}
	
			if ((boostResults.get("boost-attrs") == DEFAULT_BOOST) || (boostResults.get("boost-downloads") == DEFAULT_BOOST)) {
				boostResults.put("boost-downloads", DEFAULT_BOOST);
				boostResults.put("boost-attrs", DEFAULT_BOOST);
			}
			
			for (Map.Entry<String, Float> result: boostResults.entrySet()) {			
				float value = (result.getValue()).floatValue();			
				totalBoost = totalBoost + value;
			}
			
			totalBoost = totalBoost/TOTAL_CONTRIBUTION;
		
			return totalBoost;
		} finally {
		}	
	}	
}

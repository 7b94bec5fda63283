/*
 * Routes each metric to the MetricsPersister registered under its name, and flushes all of them on
 * demand; close and flush do the same thing.
 */
package com.evrinex.search.metrics.persistence;

import com.evrinex.search.metrics.Metric;

import java.util.Map;
import java.util.Map.Entry;

public class MetricPersistence {

    private Map<String, MetricsPersister> persisters;

    public MetricPersistence(Map<String, MetricsPersister> persisters) {
        this.persisters = persisters;
    }

    public void save(Metric metric) throws MetricPersistenceException {
    	
    	// Lookup uses the exact name: a metric named "download" needs the key "download", or save
    	// throws instead of dropping it.
    	MetricsPersister persister = this.persisters.get(metric.getName());
    	if (null == persister){
    		throw new MetricPersistenceException("no metric persister for metric type '" + metric.getName() + "'.");
    	}
    	persister.persist(metric);
    }
    
    public void close(){
    	doFlush();
    }
    
    public void flush() {
    	doFlush();
    }
    
    /**
     * Synchronized, so two flushes on this object never overlap; an exception from one persister
     * ends the loop.
     */
    private synchronized void doFlush(){
    	for (Entry<String, MetricsPersister> e : this.persisters.entrySet()) {
			MetricsPersister persister = e.getValue();
			persister.flush();
		}
    }

}

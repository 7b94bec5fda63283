/*
 * Writes one Metric, and sends out whatever writes it has buffered.
 */
package com.evrinex.search.metrics.persistence;

import com.evrinex.search.metrics.Metric;

public interface MetricsPersister {

    public void persist(Metric metric);
    
    public void flush();

}

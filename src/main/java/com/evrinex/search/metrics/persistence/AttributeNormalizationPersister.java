/*
 * Stores an attribute normalization metric as one row. The row holds the three common columns from
 * BaseMetricsPersister, then the primitive attribute, the normalized attribute and the failure
 * reason, each read as a string. The order of parameters in addMetricParameters must match the
 * order in which persist fills the array.
 */
package com.evrinex.search.metrics.persistence;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.Metric.Status;

import java.sql.Types;
import java.util.HashMap;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public class AttributeNormalizationPersister extends BaseMetricsPersister {

    public AttributeNormalizationPersister(Persister persister) {
         super(persister);
    }
    

    @Override
    public void addMetricParameters() {
        // These three come after the three common parameters, so a row has six values and this
        // class fills indices 3 to 5.
        this.strategy.addParameter(new SqlParameter("primitiveAttribute", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("normalizedAttribute", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("reason", Types.LONGVARCHAR));
    }

    @Override
	public void persist(HashMap<String, Object> fields, Object[] values, int iValue,
			KeyHolder hoder) {
    	
    	// iValue arrives as 3, because the slots before it already hold the timestamp, elapsed
    	// time and status.
    	values[iValue++] = this.getStringValue(fields, "primitive-attribute"); 
        
        values[iValue++] = this.getStringValue(fields, "normalized-attribute");
        
        values[iValue++] = this.getStringValue(fields, "fail-reason");
        
        // With no key holder, no generated key is asked for and the row goes to the strategy like
        // any other.
        this.strategy.persist(values, null);
		
	}
    
    /**
     * Sample run: initialise the framework, fetch the "normalizeAttributePersister" bean, and
     * persist one metric with every field set.
     */
    public static void main(String[] args) {
        try {
            Initializer.init();
            
            AttributeNormalizationPersister persister = (AttributeNormalizationPersister)Spring.getBean("normalizeAttributePersister");
            
            // The metric name matters only to MetricPersistence.save, which looks persisters up by
            // it; calling persist directly bypasses that lookup.
            Metric metric = new Metric("normalize-attribute");
            
            metric.setStatus(Status.Success);
            metric.addField("primitive-attribute", "primitive");
            metric.addField("normalized-attribute", "normalized");
            metric.addField("fail-reason", "unmapped");
            
            persister.persist(metric);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

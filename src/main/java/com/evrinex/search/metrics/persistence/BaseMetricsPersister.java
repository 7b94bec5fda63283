/*
 * Turns a Metric into one positional array of SQL values and passes it to a Persister. The
 * constructor declares timestamp, elapsed time and status first, then lets the subclass declare
 * its own parameters. persist merges context and metric fields into one map, fills the first three
 * slots, and calls the subclass's persist with the next index. Subclasses must fill values in the
 * same order they declared them.
 */
package com.evrinex.search.metrics.persistence;

import com.evrinex.search.metrics.IMetricContext;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricField;
import com.evrinex.search.metrics.model.IMetricFields;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseMetricsPersister implements MetricsPersister {

	protected Persister strategy;
	
	public BaseMetricsPersister() {
		
	}
	
	public BaseMetricsPersister(Persister strategy) {
		this.strategy = strategy;
		// This runs inside the constructor, so a subclass override of initialize or
		// addMetricParameters runs before that subclass's own fields are assigned.
		this.initialize();
	}
	
	public void initialize() {
		this.strategy.addParameter(new SqlParameter("timestamp", Types.TIMESTAMP));
        this.strategy.addParameter(new SqlParameter("elapsedTime", Types.DOUBLE));
        this.strategy.addParameter(new SqlParameter("status", Types.VARCHAR));
		
		addMetricParameters();
	}
	
	@Transactional
    public void persist(Metric metric) {
		
		HashMap<String, Object> fields = new HashMap<String, Object>();
		// The web values (remote-ip, uid, referer ...) come in the metric's contexts; its own fields win.
		if (metric.getContexts() != null) {
			for (IMetricContext context : metric.getContexts()) {
				for (Map.Entry<IMetricFields, String> e : context.getFields().entrySet()) {
					fields.put(e.getKey().toString(), e.getValue());
				}
			}
		}
		for (MetricField field : metric.getFields()) {
			fields.put(field.getName(), field.getValue());
		}
		
		int iValue = 0;
        // The length is the total declared count: for example, 3 common plus 3 for
        // AttributeNormalizationPersister gives 6.
        Object[] values = new Object[this.strategy.getParameterCount()];
        KeyHolder keyholder = new GeneratedKeyHolder();

        values[iValue++] = new Date(metric.getStartTime());
        values[iValue++] = metric.getElapsedTime();
        // The status must be set, because name() is called on it.
        values[iValue++] = metric.getStatus().name();
        
        persist(fields, values, iValue, keyholder);
       
    }
	
	public abstract void addMetricParameters();

	public abstract void persist(HashMap<String, Object> fields, Object[] values,
			int iValue, KeyHolder keyholder);
	
	public void flush() {
		this.strategy.flush();
	}
	
	/**
	 * Missing or non-String values become "" and never null. A name missing as given is looked up in
	 * lower case, as the contexts name uid, uuid and source.
	 */
	protected String getStringValue(HashMap<String, Object> fields, String name){
		// Example: with no "UID" key but a "uid" key holding "u1", this finds "u1". A "UID" key
		// present with a null value returns "" without trying the lower-case name.
		Object val = fields.containsKey(name) ? fields.get(name) : fields.get(name.toLowerCase());
		if (null != val && val instanceof String){
			return (String)val;
		}
		return "";
	}
	
	/**
	 * Unlike getStringValue, there is no lower-case fallback, and a non-Integer value such as a
	 * Long or "10" gives 0.
	 */
	protected Integer getIntValue(HashMap<String, Object> fields, String name){
		Object val = fields.get(name);
		if (null != val && val instanceof Integer){
			return (Integer)val;
		}
		return 0;
	}
}

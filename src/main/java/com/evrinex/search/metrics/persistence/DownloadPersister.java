/*
 * Stores one download event per metric. After the three common columns come nine strings: client
 * address, user id, url, feed and entry ids, manufacturer, file type, mfd id and download type.
 * Values come from the merged field map, so a field set on the metric replaces the same key from a
 * context. Any missing key is stored as "".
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

public class DownloadPersister extends BaseMetricsPersister {

    public DownloadPersister(Persister persister) {
        super(persister);
    }
    
    @Override
    public void addMetricParameters() {
        // Nine parameters after the three common ones make twelve, at indices 3 to 11; the order
        // here must match the order of writes in persist.
        this.strategy.addParameter(new SqlParameter("ip", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("uid",  Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("url", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("feedId", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("entryId", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("manufacturer", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("filetype", Types.VARCHAR));
        // Parameter names and field keys differ: mfd_id comes from "mfd-id", type from
        // "download-type" and ip from "remote-ip".
        this.strategy.addParameter(new SqlParameter("mfd_id", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("type", Types.VARCHAR));
    }

    @Override
	public void persist(HashMap<String, Object> fields, Object[] values, int iValue,
			KeyHolder keyholder) {
		
    	// iValue is 3 here, after the common timestamp, elapsed time and status.
    	values[iValue++] = this.getStringValue(fields, "remote-ip"); 
        
        // "UID" as the log healer names it, or "uid" as the web context does.
        values[iValue++] = this.getStringValue(fields, "UID");
        
        values[iValue++] = this.getStringValue(fields, "url");
        
        values[iValue++] = this.getStringValue(fields, "feed-id");
        
        values[iValue++] = this.getStringValue(fields, "entry-id");
        
        values[iValue++] = this.getStringValue(fields, "manufacturer");
        
        values[iValue++] = this.getStringValue(fields, "filetype");
        
        values[iValue++] = this.getStringValue(fields, "mfd-id");
        
        values[iValue++] = this.getStringValue(fields, "download-type");
        
        // With no key holder, a BatchPersister queues the row until the batch fills or flush is
        // called.
        this.strategy.persist(values, null);
        
	}
    
    /**
     * Sample run: the same metric is persisted five times, giving five identical rows.
     */
    public static void main(String[] args) {
        try {
            Initializer.init();
            
            DownloadPersister persister = (DownloadPersister)Spring.getBean("downloadPersister");
            
            Metric metric = new Metric("download");
            metric.setStatus(Status.Success);
            metric.addField("remote-ip", "127.0.0.1");
            metric.addField("UID", "uid");
            metric.addField("url", "url");
            metric.addField("feed-id", "feedid");
            metric.addField("entry-id", "entryid");
            metric.addField("manufacturer", "manufacturer");
            metric.addField("filetype", "filetype");
            metric.addField("mfd-id", "mfd_id");
            metric.addField("download-type", "idrop");
            
            persister.persist(metric);
            persister.persist(metric);
            persister.persist(metric);
            persister.persist(metric);
            persister.persist(metric);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

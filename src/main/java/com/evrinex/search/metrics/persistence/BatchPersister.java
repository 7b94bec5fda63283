/*
 * Wraps Spring's BatchSqlUpdate. Rows passed without a key holder are queued and sent in batches
 * of bufferSize; rows passed with one run immediately so generated keys can be read. count tracks
 * declared parameters so callers can size their value arrays.
 */
package com.evrinex.search.metrics.persistence;

import javax.sql.DataSource;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.jdbc.support.KeyHolder;

public class BatchPersister implements Persister {

    private BatchSqlUpdate updater;
    private int count;
    private int bufferSize;

    public BatchPersister(int bufferSize, String sqlStatement, DataSource dataSource) {
        this.updater = new BatchSqlUpdate(dataSource, sqlStatement);
        this.setBufferSize(bufferSize);
        this.updater.setReturnGeneratedKeys(true);

    }

    public int getParameterCount() {
        return this.count;
    }

    public void addParameter(SqlParameter parameter) {
        this.updater.declareParameter(parameter);
        // Counted here because callers rely on getParameterCount to size the value arrays.
        this.count++;
    }

    public void persist(Object[] params, KeyHolder keyholder) {
        if (keyholder != null) {
            this.updater.update(params, keyholder);
        } else {
            this.updater.update(params);
        }
    }

    public void flush() {
        this.updater.flush();
    }

    public void setBufferSize(int size) {
        // The batch size is the number of queued rows that triggers a send; flush sends whatever
        // remains.
        this.bufferSize = size;
        this.updater.setBatchSize(size);
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

}

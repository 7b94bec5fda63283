/*
 * Positional SQL writer: parameters are declared in order, then value arrays of
 * getParameterCount() length are passed in that same order.
 */
package com.evrinex.search.metrics.persistence;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public interface Persister {

    public void setBufferSize(int size);
    
    public int getBufferSize();

    public void addParameter(SqlParameter parameter);

    public int getParameterCount();

    public void persist(Object[] params, KeyHolder keyholder);

    public void flush();
}

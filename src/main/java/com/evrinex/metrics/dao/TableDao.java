/*
 * Binds a DAO to one table name that can be set and read at runtime.
 */
package com.evrinex.metrics.dao;

public interface TableDao extends Dao {
	
	void setTable(String tableName);
	
	String getTable();
}

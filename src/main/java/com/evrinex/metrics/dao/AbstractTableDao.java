/*
 * Base for DAOs bound to one table: a subclass passes the table name and JdbcTemplate to the
 * constructor, and either can be swapped later through its setter.
 */
package com.evrinex.metrics.dao;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Holds the table name and the JdbcTemplate of a table DAO.
 */
public abstract class AbstractTableDao implements TableDao {

	/**
	 * Not final, so setTable can point the DAO at another table after construction.
	 */
	private String table;

	private JdbcTemplate jdbcTemplate;

	protected AbstractTableDao(String tableName, JdbcTemplate jdbcTemplate) {
		this.table = tableName;
		this.jdbcTemplate = jdbcTemplate;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String tableName) {
		this.table = tableName;
	}
}

/*
 * Lets a DAO receive and expose the JdbcTemplate that runs its queries.
 */
package com.evrinex.metrics.dao;

import org.springframework.jdbc.core.JdbcTemplate;

public interface Dao {

	void setJdbcTemplate(JdbcTemplate jdbcTemplate);

	JdbcTemplate getJdbcTemplate();
}

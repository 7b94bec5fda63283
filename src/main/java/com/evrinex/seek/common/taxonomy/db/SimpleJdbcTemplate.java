package com.evrinex.seek.common.taxonomy.db;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SimpleJdbcTemplate is a generic jdbc template.  Simple object access classes
 * can extend this class whenever they need to use data-access.
 */
public class SimpleJdbcTemplate
{
    /**
     * Stays null until setJdbcTemplate is called, so getJdbcTemplate returns null for any instance
     * the container has not injected.
     */
    protected JdbcTemplate jdbcTemplate;

    /**
     * Dependency injection for the jdbcTemplate object.
     * @param jdbcTemplate the injected jdbcTemplate object.
     */
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }
    
    public JdbcTemplate getJdbcTemplate() {
    	return jdbcTemplate;
    }
}

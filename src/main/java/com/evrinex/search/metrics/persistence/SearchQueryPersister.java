/*
 * Persists a search query across a main table and three sub-tables. persist writes the main row,
 * which is the common columns plus ip, uid, uuid, referer and source, with a key holder. It then
 * passes the same field map and holder to the parameter, misc and filter persisters, which put the
 * generated key first in their own rows. flush does the main table first, then the three
 * sub-tables. Each sub-persister is injected with its own Persister and parameter list.
 */
package com.evrinex.search.metrics.persistence;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.Metric.Status;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public class SearchQueryPersister extends BaseMetricsPersister {

	private static Logger LOGGER = Logger.getLogger(SearchQueryPersister.class);

	/**
	 * These are called with null values and index 0, not through persist(Metric), so their rows
	 * carry no timestamp, elapsed time or status.
	 */
	private SearchQueryParamPersister searchQueryParamPersister;
	private SearchQueryMiscPersister searchQueryMiscPersister;
	private SearchQueryFilterPersister searchQueryFilterPersister;

	public SearchQueryPersister(Persister searchQueryPersister,
			SearchQueryParamPersister searchQueryParamPersister,
			SearchQueryMiscPersister searchQueryMiscPersister,
			SearchQueryFilterPersister searchQueryFilterPersister) {
		super(searchQueryPersister);
		this.searchQueryParamPersister = searchQueryParamPersister;
		this.searchQueryMiscPersister = searchQueryMiscPersister;
		this.searchQueryFilterPersister = searchQueryFilterPersister;
	}

	public void addMetricParameters() {
		// Five parameters after the three common ones make eight values, at indices 3 to 7.
		this.strategy.addParameter(new SqlParameter("ip", Types.VARCHAR));
		this.strategy
				.addParameter(new SqlParameter("uid", Types.VARCHAR));
		this.strategy
				.addParameter(new SqlParameter("uuid", Types.VARCHAR));
		this.strategy.addParameter(new SqlParameter("referer",
				Types.VARCHAR));
		this.strategy
				.addParameter(new SqlParameter("source", Types.VARCHAR));
	}

	@Override
	public void persist(HashMap<String, Object> fields, Object[] values,
			int iValue, KeyHolder keyholder) {

		// "UID", "UUID" and "Source" as the log healer names them, or in lower case as the web context does.
		values[iValue++] = this.getStringValue(fields, "remote-ip");

		values[iValue++] = this.getStringValue(fields, "UID");

		values[iValue++] = this.getStringValue(fields, "UUID");

		values[iValue++] = this.getStringValue(fields, "referer");

		values[iValue++] = this.getStringValue(fields, "Source");

		// Given a key holder, a BatchPersister runs this insert at once instead of queuing it, so
		// the generated key exists before the sub-rows are built.
		this.strategy.persist(values, keyholder);

		// Throws if the holder does not hold a single generated key, before any sub-row is
		// written.
		keyholder.getKey().intValue();

		// The sub tables reference the generated key of the main row.
		this.searchQueryParamPersister.persist(fields, null, 0, keyholder);
		this.searchQueryMiscPersister.persist(fields, null, 0, keyholder);
		// Parameters and misc add one row each; filters add one row per valid filter, possibly
		// none.
		this.searchQueryFilterPersister.persist(fields, null, 0, keyholder);

	}

	@Override
	public void flush() {

		// Caught so that a failure here does not skip the sub-table flushes; a failure in one of
		// those propagates and skips the ones after it.
		try {
			this.strategy.flush();
		} catch (Throwable t) {
			LOGGER.error(
					"Search Query main table fail to flush, but continue to flush the sub tables.",
					t);
		}

		this.searchQueryParamPersister.flush();
		this.searchQueryMiscPersister.flush();
		this.searchQueryFilterPersister.flush();
	}

	/**
	 * Sample run: one metric with fields for all four tables and a single filter "material:wood",
	 * then a flush.
	 */
	public static void main(String[] args) {
		try {
			Initializer.init();

			SearchQueryPersister persister = (SearchQueryPersister) Spring
					.getBean("searchQueryPersister");

			Metric metric = new Metric("search-query");
			metric.setStatus(Status.Success);
			metric.addField("remote-ip", "127.0.0.1");
			metric.addField("UID", "uid");
			metric.addField("UUID", "uuid");
			metric.addField("referer", "referer");
			metric.addField("Source", "source");

			metric.addField("keywords", "casement windows");
			metric.addField("category", "category");
			metric.addField("canonicalCategory", "canonical");
			metric.addField("encoder", "canonical");

			metric.addField("hits", 10);
			metric.addField("maxResults", 10);
			metric.addField("startAt", 0);
			metric.addField("cached", "yes");
			metric.addField("query-language", "en");
			metric.addField("sortDir", "asc");
			metric.addField("sortKey", "manuf");

			ArrayList<String> filters = new ArrayList<String>();
			filters.add("material:wood");

			metric.addField("filters", filters);

			persister.persist(metric);
			persister.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

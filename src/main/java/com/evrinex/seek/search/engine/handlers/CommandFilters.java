/*
 * Handles the Filters network command. It reads a serialized query from the first parameter,
 * parses its URL-decoded text into a Lucene query, runs the search and collects filters from the
 * hits. The filters are bucketized with a fixed bucketizer type and the query's bin, count and
 * spread cut-off settings, then sorted and sent back as an encoded FiltersResponse. Each reply,
 * success or failure, is an int length followed by that many bytes, and each failure is logged
 * before the reply is written.
 */
package com.evrinex.seek.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.response.FiltersResponse;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.seek.search.engine.filters.BucketizerFactory;
import com.evrinex.seek.search.engine.filters.Filter;
import com.evrinex.seek.search.engine.filters.FiltersCollector;
import com.evrinex.seek.search.engine.filters.SorterFactory;
import com.evrinex.seek.search.engine.filters.SorterType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;

public class CommandFilters implements INetServerCommandHandler {
	public static final String COMMAND_FILTERS = "Filters";
	/**
	 * Bucketizer type passed to BucketizerFactory on every request; the query cannot choose
	 * another.
	 */
	private static final String DEFAULT_BUCKETIZER_TYPE = "SD";

	private static final Logger LOGGER = Logger.getLogger(CommandFilters.class);
	
	@Override
	public String usage() {
		return COMMAND_FILTERS + "<serialized search query>";
	}

	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		try {
			if ((params == null || params.length < 1) && ds != null) {
				writeErrorMessage(NetServer.STANDARD_FAILURE_MESSAGE + " - " + this.usage(), ds);
				return;
			}
			
			Query query = Query.fromXML(params[0]);
			if (query == null) {
				LOGGER.error("Failed to execute the command " + CommandFilters.COMMAND_FILTERS);
				writeErrorMessage(NetServer.STANDARD_FAILURE_MESSAGE + " - " + 
						"Could not deserialize query xml", ds);
				return;
			}

			org.apache.lucene.search.Query luceneQuery = null;
			try {
				// Exceptions from decoding or from preParse are not ParseException, so they reach
				// the outer catch rather than this inner one.
				String decodedQueryStr = URLDecoder.decode(query.getQuery(), Constants.DEFAULT_ENCODING);
				decodedQueryStr = Query.preParse(decodedQueryStr);
				QueryParser parser = SearchUtil.getQueryParser(decodedQueryStr);
				luceneQuery = parser.parse(decodedQueryStr);
			} catch (ParseException pe) {
				LOGGER.error("query parsing failed " + COMMAND_FILTERS, pe);
				writeErrorMessage(NetServer.STANDARD_FAILURE_MESSAGE + " - " + pe.getMessage(), ds);
				return;
			}

			Map<String, Filter> filtersMap = FiltersCollector.getFilters(LuceneSearchEngine.getInstance().searchNew(luceneQuery));
			try {
				filtersMap = BucketizerFactory.getBucketizer(DEFAULT_BUCKETIZER_TYPE)
						.bucketize(filtersMap, query.getBin(), query.canIncludeCount(), query.getSpreadCutOff());
			} catch (FactoryException e) {
				LOGGER.error(e);
				writeErrorMessage(NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage(), ds);
				return;
			}

			try {
				// The sorter comes from the query's sortBy value, with SorterType.NAME passed as
				// the second argument.
				TreeMap<String, Filter> sortedMap = SorterFactory.getSorter(query.getSortBy(), SorterType.NAME).sort(filtersMap);
				byte[] response = new FiltersResponse(sortedMap).toBytes(Constants.DEFAULT_ENCODING);
				// The length prefix is the byte count of the encoded response, so the reader knows
				// how many bytes to consume.
				ds.writeInt(response.length);
				ds.write(response);
				ds.flush();
			} catch (FactoryException e) {
				LOGGER.error(e);
				writeErrorMessage(NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage(), ds);
				return;
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute the command " + COMMAND_FILTERS, e);
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			// Unlike writeErrorMessage, this path tolerates a null stream and does not flush.
			if (ds != null) {
				ds.writeInt(msg.length());
				ds.writeBytes(msg);
			}
		}
	}
	
	/**
	 * writeBytes writes only the low byte of each char, so the prefix taken from msg.length()
	 * equals the number of bytes written.
	 */
	private static void writeErrorMessage(String msg, DataOutputStream ds) throws IOException {
		ds.writeInt(msg.length());
		ds.writeBytes(msg);
		ds.flush();
	}
}

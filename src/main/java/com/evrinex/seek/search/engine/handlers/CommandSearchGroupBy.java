/*
 * Handles the SearchGroupBy command. It parses the serialized query, collects matching documents
 * through a LuceneGroupByHitCollector and asks the search engine for the attribute infos of those
 * hits under a fixed attribute. It replies with one page of those infos, chosen by the query's
 * startAt and maxResults, as an encoded GetAttributesInfoResponse that also carries the full
 * count. Replies are an int length followed by the bytes.
 */
package com.evrinex.seek.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.lucene.LuceneGroupByHitCollector;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.GetAttributesInfoResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.seek.histogram.AttributeInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;

public class CommandSearchGroupBy implements INetServerCommandHandler {

	public static final Logger LOGGER = Logger
			.getLogger(CommandSearchGroupBy.class);
	public static final String COMMAND_GROUP_BY = "SearchGroupBy";

	@Override
	public void execute(String[] params, DataOutputStream out)
			throws IOException {
		// Apart from the cases caught below, exceptions propagate out of execute and no
		// failure message is written.
		LOGGER.info("Querying : " + params[0]);
		StopWatch watch = new StopWatch();
		watch.start();

		String decodedQuery = null;
		String preParsedQuery = null;
		Query seekQuery = Query.fromXML(params[0]);
		if (seekQuery != null) {
			decodedQuery = URLDecoder.decode(seekQuery.getQuery(),
					Constants.DEFAULT_ENCODING);

			try {
				preParsedQuery = Query.preParse(decodedQuery);
			} catch (InvalidQueryException e) {
				LOGGER.error("Could not preparse query. q = " + decodedQuery);
				writeInvalidQuery(out);
				return;
			}
		} else {
			// A query that cannot be deserialized gets the same invalid-query reply as one that
			// fails preParse.
			LOGGER.error("Could not read query. q = " + params[0]);
			writeInvalidQuery(out);
			return;
		}

		org.apache.lucene.search.Query q = null;
		try {
			QueryParser parser = SearchUtil.getQueryParser(preParsedQuery);
			q = parser.parse(preParsedQuery);
		} catch (ParseException pe) {
			LOGGER.error("query parsing failed " + COMMAND_GROUP_BY, pe);
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - "
					+ pe.getMessage();
			out.writeInt(msg.length());
			out.writeBytes(msg);
			out.flush();
			return;
		}

		ISearchEngine se = LuceneSearchEngine.getInstance();
		LuceneGroupByHitCollector collector = new LuceneGroupByHitCollector();
		se.searchNew(collector, q);

		List<Pair<Integer, Float>> hits = collector.getSearchedDocs();
		List<AttributeInfo> attributeInfos = new ArrayList<AttributeInfo>();
		//groupBy is hard-coded to manufacturer
		attributeInfos.addAll(se.getAttributeInfoSet("manufacturer", hits));
		
		int startIndex = seekQuery.getStartAt();
		int count = seekQuery.getMaxResults();
		// Paging is clamped to the list. With 7 infos, startAt 5 and maxResults 10, count drops to
		// 2 and the page is items 5 and 6. startAt 9 resets to 0 and count becomes 7, while
		// startAt equal to the size gives an empty page.
		if (seekQuery.getStartAt() > attributeInfos.size()) {
			startIndex = 0;
		}
		if (startIndex + count > attributeInfos.size()) {
			count = attributeInfos.size() - startIndex;
		}

		// The count passed is the full list size, not the size of the page.
		SeekResponse sr = new GetAttributesInfoResponse(attributeInfos.size(),
				"manufacturer", attributeInfos.subList(startIndex, startIndex + count));
		byte[] xml = sr.toBytes(Constants.DEFAULT_ENCODING);
		out.writeInt(xml.length);
		out.write(xml);
		out.flush();

	}

	/**
	 * Sends an ErrorResponse framed like every other reply. It serves both queries that cannot be
	 * deserialized and those that fail preParse.
	 */
	private static void writeInvalidQuery(DataOutputStream out) throws IOException {
		ErrorResponse errorResponse = new ErrorResponse(
				"This is not a valid query");
		byte[] xml = errorResponse.toBytes(Constants.DEFAULT_ENCODING);
		out.writeInt(xml.length);
		out.write(xml);
		out.flush();
	}

	@Override
	public String usage() {
		// Returns an empty string, so a caller showing usage gets no text for this command.
		return "";
	}

}

/*
 * Handles the Search command. It parses the serialized query in the first parameter, runs it
 * through the Lucene search engine and replies with one page of lightweight entries plus the total
 * hit count, as an encoded SearchResponse. The page comes either straight from Lucene's hit order
 * or, when the query names a sort field, from SearchResultsSorter. When the class loads, it reads
 * a sorter preference list from the index template. Every reply is an int length followed by the
 * bytes.
 */
package com.evrinex.seek.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.seek.indexer.template.model.IndexTemplate;
import com.evrinex.seek.indexer.template.util.TemplateUtils;
import com.evrinex.seek.search.engine.sorter.SearchResultsSorter;
import com.evrinex.seek.search.entry.facade.LiteEntry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;

public class CommandSearch implements INetServerCommandHandler {

	public static final String SORT_BY_RELEVANCY = "relevancy";
	
	private static final Logger LOGGER = Logger.getLogger(CommandSearch.class);
	public static final String COMMAND_SEARCH = "Search";
	
	/**
	 * Filled once by the static initializer; stays empty when the template has no sorters or
	 * cannot be read.
	 */
	private static final List<String> SORTER_PREFERENCE_LIST = new ArrayList<String>();
	
	static {
		try {
			// Runs when the class loads. Any exception is logged as a warning so the class still
			// loads, and blank sorter names are dropped.
			IndexTemplate template = TemplateUtils.getTemplate(null);
			if (template == null || template.sorting == null || (template.sorting.sorters == null || template.sorting.sorters.isEmpty())) {
				LOGGER.info("No sort order list in index template");
			} else {
				for (String sorter : template.sorting.sorters) {
					if (!StringUtil.isEmpty(sorter)) {
						SORTER_PREFERENCE_LIST.add(sorter);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Could not get sorter order preference list from index template" ,e);
		}
	}
	
	@Override
	public String usage() {
		return "Search - <SearchQuery.toURL()>";
	}


	@Override
	public void execute(String[] params, DataOutputStream out) throws IOException {
		try {
			// params is read without a null or length check, so a missing parameter ends in the
			// outer catch.
			LOGGER.info("Querying : " + params[0]);
			StopWatch watch = new StopWatch();
			watch.start();

			String decodedQuery = null;
			String preParsedQuery = null;
			Query seekQuery = Query.fromXML(params[0]);
			// When fromXML returns null, preParsedQuery stays null and is still handed to the
			// parser below.
			if (seekQuery != null) {
				decodedQuery = URLDecoder.decode(seekQuery.getQuery(), Constants.DEFAULT_ENCODING);
				
				try {
					preParsedQuery = Query.preParse(decodedQuery);
				} catch (InvalidQueryException e) {
					LOGGER.error("Could not preparse query. q = " + decodedQuery);
					ErrorResponse errorResponse = new ErrorResponse("This is not a valid query");
					byte[] xml = errorResponse.toBytes(Constants.DEFAULT_ENCODING);
					out.writeInt(xml.length);
					out.write(xml);
					out.flush();
					return;
				}
			}
			
			org.apache.lucene.search.Query q = null;
			try {
				QueryParser parser  = SearchUtil.getQueryParser(preParsedQuery);
				q = parser.parse(preParsedQuery);
			} catch (ParseException pe) {
				LOGGER.error("query parsing failed " + COMMAND_SEARCH, pe);
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + pe.getMessage();
				out.writeInt(msg.length());
				out.writeBytes(msg);
				out.flush();
				return;
			}
			
			ISearchEngine se = LuceneSearchEngine.getInstance();
			Hits hits = se.searchNew(q);
			
			ArrayList<Entry> entries = new ArrayList<Entry>();
			int numberOfHits = hits.length();
			Double spanTime = new Double(watch.getTimeElapsed() / 1000.0);
			LOGGER.info("Searching (only)" + seekQuery.getQuery() + " took "
					+ spanTime.doubleValue() + " search Found - " + numberOfHits);
			int ctr = 0;

			if (numberOfHits > 0) {
				if (StringUtil.isEmpty(seekQuery.getSortBy())) {
					// Paging by position: startAt 10 and maxResults 5 takes hits 10 through 14, or
					// fewer if the hits run out. Because ctr is compared with !=, a maxResults of
					// 0 takes nothing and a negative one takes every remaining hit.
					for (int i = seekQuery.getStartAt(); i < hits.length()  && ctr != seekQuery.getMaxResults(); ctr++, i++) {
						Document doc = hits.doc(i);
						Entry e = LiteEntry.getLiteEntry(doc);
						entries.add(e);
					}
					//if user selected a sort field, sort search results
				} else {
					SortedSet<Pair<Document, Integer>> sortedDocs = SearchResultsSorter.sortSearchHits(hits,
							seekQuery.getSortBy(), seekQuery.getSortOrder());
					Iterator<Pair<Document, Integer>> docItr = sortedDocs.iterator();
					int nResultsCounter = 0;
					// The sorted set cannot be indexed. ctr counts every document walked so the
					// first startAt are skipped, while nResultsCounter counts only those kept.
					while(docItr.hasNext() && nResultsCounter != seekQuery.getMaxResults()) {
						Document doc = docItr.next().getKey();
						if(ctr>=seekQuery.getStartAt()) {
							Entry e = LiteEntry.getLiteEntry(doc);
							entries.add(e);
							nResultsCounter++;
						}
						ctr++;
					}
				}
			}

			SearchResponse sr = new SearchResponse(entries);
			// The result count is the total number of hits, not the size of the returned page.
			sr.setResultCount(numberOfHits);
			byte[] xml = sr.toBytes(Constants.DEFAULT_ENCODING);
			out.writeInt(xml.length);
			out.write(xml);
			out.flush();
			
		} catch (Exception e) {
			LOGGER.error("Failed to execute the command "+COMMAND_SEARCH, e);
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			// Same length-prefixed frame as the parse failure above; writeBytes writes one byte
			// per char, so msg.length() matches the bytes sent.
			out.writeInt(msg.length());
			out.writeBytes(msg);
			out.flush();
		}
	}
}

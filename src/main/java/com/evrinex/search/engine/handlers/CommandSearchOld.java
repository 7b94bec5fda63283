/*
 * Deprecated search handler that runs a URL-encoded SearchQuery and replies with a page of results
 * as XML. The query is decoded and run on the Lucene engine, and the search time and hit count are
 * logged. A detail formatter is chosen when the query filters on "ID", otherwise the default
 * formatter is used. The formatted page gets the total hit count, is marshalled to XML, and is
 * sent as an int byte count followed by the bytes, then flushed. Any exception is logged and
 * answered with the standard failure message.
 */
package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.search.engine.result.IResultCollector;
import com.evrinex.search.engine.result.IResultFormatter;
import com.evrinex.search.engine.result.ISearchResult;
import com.evrinex.search.engine.result.ResultFormatterDefault;
import com.evrinex.search.engine.result.ResultFormatterDetails;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

@Deprecated
public class CommandSearchOld implements INetServerCommandHandler 
{
	private static final Logger LOGGER = Logger.getLogger(CommandSearchOld.class);
	
	public static final String COMMAND_SEARCH_OLD = "SearchOld";
	
	@Override
	public String usage()
	{
		return COMMAND_SEARCH_OLD+" - <SearchQuery.toURL()>";
	}
	
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException
	{
		
		try
		{
			String query = params[0];
			
			ISearchEngine se = LuceneSearchEngine.getInstance();
			
			SearchQuery searchQuery = new SearchQuery();
			searchQuery.fromURL(query);
			String decodedQuery = searchQuery.toString();
						
			LOGGER.info("Querying : "+decodedQuery);
			StopWatch watch = new StopWatch();
			watch.start();
			
			IResultCollector results = se.search(searchQuery);
			// Unlike the drill-down handler, only the search itself is timed here. Formatting and
			// writing are excluded.
			Double spanTime = new Double(watch.getTimeElapsed()/1000.0);
			LOGGER.info("Searching "+decodedQuery+" took "+spanTime+" s. Found - "+results.getDocCount());
			
			IResultFormatter formatter = null;
			
			// A query that filters on "ID" gets the detailed formatter; every other query gets the
			// default one.
			if(searchQuery.containsFilter("ID"))
			{
				formatter = new ResultFormatterDetails();
			}
			else
			{
				formatter = new ResultFormatterDefault();
				
			}
			
			// The page runs from the query's start offset for at most its max results.
			ISearchResult result = formatter.format(results,searchQuery.getStartAtResult(),searchQuery.getMaxResults());
			// The total document count is attached so the client knows how many matches exist
			// beyond the page.
			result.setResultCount(results.getDocCount());
			String xmlStr = XMLIndexMarshaller.getInstance().toXML(result);
			byte[] xml = xmlStr.getBytes(Constants.DEFAULT_ENCODING);			
			ds.writeInt(xml.length);
			ds.write(xml);
			ds.flush();
		}
		catch(Exception e) // general exception 
		{
			LOGGER.error("Failed to execute the command "+COMMAND_SEARCH_OLD, e);
			String msg =NetServer.STANDARD_FAILURE_MESSAGE+" - " + e.getMessage();
			ds.writeInt(msg.length());
			ds.writeBytes(msg);
		}
	}
}

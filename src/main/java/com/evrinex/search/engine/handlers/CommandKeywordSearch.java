/*
 * Runs a simple keyword search over all parameters and replies with the first page of results as
 * XML. The parameters are trimmed and joined with single spaces to form the keyword query, and
 * results are capped at 10. Hits from the Lucene engine are formatted by the default formatter
 * from the query's start offset. The total hit count is attached, and the result is marshalled to
 * XML and sent as an int byte count followed by the bytes. Any exception is logged and answered
 * with the standard failure message.
 */
package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.search.engine.result.IResultCollector;
import com.evrinex.search.engine.result.ISearchResult;
import com.evrinex.search.engine.result.ResultFormatterDefault;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandKeywordSearch implements INetServerCommandHandler 
{
	private static final Logger LOGGER = Logger.getLogger(CommandKeywordSearch.class);
	
	public static final String COMMAND_KISS_SEARCH = "Kiss";
	
	@Override
	public String usage()
	{
		return COMMAND_KISS_SEARCH+" - 'kiss keywords' - Keep it simple search :)";
	}
	
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException
	{
		
		try
		{
			LuceneSearchEngine.getInstance();
			
			SearchQuery query = new SearchQuery();	
			
			StringBuilder builder = new StringBuilder();
			// Each word is trimmed and followed by one space, and the final trim removes the last
			// one. E.g. {" red ", "chair"} gives "red chair".
			for(String s : params)
			{
				builder.append(s.trim()).append(" ");
			}
			
			String keywords = builder.toString().trim();
			query.setKeywordQuery(keywords);
			query.setMaxResults(10);
			
			StopWatch watch = new StopWatch();
			watch.start();
			
			IResultCollector results = LuceneSearchEngine.getInstance().search(query);
			// The start offset is whatever SearchQuery holds by default, since it is not set here,
			// and the page size is the 10 set above.
			ISearchResult result = new ResultFormatterDefault().format(results, query.getStartAtResult(), query.getMaxResults());
			// The total document count is attached so the client sees all matches, not just the
			// page size.
			result.setResultCount(results.getDocCount());
			byte[] xml = XMLIndexMarshaller.getInstance().toXML(result).getBytes(Constants.DEFAULT_ENCODING);
			ds.writeInt(xml.length);
			ds.write(xml);
			// Flushes so the whole reply leaves the stream before the handler returns.
			ds.flush();
		}
		catch(Exception e) // general exception 
		{
			LOGGER.error("Failed to execute the command "+COMMAND_KISS_SEARCH, e);
			String msg =NetServer.STANDARD_FAILURE_MESSAGE+" - " + e.getMessage();
			ds.writeInt(msg.length());
			ds.writeBytes(msg);
		}
	}
}

package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;
import com.evrinex.search.engine.result.DrillDownBuilder;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandGetDrillDowns implements INetServerCommandHandler 
{
	private static final Logger LOGGER = Logger.getLogger(CommandGetDrillDowns.class);
	
	public static final String COMMAND_GET_DRILL_DOWNS = "GetDrillDowns";
	
	@Override
	public String usage()
	{
		return COMMAND_GET_DRILL_DOWNS+" - <SearchQuery.toURL()>";
	}
	
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException
	{
		
		try
		{
			String query = params[0];
			
			ISearchEngine se = LuceneSearchEngine.getInstance();
			
			SearchQuery searchQuery = new SearchQuery();
			// fromURL fills the query from the client's encoded form; the toString result below is
			// used only for logging.
			searchQuery.fromURL(query);
			String decodedQuery = searchQuery.toString();
						
			LOGGER.info("Querying : "+decodedQuery);
			// The timer spans the search, the drill-down build, marshalling and the socket write.
			StopWatch watch = new StopWatch();
			watch.start();
			
			String xmlStr = XMLIndexMarshaller.getInstance().toXML(
					DrillDownBuilder.build(se.search(searchQuery), searchQuery.getDrillDownCategories()));
			byte[] xml = xmlStr.getBytes(Constants.DEFAULT_ENCODING);			
			ds.writeInt(xml.length);
			ds.write(xml);
			
			// The elapsed value is divided by 1000.0 for the log, e.g. 2350 becomes 2.35.
			Double spanTime = new Double(watch.getTimeElapsed()/1000.0);
			LOGGER.info("Getting Drilldows for "+decodedQuery+" took "+spanTime);
		}
		catch(Exception e) // general exception 
		{
			LOGGER.error("Failed to execute the command "+COMMAND_GET_DRILL_DOWNS, e);
			String msg =NetServer.STANDARD_FAILURE_MESSAGE+" - " + e.getMessage();
			ds.writeInt(msg.length());
			ds.writeBytes(msg);
		}
	}
}

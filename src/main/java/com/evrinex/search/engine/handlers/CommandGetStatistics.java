package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.search.common.index.IndexStatistics;
import com.evrinex.search.engine.ISearchEngine;
import com.evrinex.search.engine.lucene.LuceneSearchEngine;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandGetStatistics implements INetServerCommandHandler {

	private static final Logger logger = Logger.getLogger(CommandGetStatistics.class);
	public static final String COMMAND_IDX_STATS = "GetStats";
	
	@Override
	public String usage()
	{
		return COMMAND_IDX_STATS+" - Get stats on the index "
				+ "{categories, doccount, lastmodified, directory}";
	}
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException 
	{
	    try{
	      ISearchEngine se = LuceneSearchEngine.getInstance();
	      IndexStatistics stats = se.getStatistics();
	      // The prefix counts encoded bytes, not characters, so multi-byte characters are framed
	      // correctly.
	      byte[] xml = IndexStatistics.toXML(stats).getBytes(Constants.DEFAULT_ENCODING);
	      ds.writeInt(xml.length);
	      ds.write(xml);
	    } catch (Exception e){
	      // Log4j returns the same logger for the same class name, so this logs to the same logger
	      // as the field.
	      org.apache.log4j.Logger.getLogger(CommandGetStatistics.class).error("Failed to execute the command "+COMMAND_IDX_STATS, e);
	      String msg = NetServer.STANDARD_FAILURE_MESSAGE+" - "+e.getMessage();
	      ds.writeInt(msg.length());
	      ds.writeBytes(msg);
	    }
	}
	
}

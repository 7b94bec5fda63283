/*
 * Sends one named command with a string payload to a search engine server, and returns the raw
 * response bytes. Each method first gets a server name from `SearchEngineFinder`, which picks a
 * numbered server at random and ignores the query. The names passed to `NETConnection` match
 * commands registered in `SearchEngineMain`. Any exception is logged and turned into a null
 * return, so callers must check for null.
 */
package com.evrinex.search.engine;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.util.PropertiesManager;

import org.apache.log4j.Logger;

/**
 * Client class for querying the search engine servers.
 * 
 */
public class SearchEngineClient {
	//Logger
	private static final Logger logger = Logger.getLogger(SearchEngineMain.class);
	
	/**
	 * Separator placed between fields by `createCommandParams`.
	 */
	public static final String PARAM_DELIMITER  = ";";
	
	/**
	 * Method to search
	 * @param queryStr
	 */
	public static byte[] getSearchResults(boolean fromRTIndex,String queryStr) {
		try{
			String seName  = SearchEngineFinder.findServerName(fromRTIndex,queryStr);
			logger.info("Quering '"+seName+"' for '"+queryStr+"' with fromRTIndex "+fromRTIndex);
			// The property defaults to false, which sends "SearchOld"; true sends "Search". Both
			// names are registered by the server.
			if(!PropertiesManager.getProperties().getBooleanProperty("com.evrinex.search.indexer.new", false)){
				return NETConnection.getResponseBytes(seName, "SearchOld" , queryStr);
			}else{
				return NETConnection.getResponseBytes(seName, "Search", queryStr);
			}
		}catch(Exception e){
			logger.error("Error retreiving search results..",e);
		}	
		// Reached only after an exception; null means no response.
		return null;
	}



	/**
	 * Method to get drill downs
	 * @param queryStr
	 */
	public static byte[] getDrillDowns(boolean fromRTIndex,String queryStr) {
		try{
			String seName  = SearchEngineFinder.findServerName(fromRTIndex,queryStr);
			logger.info("Quering drilldown'"+seName+"' for '"+queryStr+"' with fromRTIndex "+fromRTIndex);
			return NETConnection.getResponseBytes(seName, "GetDrillDowns" , queryStr);
		}catch(Exception e){
			logger.error("Error retreiving search results..",e);
		}	
		return null;
	}
	
	
	/**
	 * Method to get index statistics
	 */
	public static byte[] getIndexStatistics(boolean fromRTIndex) {
		try{
			// The query text does not matter here, because the server is chosen at random from the
			// configured count.
			String seName  = SearchEngineFinder.findServerName(fromRTIndex,"Magic!");
			logger.info("Getting index statistics...");
			// Statistics take no payload, so an empty string is sent.
			return NETConnection.getResponseBytes(seName, "GetStats" , "");
		}catch(Exception e){
			logger.error("Error retreiving index statistics..",e);
		}	
		return null;
		
	}
	public static byte[] getCategoryByTerm(boolean fromRTIndex, String params) {
		try{
			// An empty query is passed; as above, only `fromRTIndex` affects which server is
			// chosen.
			String seName  = SearchEngineFinder.findServerName(fromRTIndex,"");
			logger.info("getting category By term'"+seName+"for "+params +" ; with fromRTIndex "+ fromRTIndex );
			return NETConnection.getResponseBytes(seName, "GetCategoryByTerm" , params);
		}catch(Exception e){
			logger.error("Error retreiving category by term.",e);
		}	
		return null;
	}
	public static byte[] normalizeCategory(boolean fromRTIndex, String params) {
		try{
			String seName  = SearchEngineFinder.findServerName(fromRTIndex,"");
			logger.info("normalizing category "+seName+"for "+params +" ; with fromRTIndex "+ fromRTIndex );
			// The command name includes the "Command" prefix and must match the server's
			// registration exactly.
			return NETConnection.getResponseBytes(seName, "CommandNormalizeCategory" , params);
		}catch(Exception e){
			logger.error("Error retreiving category by term.",e);
		}			
		return null;
	}
	public static byte[] getTaxonomyNodes(boolean fromRTIndex, String params) {
		try{
			String seName  = SearchEngineFinder.findServerName(fromRTIndex,"");
			logger.info("getting taxonomy nodes from ("+seName+") with fromRTIndex "+ fromRTIndex);
			return NETConnection.getResponseBytes(seName, "GetTaxonomyNodes" , params);
		}catch(Exception e){
			logger.error("Error retreiving taxonomy nodes.",e);
		}	
		return null;
	}
	/**
	 * Replaces spaces with underscores in each element, then joins them with ';'. For example, {"a
	 * b", "c"} gives "a_b;c", and an empty array gives "". A null element throws
	 * `NullPointerException`, and a ';' inside an element is not escaped.
	 */
	public static String createCommandParams(String[] strArray) {
	   	StringBuilder sb = new StringBuilder();
   		for( String s : strArray ) {
   			s = s.replace(" ", "_");
   			// The separator is added only between elements, so the result never starts or ends
   			// with one.
   			if( sb.length() != 0 )
   				sb.append(PARAM_DELIMITER);
   			sb.append(s);
   		}
   		return sb.toString();
	}

	/**
	 * Main test method..
	 * @param argv
	 */
	public static void main(String[] argv){
		try{
			// Only initialises the framework and prints a number; no server is contacted.
			Initializer.init(); 
		    double test = 0.0;
			System.out.println(test);
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
}

package com.evrinex.search.engine;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PropertiesManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Class to support logic for getting the search engine
 * 
 */
public class SearchEngineFinder {
	/**
	 * Each count must be at least 1, since random.nextInt throws IllegalArgumentException for zero
	 * or less.
	 */
	private static int noOfServer= PropertiesManager.getProperties().getIntProperty("com.evrinex.search.engine.servers", 1);
	private static int noOfRTServer= PropertiesManager.getProperties().getIntProperty("com.evrinex.search.engine.rt.servers", 1);
	private static int noOfLocaleServer = PropertiesManager.getProperties().getIntProperty("com.evrinex.search.engine.locale.en_au.servers", 1);

	private static String searchEngineServerName= PropertiesManager.getProperties().getProperty("com.evrinex.search.engine.server.name","searchengine");
	private static String searchEngineRTServerName= PropertiesManager.getProperties().getProperty("com.evrinex.search.engine.rt.server.name","searchengine-rt");
	private static final String searchEgnineLocalServerPrefixName = PropertiesManager.getProperties().getProperty("com.evrinex.search.engine.locale.server.prefix.name","searchengine-locale-");



	public static final String  EN_USLocal = "en-us";

	private static Random random = new Random();
	

	private static final Map<String , Integer> locales = new HashMap<String, Integer>();

	static{
		// Semicolon-separated list. Each entry reads its own count from
		// com.evrinex.engine.<locale>.servers, default 1. Keys are used as given, so they must
		// match the locale strings callers pass.
		String localesStr = PropertiesManager.getProperties().getProperty("com.evrinex.engine.locales", "en-au;en-uk;en-nz;en-us");
		for(String str  : localesStr.split(";")){
			int noOfLocaleServer = PropertiesManager.getProperties().getIntProperty("com.evrinex.engine."+str+".servers", 1);
			locales.put(str, noOfLocaleServer);
		}
	}

	/**
	 * Method to find server name
	 * @param fromRTIndex true if realtimedata is required false for older database..
	 * @return name of the search engine server
	 */
	public static String findServerName(boolean fromRTIndex,String query) {
	    // Picks one of n numbered hosts uniformly; "searchengine" with 3 servers yields
	    // searchengine1 to searchengine3. The name "localhost" is returned without a number. The
	    // query is not used.
	    String tempSearchEngineServerName = searchEngineServerName;
	    int tempNoOfServer = noOfServer;
	    if(fromRTIndex) {
	        tempSearchEngineServerName = searchEngineRTServerName;
	        tempNoOfServer = noOfRTServer;
	    }
	    
	    if(!tempSearchEngineServerName.equals("localhost")) {
	    	return tempSearchEngineServerName+(random.nextInt(tempNoOfServer)+1);
        }
        return tempSearchEngineServerName;
	}

	/**
	 * Method to find locale server name
	 * @param locale
	 * @param query
	 * @return name of the locale search engine server
	 */
	public static String findServerName(String locale ,String query) {
			// en-us is served by the main non-RT pool. Other locales give prefix + locale +
			// number, e.g. searchengine-locale-en-au2, and an unlisted locale gets one server. A
			// null locale throws NullPointerException.
			if(locale.equals(EN_USLocal)){
				return findServerName(false , query);
			}
		    String localeSearchEngineName = searchEgnineLocalServerPrefixName;
		    
		    if(!localeSearchEngineName.equals("localhost")) {
		    	return localeSearchEngineName+ locale+ (random.nextInt(getNoOfLocaleServer(locale))+1);
		    }
		    return localeSearchEngineName;
	}

	/**
	 * Method to get the number of servers for a particular locale
	 * @param locale
	 * @return number of servers for the locale
	 */
	private static int getNoOfLocaleServer(String locale) {
		if(locales.containsKey(locale)){
			return locales.get(locale);
		}
		//Return one server by default..
		return 1;
	}

	public static void main(String argv[]){
		Initializer.init(); 

		boolean rtIndex  = true;
		for(int i = 0 ; i < 10; i++){
			rtIndex = !rtIndex;
			System.out.println(findServerName(rtIndex,"test"));
		}
	}
}

package com.evrinex.framework.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * An ordered Properties class. Retains the order in which the values were added This should be
 * extended to be able to load raw property files as well.
 */
public class OrderedProperties extends Properties {	
	
    static Logger logger = Logger.getLogger(OrderedProperties.class);
	
	// A list of the keys, to maintain the order in which the keys were added.
    ArrayList<String> keys = new ArrayList<String>();
    
    public ArrayList<String> getKeys(){
    	return keys;
    }

}

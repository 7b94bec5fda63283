/*
 * Creates an IXLSParser by type: each ParserType maps its numeric code to a fully qualified class
 * name, which createParser loads by reflection and instantiates through its no-argument
 * constructor. Failures in lookup or creation come back as a plain Exception with a fixed message.
 */
package com.evrinex.plato.parseUtils;

import org.apache.log4j.Logger;

public class ParseXLSFactory {
    public static enum ParserType{
    	
    	JAVA_XLS_PARSER(0),
    	PYTHON_XLS_PARSER(1)
    	;
    	private int parserType = 0;
    	
    	ParserType(int type){
    		parserType = type;
    	}
    	public String getParserClass(){
    	    String parserClass = null;
		    switch(parserType){
		    case 0:
		    	parserClass = "com.evrinex.plato.parseUtils.JavaXLSParser";
		    	break;
		    
		    case 1:
		    	parserClass = "com.evrinex.plato.parseUtils.PythonXLSParser";
		    	break;
		    }
		    
		   return parserClass;
		    
	    }
    }
	private static final Logger LOGGER = Logger.getLogger(ParseXLSFactory.class);
	@SuppressWarnings({"rawtypes"})
	public static IXLSParser createParser(ParserType parserType) throws Exception{
		
		IXLSParser newXLSParser = null;
		Class xlsParserClass = null;
		
		//Ensure class details are being read in variable
		
		try{
			// A missing class is reported as an Exception; the ClassNotFoundException itself is
			// not passed on.
			xlsParserClass = Class.forName(parserType.getParserClass());
		}catch (ClassNotFoundException e){
			xlsParserClass = null;
			throw new Exception("Parser implementation cannot be found for given parser type");
		}
		try{
		    // A class that does not implement IXLSParser fails the cast here and is caught below
		    // like any instantiation error.
		    newXLSParser = (IXLSParser) xlsParserClass.newInstance();
		    return newXLSParser;
		}catch (Exception e){
			e.printStackTrace();
			newXLSParser = null;
			LOGGER.error(e);
			throw new Exception("Cannot instantiate the parse for required type");
		}
		
		
	}
}

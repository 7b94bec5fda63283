package com.evrinex.framework.parse.datetime;

import java.sql.Timestamp;
import java.util.regex.Pattern;

/**
 *             This is the program help to parse the string with given format.
 *             Format is YYYY-MM-DDThh:mm:ssZ.
 *
 */

public final class W3CDTFParser {
	
    private static final String UTC_IDENTIFIER = "Z";
    private static final String TIME_IDENTIFIER = "T";
    
    private static final String DATE_STR_SEPARATOR = "-";
    private static final String TIME_STR_SEPARATOR = ":";
    private static final String NANO_STR_SEPARATOR = ".";
    
    private static final String GMT_MINUS = "-";
    private static final String GMT_PLUS = "+";

    /**
     * A string containing "Z" is parsed as UTC. Otherwise one containing "T" is parsed as local
     * time with its offset applied. Otherwise it is parsed as a date at midnight. Null or empty
     * input throws IllegalArgumentException.
     */
    public static Timestamp parse(String strW3CDT) throws Exception {
    	
    	Timestamp parsedTime=null;
    
    	if(strW3CDT != null && strW3CDT.length() > 0) { 

			String timestampParsableString=null;

			// "Z" must be tested first because UTC strings also contain "T".
			if(strW3CDT.contains(UTC_IDENTIFIER)) {
				//Check if time contains UTC so that subsequently obtained timestamp object corresponds to sql utc
				timestampParsableString=parseUTC(strW3CDT);
			}else if(strW3CDT.contains(TIME_IDENTIFIER)) {
				//Check if time contains local so that subsequently obtained timestamp object corresponds to sql local
				timestampParsableString=parseLocal(strW3CDT);
			}else {
				//Default behaviour
				timestampParsableString=createTimestampParsableString(getTimeArray(strW3CDT,null));
			}

			// Timestamp.valueOf throws IllegalArgumentException if the assembled string does not
			// fit its format.
			parsedTime=Timestamp.valueOf(timestampParsableString);
		}
    	else { 
    		throw new IllegalArgumentException("Invalid w3dt string input");
    	}
		
		return parsedTime;
    }
    
    /**
     * Date string is of the format YYYY-MM-DDTHH:MM:SSZ
     */
    private static String parseUTC(String input) throws Exception  {
    	String yymmdd=null;
    	int indexOfTimeID=-1;
    	// "Z" is taken to be the last character: "2008-05-21T10:30:00Z" gives date "2008-05-21"
    	// and time "10:30:00". A "Z" without "T" makes indexOf return -1 and substring throw.
    	indexOfTimeID=input.indexOf(TIME_IDENTIFIER);
    	yymmdd=input.substring(0,indexOfTimeID);

    	String hrMinSec=null;
    	hrMinSec=input.substring(indexOfTimeID+1,input.length()-1);
    	
        return createTimestampParsableString(getTimeArray(yymmdd,hrMinSec));
    }
    
    /**
     * Date string is of the format YYYY-MM-DDTHH:MM:SS+HH:MM
     */
    private static String parseLocal(String input) throws Exception  {
    	int indexOfTimeID=-1;
    	//Get the index of the time identifier
    	indexOfTimeID=input.indexOf(TIME_IDENTIFIER);

    	//Get the date string
    	String yymmdd=null;
    	yymmdd=input.substring(0,indexOfTimeID);
    	
    	//Get the time string
    	String timeString=null;
    	// The time keeps its offset here, e.g. "10:30:00+05:30".
    	timeString=input.substring(indexOfTimeID+1);
    	
    	//Subtract the extra time to obtain the time in GMT
    	String GMTTimeString=null;
    	GMTTimeString=getGMTStringFromLocal(timeString);
    	    	
        return createTimestampParsableString(getTimeArray(yymmdd,GMTTimeString));
    }
    
    private static String[] getTimeArray(String yymmdd, String hrMinSec) throws Exception {

    	//Variable to hold the yy,mm and dd string
    	String[] yymmddArr=new String[3];
    	//Default values
    	yymmddArr[0]=null;
    	// Month and day default to 1, so "2008" and "2008-05" still parse. Time fields default to
    	// 0.
    	yymmddArr[1]="1";
    	yymmddArr[2]="1";
    	
    	//Obtain the date string values from string
    	getStringValuesFromString(yymmdd,DATE_STR_SEPARATOR,yymmddArr);

    	//A year that is not four characters long is an error
    	if(yymmddArr[0] == null || yymmddArr[0].length() !=4) {
    		// A date with more than three parts leaves the year null and also fails here.
    		throw new Exception("Invalid year in W3CDT string");
    	}

    	//Variable to hold the hh,mm and ss values
    	String[] hrMinSecArr=new String[3];
    	hrMinSecArr[0]="0";
    	hrMinSecArr[1]="0";
    	hrMinSecArr[2]="0";
    	
    	// A null or empty time leaves midnight.
    	if(hrMinSec != null && hrMinSec.length() > 0) { 
    		//Obtain the time string values from string
    		getStringValuesFromString(hrMinSec,TIME_STR_SEPARATOR,hrMinSecArr);
    	}
    	
    	String[] timeArray=new String[6];
    	timeArray[0]=yymmddArr[0];
    	timeArray[1]=yymmddArr[1];
    	timeArray[2]=yymmddArr[2];
    	
    	timeArray[3]=hrMinSecArr[0];
    	timeArray[4]=hrMinSecArr[1];
    	timeArray[5]=hrMinSecArr[2];
    	
    	return timeArray;
    }
    
    private static void getStringValuesFromString(String string, String separator, String[] defaultStringValues) throws Exception  {
    	String[] strings=null;
    	//Split on the separator if present, otherwise take the whole string
    	if(string.contains(separator)) {
    		// split takes a regex. "-" and ":" match literally there.
    		strings=string.split(separator);
    	}else {
    		strings=new String[1];
    		strings[0]=string;
    	}
    	
    	switch(strings.length) {
    		case 1:
    			//set the first value alone
    			defaultStringValues[0]=strings[0];
    			break;
    		case 2:
    			//set the first and second values
    			defaultStringValues[0]=strings[0];
    			defaultStringValues[1]=strings[1];
    			break;
    		case 3:
    			//set all three values
    			defaultStringValues[0]=strings[0];
    			defaultStringValues[1]=strings[1];
    			defaultStringValues[2]=strings[2];
    			break;
    		default:
    			//More than three parts: keep the defaults
    			break;
    	}
    }

    /**
     * Integer.parseInt throws NumberFormatException on any non-integer part, such as fractional
     * seconds "00.5".
     */
    private static void getIntValuesFromString(String string, String separator, int[] defaultIntValues) throws Exception  {
    	String[] strings=null;
    	//Split on the separator if present, otherwise take the whole string
    	if(string.contains(separator)) {
    		strings=string.split(separator);
    	}else {
    		strings=new String[1];
    		strings[0]=string;
    	}
    	
    	switch(strings.length) {
    		case 1:
    			//set the hour alone
    			defaultIntValues[0]=Integer.parseInt(strings[0]);
    			break;
    		case 2:
    			//set the hour and minutes
    			defaultIntValues[0]=Integer.parseInt(strings[0]);
    			defaultIntValues[1]=Integer.parseInt(strings[1]);
    			break;
    		case 3:
    			//set hour, minutes and seconds
    			defaultIntValues[0]=Integer.parseInt(strings[0]);
    			defaultIntValues[1]=Integer.parseInt(strings[1]);
    			defaultIntValues[2]=Integer.parseInt(strings[2]);
    			break;
    		default:
    			//More than three parts: keep the defaults
    			break;
    	}
    }
    
    /**
     * {"2008","05","21","10","30","00"} gives "2008-05-21 10:30:00.000000000". Nine zero fraction
     * digits are used unless a seventh element is present.
     */
    private static String createTimestampParsableString(String[] timeArray) {
    	String parsableString="";
    	parsableString+=timeArray[0];
    	parsableString+=DATE_STR_SEPARATOR;
    	parsableString+=timeArray[1];
    	parsableString+=DATE_STR_SEPARATOR;
    	parsableString+=timeArray[2];
    	parsableString+=" ";
    	
    	parsableString+=timeArray[3];
    	parsableString+=TIME_STR_SEPARATOR;
    	parsableString+=timeArray[4];
    	parsableString+=TIME_STR_SEPARATOR;
    	parsableString+=timeArray[5];
    	parsableString+=NANO_STR_SEPARATOR;

    	//If nano seconds are not present...set them as 0
    	if(timeArray.length == 7) {
    		parsableString+=timeArray[6];
    	}else {
    		parsableString+="000000000";
    	}
    	return parsableString;
    }
    
    private static String getGMTStringFromLocal(String localTimeString) throws Exception {
    	String GMTTimeString=null;
    	boolean addToLocal=false;
    	String baseTimeString=null,deltaTimeString=null;
    	
    	String splitter=null;
    	
    	//Get the reference time string, the delta time string and the flag which indicates if the time has to be subtracted or added
    	if(localTimeString.contains(GMT_MINUS)) {
    		splitter=GMT_MINUS;
    		addToLocal=true;
    	}else if (localTimeString.contains(GMT_PLUS)) {
    		splitter=GMT_PLUS;
    		addToLocal=false;
    	}
    	
    	if(splitter != null) {
    		// Pattern.quote is required because "+" alone is not a valid regex and split would
    		// throw PatternSyntaxException.
    		String[] splitStrings=localTimeString.split(Pattern.quote(splitter));
    		baseTimeString=splitStrings[0];
    		deltaTimeString=splitStrings[1];
    		//Subtract the GMT time and local time
        	GMTTimeString=addOrSubtractTimeStrings(baseTimeString,deltaTimeString,addToLocal);
    	}else {//The base string contains the time string
    		// With no sign, the time is used unchanged.
    		GMTTimeString=localTimeString;
    	}
    	
    	return GMTTimeString;
    }
    
    private static String addOrSubtractTimeStrings(String baseTimeString,String deltaTimeString,boolean add) throws Exception {

    	int[] baseTimeArray=new int[3];
    	int[] deltaTimeArray=new int[3];
    	
    	//Default values
    	baseTimeArray[0]=0;
    	baseTimeArray[1]=0;
    	baseTimeArray[2]=0;
    	
    	deltaTimeArray[0]=0;
    	deltaTimeArray[1]=0;
    	deltaTimeArray[2]=0;
    	
    	//Obtain the base and delta values from the strings
    	getIntValuesFromString(baseTimeString,TIME_STR_SEPARATOR,baseTimeArray);
    	getIntValuesFromString(deltaTimeString,TIME_STR_SEPARATOR,deltaTimeArray);

    	int hours=0,mins=0,secs=0;
    	
    	//Apply the offset to the base time
    	if(add) {
        	hours=baseTimeArray[0]+deltaTimeArray[0];
        	mins=baseTimeArray[1]+deltaTimeArray[1];
        	secs=baseTimeArray[2]+deltaTimeArray[2];
    	}else {
    		hours=baseTimeArray[0]-deltaTimeArray[0];
    		mins=baseTimeArray[1]-deltaTimeArray[1];
    		secs=baseTimeArray[2]-deltaTimeArray[2];
    	}

    	// Fields are not zero-padded, e.g. "5:0:0".
    	return String.valueOf(hours)+TIME_STR_SEPARATOR+String.valueOf(mins)+TIME_STR_SEPARATOR+String.valueOf(secs);
    }
    
}

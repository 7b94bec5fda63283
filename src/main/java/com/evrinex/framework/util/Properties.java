/*
 * Adds typed getters with defaults, and a search of property names by substring, to
 * java.util.Properties. main prints the names that contain a crawler limit prefix.
 */
package com.evrinex.framework.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Defining a subclass of java.util.Properties so we can add in additional functionality to load
 * multiple and nested property files.
 * 
 */
public class Properties extends java.util.Properties {

    public int getIntProperty( String property, int defaultValue ) {
        String prop = getProperty( property );
        // Only a missing key yields the default; an empty or non-numeric value makes parseInt
        // throw NumberFormatException, and getLongProperty behaves the same way.
        if ( prop == null )
            return defaultValue;
        else
            return Integer.parseInt( prop );
    }

    public long getLongProperty( String property, long defaultValue ) {
        String prop = getProperty( property );
        if ( prop == null )
            return defaultValue;
        else
            return Long.parseLong( prop );
    }

    public boolean getBooleanProperty( String property, boolean defaultValue ) {
        String prop = getProperty( property );
        // Any value other than true, in any letter case, gives false rather than the default.
        if ( prop == null )
            return defaultValue;
        else
            return Boolean.valueOf( prop );
    }

    public float getFloatProperty( String property, float defaultValue ) {
        String prop = getProperty( property );
        // Unlike the other getters, this one tests with StringUtil.isEmpty rather than only for
        // null.
        if ( StringUtil.isEmpty( prop ) )
            return defaultValue;
        else
            return Float.parseFloat( prop );
    }

    public List<String> getPropertyNames( String pattern ) {
        List<String> propNames = new ArrayList<String>();
        Enumeration enumeration = propertyNames();
        while ( enumeration.hasMoreElements() ) {
            String propName = (String) enumeration.nextElement();
            // Matches anywhere in the name, not just as a prefix; propertyNames also covers keys
            // of any default Properties, in no fixed order.
            if ( propName.indexOf( pattern ) != -1 )
                propNames.add( propName );
        }
        return propNames;
    }

    public static void main( String[] argv ) {
        List<String> names = PropertiesManager.getProperties().getPropertyNames(
                "com.evrinex.crawler.limit." );
        for ( String name : names )
            System.out.println( name );
    }
}

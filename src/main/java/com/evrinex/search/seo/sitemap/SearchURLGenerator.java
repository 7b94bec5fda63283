/*
 * Builds one sitemap URL record for a catalog entry. The base location comes from a configured
 * property, or from a random site server when that property is empty. The entry's display path is
 * appended to it. The record also gets today's date as lastmod, a weekly change frequency and a
 * priority taken from the indexer's booster. A null entry or any failure yields null. cleanText
 * turns free text into a hyphen-joined slug.
 */
package com.evrinex.search.seo.sitemap;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.indexer.IndexEntryExtractor;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.ProductUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SearchURLGenerator 
{  
  private static final Logger LOGGER = Logger.getLogger( SearchURLGenerator.class );
  /**
   * Read once at class load; when it is empty, every getURL call asks for a server again.
   */
  private static final String URL_LOC = PropertiesManager.getProperties().getProperty( "com.evrinex.site.url.loc" );
 
  public static URL getURL( Entry entry )
  {
    if( entry == null )
    {
      return null;
    }
    
    URL url = new URL();    
    
    try
    {
      if( StringUtil.isEmpty( URL_LOC ) )
      {
        url.loc = ServiceUtil.getRandomServerUrlForComponent( "site" , Constants.ENV );
      } else 
      {
        url.loc = URL_LOC;
      }
      String smurl = ProductUtils.getDisplayURLFromEntry( entry ); 
      if( smurl != null )
      {
        // Strips one leading slash before appending, so a base of 'x/' with path '/p' gives 'x/p'
        // rather than 'x//p'.
        if (smurl.startsWith("/"))
          url.loc =  url.loc + smurl.substring(1); 
        else
          url.loc =  url.loc + smurl;
      }
      Date date = new Date();
      SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
      // Only the date part is kept, with no time of day, so every URL built on the same day shares
      // one lastmod.
      url.lastmod = dateFormater.format( date );
      
      url.changefreq = ChangeFrequency.weekly.toString();
      url.priority = IndexEntryExtractor.getBooster().getBoost( entry );
      
      return url;      
    } catch( Exception e )
    {
      // Only the message is logged, and the caller gets null just as it does for a null entry.
      LOGGER.error( e.getMessage() );      
    }    
    return null;    
  }
  
  public static String cleanText( String text ) {
    if( text != "" && text != null ) {
      // Every non-word character becomes a space, then each whitespace run becomes one hyphen,
      // e.g. 'Double Hung Window, Clad' gives 'Double-Hung-Window-Clad'; trailing punctuation
      // leaves a trailing hyphen.
      return text.replaceAll( "\\W", " " ).replaceAll( "[\\s]+", "-" );
    } else {
      return text;
    }
  }
  
  /**
   * Prints the slugs of two sample product titles to the console.
   */
  public static void main( String[] args )
  {  
    System.out.println( SearchURLGenerator.cleanText( "Clad Ultimate Double Hung Window, Clad Exterior, Wood Interior" ) );
    System.out.println( SearchURLGenerator.cleanText( "Acme Comfort Series\u00c2\u00ae 6100 Single Hung Windows" ) );
  }
}

/*
 * Splits a stream of URL records into numbered sitemap files and writes an index file that lists
 * them. addURL buffers each record in a URLSet. Once the buffer reaches the configured maximum, it
 * writes the buffer to sitemapN.xml, clears it and registers that file in the index. generateMap
 * must be called last. It flushes any remaining records into one more file and writes the index as
 * sitemap.xml, together with the total URL count.
 */
package com.evrinex.search.seo.sitemap;

import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SiteMapGenerator
{
  private static final Logger LOGGER = Logger.getLogger( SiteMapIndex.class );
 
  private static final String urlRoot = PropertiesManager.getProperties().getProperty( "seo.url.root" );
  /**
   * Parsed at class load, so a missing or non-numeric property makes class initialization fail.
   */
  private static final int maxUrlCount = Integer.parseInt( PropertiesManager.getProperties().getProperty( "seo.sitemap.maxurlcount" ) ); 
  
  private SiteMapIndex sitemapIndex;
  private int urlCount = 0;
  private int sitemapCount = 0;
  private URLSet urlSet; 
  private final String mapFilePath;
  
  public SiteMapGenerator( String filePath )
  {
    File path = new File( filePath );
    if( !path.exists() ) 
    {
      // Only one directory level is created, and file names are later appended to filePath
      // directly, so it must end with a separator.
      path.mkdir();
    }
    
    this.mapFilePath = filePath;
    urlSet = new URLSet();
    sitemapIndex = new SiteMapIndex();
  }
  
  public void addURL( URL url )
  {
    if( url == null )
    {
      return;
    }
    
    // Counts every accepted URL across all files; the URLSet count is reset per file.
    urlCount++;
    urlSet.addURL( url );
    
    // With a maximum of 3, the third call writes sitemap1.xml and the sixth writes sitemap2.xml,
    // and the numbering continues in generateMap.
    if( urlSet.getUrlCount() >= maxUrlCount )
    {
      sitemapCount ++;
      String fileName = "sitemap" + Integer.toString( sitemapCount ) + ".xml";
      saveMap( mapFilePath + fileName ); 
      
      addMapToIndex( fileName );
    }
  }
  
  public void generateMap()
  {
    // Skipping an empty buffer avoids writing an empty sitemap file when the last addURL just
    // flushed.
    if( urlSet.getUrlCount() > 0 )
    {
      sitemapCount ++;
      String fileName = "sitemap" + Integer.toString( sitemapCount ) + ".xml";
      saveMap( mapFilePath + fileName );
      
      addMapToIndex( fileName );
    } 
    
    sitemapIndex.setUrlCount( urlCount );
    sitemapIndex.save( mapFilePath + "sitemap.xml" );
  }
  
  private void saveMap( String path )
  {
    urlSet.save( path );
    urlSet.clear();
  }
  
  private void addMapToIndex( String fileName )
  {
    SiteMap map = new SiteMap();
    // The index entry points at urlRoot plus the bare file name, not at the local path the file
    // was saved to.
    map.loc = urlRoot + fileName;    
    Date date = new Date();
    SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
    map.lastmod = dateFormater.format( date );
    sitemapIndex.addSiteMap( map );
  }
   
}

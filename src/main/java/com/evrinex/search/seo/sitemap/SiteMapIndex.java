/*
 * Holds the list of sitemap entries and serializes it with XStream into a sitemapindex XML
 * document. The document is written as UTF-8 with an XML declaration. The static aliases name the
 * root sitemapindex and each entry sitemap. toXML then adds the sitemaps.org namespace to the root
 * tag. Write errors are only logged, so save returns normally even when no file was written.
 */
package com.evrinex.search.seo.sitemap;

import com.thoughtworks.xstream.XStream;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SiteMapIndex
{
  private static final Logger LOGGER = Logger.getLogger( SiteMapIndex.class );
  private static final XStream xstream = new XStream(); 
  static {
    xstream.alias( "sitemap", SiteMap.class );
    xstream.alias( "sitemapindex", List.class );
  }
  
  /**
   * Neither count is part of the XML, because only the sitemaps list is serialized.
   */
  private int mapCount = 0;
  private int urlCount = 0;
  ArrayList<SiteMap> sitemaps = null;
  public SiteMapIndex()
  {
    sitemaps = new ArrayList<SiteMap>();
  }
  
  public void addSiteMap( SiteMap map )
  {
    sitemaps.add( map );
    // mapCount rises with every add and tracks the list size; urlCount is set separately by the
    // generator.
    mapCount ++;
  }  
  
  public void save( String filePath )
  {
    OutputStreamWriter writer = null;
    try 
    {
      writer = new OutputStreamWriter( new FileOutputStream( filePath ), "UTF-8" );
      writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
      writer.write( toXML() );
      writer.flush();
    } catch( Exception e ) 
    {
      // Unlike URLSet.save, the failure is swallowed after logging.
      LOGGER.error( e.getMessage() );
    } finally
    {
      try 
      {
        if( writer != null )
        {
          writer.close();
        }
      } catch( Exception e ) 
      {
        LOGGER.error( e.getMessage() );
      }
    }
  }
  
  private String toXML()
  {
    // replaceFirst matches only the bare opening root tag, so the namespace is added exactly once.
    return xstream.toXML( sitemaps ).replaceFirst( "<sitemapindex>", "<sitemapindex xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">" );
  }

  public int getUrlCount() { return urlCount; }
  public void setUrlCount( int urlCount ){ this.urlCount = urlCount; }
  
  /**
   * Prints the XML for two sample entries without writing any file.
   */
  public static void main(String[] args)
  {
    SiteMapIndex index = new SiteMapIndex();
    SiteMap map1 = new SiteMap();
    map1.lastmod = "2008-08-08";
    map1.loc = "http://ese/sitemap1.xml";
    index.addSiteMap( map1 );
    
    SiteMap map2 = new SiteMap();
    map2.lastmod = "2008-08-08";
    map2.loc = "http://ese/sitemap2.xml";
    index.addSiteMap( map2 );
    System.out.println( index.toXML() );
  }
}

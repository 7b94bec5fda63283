/*
 * Buffers URL records and writes them as one urlset sitemap document through XStream. The output
 * is UTF-8 with an XML declaration, and the sitemaps.org namespace is added to the root tag. The
 * generator fills it with addURL, calls save when it is full, then clear to reuse the same
 * instance for the next file. Unlike the index, save rethrows write failures as unchecked
 * exceptions, which stop the generator.
 */
package com.evrinex.search.seo.sitemap;

import com.thoughtworks.xstream.XStream;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class URLSet
{ 
  private static final Logger LOGGER = Logger.getLogger( URLSet.class );
  private static final XStream xstream = new XStream(); 
  static {
    xstream.alias( "url", URL.class );
    // Makes the serialized list's root element urlset and each record a url element.
    xstream.alias( "urlset", List.class );
  }
  private ArrayList<URL> urls = new ArrayList<URL>();
  /**
   * Kept equal to urls.size(): addURL increments it and clear resets both to zero.
   */
  private int urlCount = 0;
  
  public void addURL( URL url )
  {
    urls.add( url );
    urlCount++;
  }
  
  /**
   * Write failures are logged and rethrown unchecked, and the writer is closed in every case.
   */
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
      LOGGER.error( e.getMessage() );
      throw new RuntimeException( "Could not write sitemap file " + filePath, e );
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
  
  /**
   * Package-private; returns only the XML body, without the declaration that save prepends.
   */
  String toXML() 
  {
    // Only the first bare root tag is replaced, so the namespace appears once, on the root.
    return xstream.toXML( urls ).replaceFirst( "<urlset>", "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">" );
  }

  public void clear()
  {
    // Must follow each save, or the next file would repeat every earlier record.
    urls.clear();
    urlCount = 0;
  }

  public int getUrlCount() { return urlCount; }
  
  /**
   * Prints two sample URLs, then writes them to a fixed Windows path.
   */
  public static void main(String[] args)
  { 
    URLSet urlSet = new URLSet();
    
    URL url = new URL();
    url.changefreq = ChangeFrequency.weekly.toString();
    url.lastmod = "2008-03-12";
    url.loc = "http://etst/test";
    url.priority = 1.0f;
    urlSet.addURL( url );
    
    URL url1 = new URL();
    url1.changefreq = ChangeFrequency.weekly.toString();
    url1.lastmod = "2008-03-22";
    url1.loc = "http://etst/test";
    url1.priority = 2.0f;
    urlSet.addURL( url1 );
        
    System.out.println( urlSet.toXML() );
    
    urlSet.save( "c:\\1111.xml" );
  }
}

/*
 * Checks that the index directory at path directly contains two entries whose names come from the
 * sitemap and quick-links folder properties. validate lists the directory once and marks each
 * matching name it finds. It reports SUCCESS only when both are present, and otherwise ERROR,
 * saying which are missing. Any exception is reported as ERROR with its message, for example the
 * one raised when the path is not a directory and list returns null.
 */
package com.evrinex.search.validation.index;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;

public class IndexFolderStructureValidator extends IndexValidator
{
  
  private static final String MAP_FOLDER = PropertiesManager.getProperties().getProperty(
          "com.evrinex.sitemap.index.folder" );
  
  private static final String QL_FOLDER = PropertiesManager.getProperties().getProperty(
          "com.evrinex.quicklinks.index.folder" );
  
  public IndexFolderStructureValidator( final String path )
  {
    super( path );
  }
  
  public Messages validate()
  {
    final Messages messages = new Messages( "indexfoldervalidator", "Index Folder Structure Validator", null );
    try
    {
      final String[] subFiles = new File( path ).list();
      boolean mapPresent = false;
      boolean qlPresent = false;
      // Only names are compared, so a plain file with the right name also counts as present.
      for ( String file : subFiles )
      {
        // An unset property leaves the constant null, so equals never matches and that flag stays
        // false.
        if ( file.equals( MAP_FOLDER ) )
        {
          mapPresent = true;
        }
        else if ( file.equals( QL_FOLDER ) )
        {
          qlPresent = true;
        }
      }
      if ( qlPresent && mapPresent )
      {
        messages.addMessage( new Message( "folderpresent", "all folders present", null, AbstractMessage.Status.SUCCESS, null ) );
        messages.setStatus( AbstractMessage.Status.SUCCESS );
      }
      else
      {
        messages.addMessage( new Message( "missingfolders", "folders missing: mapPresent='" + mapPresent + "'" + "  qlPresent='"
                + qlPresent + "'.", null, AbstractMessage.Status.ERROR, null ) );
        messages.setStatus( AbstractMessage.Status.ERROR );
      }
    } catch ( Exception e )
    {
      messages.addMessage( new Message( "error", e.getMessage(), null, AbstractMessage.Status.ERROR, e ) );
      messages.setStatus( AbstractMessage.Status.ERROR );
    }
    return messages;
  }
  
}

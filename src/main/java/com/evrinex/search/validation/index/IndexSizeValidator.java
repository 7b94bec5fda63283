/*
 * validate performs no checks on the path and returns null instead of a Messages report.
 */
package com.evrinex.search.validation.index;

import com.evrinex.framework.app.reporting.Messages;

public class IndexSizeValidator extends IndexValidator
{
  
  public IndexSizeValidator( final String path )
  {
    super( path );
  }
  
  public Messages validate()
  {
    return null;
  }
  
}

/*
 * Base for index validators, holding the index path that each subclass's validate inspects.
 */
package com.evrinex.search.validation.index;

import com.evrinex.framework.validation.Validator;

public abstract class IndexValidator implements Validator
{
  
  protected final String path;
  
  public IndexValidator( final String path )
  {
    this.path = path;
  }
}

/*
 * Runs a configurable chain of validators against one index path and merges their messages into
 * one report. The constructor loads pipe-separated class names from a property and skips any class
 * that cannot be loaded. validate creates each validator through ValidatorFactory with the path
 * and runs them in the configured order. It stops at the first one that reports ERROR. A validator
 * that cannot be created adds an error message but only lowers the status to WARNING, and the
 * chain continues.
 */
package com.evrinex.search.validation.index;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.Validator;
import com.evrinex.framework.validation.ValidatorException;
import com.evrinex.framework.validation.ValidatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidateIndex implements Validator
{
  
  private static final Logger LOGGER = Logger.getLogger( ValidateIndex.class );
  
  /**
   * Order follows the property and decides which validators run before an ERROR stops the chain.
   */
  private final List<Class> validationClasses = new ArrayList<Class>( 3 );
  
  private final String path;
  
  public ValidateIndex( final String path )
  {
    this.path = path;
    final String validationClassesString = PropertiesManager.getProperties()
            .getProperty( "com.evrinex.index.validation.classes" );
    if ( StringUtil.isEmpty( validationClassesString ) )
    {
      LOGGER.warn( "no index validation given" );
      // With no property the list stays empty, and validate returns SUCCESS with no messages.
      return;
    }
    for ( String string : validationClassesString.split( "\\|" ) )
    {
      try
      {
        this.validationClasses.add( Class.forName( string ) );
      } catch ( ClassNotFoundException e )
      {
        LOGGER.warn( "index validaotr class not found: '" + string + "'." );
      }
    }
  }
  
  public Messages validate()
  {
    
    Messages messages = new Messages( "indexvalidation", "Index Validation", null );
    // Starts at SUCCESS; only an ERROR result or a creation failure changes it.
    messages.setStatus( AbstractMessage.Status.SUCCESS );
    
    for ( Class clazz : validationClasses )
    {
      try
      {
        final Validator validator = ValidatorFactory.getValidator( clazz, path );
        final Messages tempMessages = validator.validate();
        // Messages are merged before the status check, so the failing validator's details are part
        // of the returned report.
        messages.addMessages( tempMessages.getMessages() );
        if ( tempMessages.getStatus().equals( AbstractMessage.Status.ERROR ) )
        {
          messages.setStatus( AbstractMessage.Status.ERROR );
          return messages;
        }
      } catch ( ValidatorException e )
      {
        messages.addMessage( new Message( "validationclass", "error getting validation class: '" + clazz + "'.",
                null, AbstractMessage.Status.ERROR, e ) );
        // Later successful validators don't restore SUCCESS, so one creation failure leaves the
        // final status WARNING.
        messages.setStatus( AbstractMessage.Status.WARNING );
        continue;
      }
    }
    return messages;
  }
}

/*
 * Replies with the latest taxonomy version string reported by TaxonomyUtil. The reply is an int
 * prefix followed by the string written with writeBytes. Any exception is logged at warn level and
 * answered with the standard failure message in the same framing.
 */
package com.evrinex.search.engine.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandTaxonomyVersion implements INetServerCommandHandler
{
  private static final Logger LOGGER              = Logger.getLogger(CommandTaxonomyVersion.class);
  
  public static final String COMMAND_TAXONOMY_VERSION      = "TaxonomyVersion";
  
  private static final String USAGE = 
      "usage:\n"+
      COMMAND_TAXONOMY_VERSION;

  
  @Override
  public String usage()
  {
    // Builds inline the same text as USAGE, prefixed by the command name and " - ".
    return COMMAND_TAXONOMY_VERSION+" - usage:\n"+COMMAND_TAXONOMY_VERSION;
  }

  @Override
  public void execute(String[] params, DataOutputStream ds) throws IOException
  {
    try
    {
      String taxonomyVersion = TaxonomyUtil.getLatestTaxonomyVersion();
      // writeBytes emits one byte per character, its low eight bits, so the character count
      // matches the number of bytes written.
      ds.writeInt(taxonomyVersion.length());
      ds.writeBytes(taxonomyVersion);
    }
    catch(Exception e) // general exception
    {
      LOGGER.warn("could not return taxonomy version", e);
      String msg = NetServer.STANDARD_FAILURE_MESSAGE+" - " + e.getMessage();
      ds.writeInt(msg.length());
      ds.writeBytes(msg);
    }
  }
};

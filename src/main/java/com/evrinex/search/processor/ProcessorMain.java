/*
 * Starts the processor service. main builds a ProcessorMain and runs init, which runs the BaseMQ
 * init and then binds five command names to handler instances. Only after that does main start the
 * AutoProcessor timer, kept in a static field. initDispatcherMap adds four queue dispatchers, each
 * keyed by its TOPIC constant, after those the base class registers.
 */
package com.evrinex.search.processor;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.common.handlers.CommandMerge;
import com.evrinex.search.processor.dispatchers.DispatcherStartPictureProcessor;
import com.evrinex.search.processor.dispatchers.DispatcherStartProcessor;
import com.evrinex.search.processor.dispatchers.DispatcherUpdateProcessedShard;
import com.evrinex.search.processor.dispatchers.ShardSplitterDispatcher;
import com.evrinex.search.processor.handlers.CommandBatchProcess;
import com.evrinex.search.processor.handlers.CommandConvert;
import com.evrinex.search.processor.handlers.CommandGenerateThumbnail;
import com.evrinex.search.processor.handlers.CommandProcess;

import org.apache.log4j.Logger;

/**
 * This the main function and the Dispatcher initialization code and command
 * registration code for processor
 * 
 */
public class ProcessorMain extends BaseMQ
{
  /** logger var */
  private static final Logger LOGGER = Logger.getLogger(ProcessorMain.class);

  /** Holds the reference of auto processor */
  static private AutoProcessor autoProcessor = null;

  /**
   * Main entry function
   * 
   * @param args
   */
  public static final void main(String[] args) throws Exception
  {
    try
    {
      ProcessorMain simpleProcessor = new ProcessorMain();
      simpleProcessor.init(args);
      // The AutoProcessor constructor schedules its first taxonomy check with zero delay, so it is
      // created only after the commands are registered; if init throws, it is never started.
      autoProcessor = new AutoProcessor();
    }
    catch (Exception e)
    {
      // A startup failure is only printed, and main then returns normally.
      e.printStackTrace();
    }
  }
  
  public void init(String[] args) throws Exception
  {
    super.init();
    // Registration errors are printed, not rethrown, so init returns normally and any commands
    // bound before the failure stay registered.
    try
    {
      // hook the appropriate command with a command name in the batch process file
      registerCommand("Process", new CommandProcess());
      registerCommand("GenerateThumbnail", new CommandGenerateThumbnail());
      registerCommand("Convert", new CommandConvert());
      registerCommand("BatchProcess", new CommandBatchProcess());
      registerCommand("Merge", new CommandMerge());          
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void initDispatcherMap() {
    // The base class registers its dispatchers first; these four topics are then added beside
    // them.
    super.initDispatcherMap();
    registerDispatcher(ShardSplitterDispatcher.TOPIC, new ShardSplitterDispatcher());
    registerDispatcher(DispatcherStartProcessor.TOPIC, new DispatcherStartProcessor());
    registerDispatcher(DispatcherUpdateProcessedShard.TOPIC, new DispatcherUpdateProcessedShard());
    registerDispatcher(DispatcherStartPictureProcessor.TOPIC, new DispatcherStartPictureProcessor());
  }
}

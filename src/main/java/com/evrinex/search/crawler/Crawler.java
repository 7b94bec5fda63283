/*
 * Starts a queue service that registers four command handlers under their command names, then
 * starts the periodic merge-entry task. A failure while registering is printed and does not stop
 * startup.
 */
package com.evrinex.search.crawler;

import com.evrinex.cv.extractor.handlers.S3DeleteCmdHandler;
import com.evrinex.cv.extractor.handlers.S3ListCmdHandler;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.common.handlers.CommandMerge;
import com.evrinex.search.crawler.handlers.CommandCrawl;

public class Crawler extends BaseMQ {

  private static MergeEntryTimer mergeEntryTimer = null;

  public static final void main(String[] args) {

    Crawler crawler = new Crawler();
    crawler.init(args);

    // The MergeEntryTimer constructor schedules the task itself, so this assignment is all it
    // takes to start it.
    mergeEntryTimer = new MergeEntryTimer();
  }

  public void init(String[] args) {
    super.init();

    try {
      registerCommand(CommandCrawl.COMMAND_CRAWL, new CommandCrawl());
      registerCommand("s3ls", new S3ListCmdHandler());
      registerCommand("s3delete", new S3DeleteCmdHandler());
      registerCommand("Merge", new CommandMerge());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void initDispatcherMap() {
    super.initDispatcherMap();
  }
}

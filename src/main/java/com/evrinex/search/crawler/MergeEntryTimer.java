/*
 * Runs a merge-entry scheduler over the product content base directory on a fixed-rate Timer and
 * logs whatever text it writes to an in-memory buffer. Each run builds a fresh scheduler and
 * buffer. Every exception is caught and logged rather than thrown, because an uncaught exception
 * from a TimerTask ends its Timer's thread and later runs would never happen.
 */
package com.evrinex.search.crawler;

import com.evrinex.cv.extractor.handlers.MergeEntryScheduler;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class MergeEntryTimer extends TimerTask {

  private Timer timer = null;
  private static final Logger LOGGER = Logger.getLogger(MergeEntryTimer.class);

  private static final long MERGE_ENTRY_TIMER_PERIOD_IN_MINUTES =
          PropertiesManager.getProperties().getLongProperty(
                    "com.evrinex.search.crawler.mergeentry.timer.periodinminutes", 10L);

  private static final long INITIAL_DELAY_IN_SECONDS =
          PropertiesManager.getProperties().getLongProperty(
                    "com.evrinex.search.crawler.mergeentry.initial.delayinseconds", 30L);

  MergeEntryTimer() {
    timer = new Timer();
    // With the defaults, the first run comes 30 s after construction (30 * 1000 ms) and later runs
    // every 10 minutes (10 * 60 * 1000 = 600000 ms). Fixed-rate scheduling catches up after a
    // delayed run instead of shifting later runs.
    timer.scheduleAtFixedRate(this, INITIAL_DELAY_IN_SECONDS * 1000,
        MERGE_ENTRY_TIMER_PERIOD_IN_MINUTES * 60 * 1000);
  }

  @Override
  public void run() {

    try {

      MergeEntryScheduler mergeEntryScheduler = new MergeEntryScheduler();
      DataOutputStream dataOutStream = null;
      ByteArrayOutputStream byteOutStream = null;
      try {
        byteOutStream = new ByteArrayOutputStream();
        dataOutStream = new DataOutputStream(byteOutStream);
        mergeEntryScheduler.execute(new String[] {
            ProductUtils.getProductContentBaseDirectory(false)
          }, dataOutStream);

        // Only non-empty output is logged, so a run that writes nothing leaves no log line.
        if (byteOutStream.size() > 0) {
          LOGGER.info(byteOutStream.toString());
        }

      } catch (IOException e) {
        LOGGER.error(e);
      } finally {
        IOUtils.close(byteOutStream);
        IOUtils.close(dataOutStream);
      }
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

}

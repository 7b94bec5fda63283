/*
 * Forwards crawl and merge requests for a shard to a crawler server over NETConnection and returns
 * the server's reply as text. Each call checks a server name out of CrawlerFinder's pool and gives
 * it back in a finally block. crawlShard also throttles per feed: it holds a permit from that
 * feed's FeedSemaphore before looking for a crawler and releases it afterwards. Failures come back
 * as reply strings, not exceptions.
 */
package com.evrinex.search.precrawler;

import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.rm.RMException;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.precrawler.shard.ShardManager;
import com.evrinex.seek.common.util.ComponentLogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * 
 * This class forms the client of the crawler's interaction with the rest of
 * SEEK.
 * 
 */
public final class CrawlerClient {

    private static final Logger LOGGER = Logger.getLogger(CrawlerClient.class);

    public static void waitUntilReady() {
        CrawlerFinder.waitUntilReady();
    }

    public static String crawlShard(String shardHref) {
        String crawlerName = null;

        Semaphore semaphore = null;
        StopWatch crawlProcessWatch = new StopWatch();

        boolean failed = false;
        try {
            try {
                // The feed ID picks the semaphore, so shards of one feed share a limit while other
                // feeds proceed independently.
                String feedID = ShardManager.getFeedIDFromShardFolder(shardHref);
                LOGGER.info("***********Shard Name for " + feedID + " :" + shardHref);

                LOGGER.info("Acquiring lease..");

                Semaphore feedSemaphore = FeedSemaphore.getSemaphore(feedID);
                feedSemaphore.acquire();
                // Assigned only after acquire succeeds, so the finally block never releases a
                // permit this call did not take, for example when acquire is interrupted.
                semaphore = feedSemaphore;

                LOGGER.info("Lease Acquired..");
                crawlerName = CrawlerFinder.findServerName();
            } catch (RMException e) {
                LOGGER.warn("Could not find an available crawler. shardHref: " + shardHref, e);
                // This reply differs from the standard failure message used on the other paths;
                // the finally block still releases the feed permit.
                return "No available server found";
            }

            LOGGER.info("Crawling " + crawlerName + " for " + shardHref);
            try {
                crawlProcessWatch.start();
                ComponentLogUtils.logComponentStartedMessage(LOGGER, "Crawler: " + crawlerName);
                // Sends the Crawl command with the argument "<shardHref> sync"; the reply bytes
                // are decoded with the platform default charset.
                String responseString = new String(NETConnection.getResponseBytes(crawlerName, "Crawl", shardHref + " "
                        + "sync"));
                ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Crawler: " + crawlerName, failed);
                return responseString;
            } catch (RMException e) {
                failed = true;
                LOGGER.warn("Error crawling. " + "crawlerName: " + crawlerName + " " + "shardHref: " + shardHref, e);
                ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Crawler: " + crawlerName, failed);
                return NetServer.STANDARD_FAILURE_MESSAGE;
            }
        } catch (InterruptedException ipe) {
            failed = true;
            LOGGER.warn("Error crawling. " + " " + crawlerName + " " + "shardHref: " + shardHref, ipe);
            ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Crawler: " + crawlerName, failed);
            return NetServer.STANDARD_FAILURE_MESSAGE;
        } finally {
            if (crawlerName != null) {
                CrawlerFinder.returnServerName(crawlerName);
            }
            if (semaphore != null) {
                semaphore.release();
                LOGGER.info("Releasing lease..");
            }
            // Logged on every exit path, and crawlerName may still be null here when no server was
            // found.
            ComponentLogUtils.logTimeTakenMessage(LOGGER, "Crawler: " + crawlerName, crawlProcessWatch.getTimeElapsed(),
                    failed);
        }
    }

    public static String mergeShard(String shardHref, String removeShardHref) {
        String crawlerName = null;
        try {
            try {
                crawlerName = CrawlerFinder.findServerName();
            } catch (RMException e) {
                LOGGER.warn("Could not find an available crawler. shardHref: " + shardHref, e);
                return NetServer.STANDARD_FAILURE_MESSAGE;
            }

            LOGGER.info("Merging " + crawlerName + " for shard " + shardHref + " and remove shard " + removeShardHref);

            try {
                // Merge gets both hrefs joined by one space. Unlike crawlShard it takes no feed
                // permit, so only the size of the crawler pool limits it.
                return new String(NETConnection.getResponseBytes(crawlerName, "Merge", shardHref + " " + removeShardHref));
            } catch (RMException e) {
                LOGGER.warn("Error merging. " + "crawlerName: " + crawlerName + " " + "shardHref: " + shardHref + " " + "removeShardHref: " + removeShardHref, e);
                return NetServer.STANDARD_FAILURE_MESSAGE;
            }
        } finally {
            if (crawlerName != null) {
                CrawlerFinder.returnServerName(crawlerName);
            }
        }

    }

    /**
     * Holds one fair Semaphore per feed key, capping how many crawls of that feed run at once. A
     * feed's limit comes from com.evrinex.crawler.limit.<feed>, else from the default property,
     * else 1.
     */
    public static class FeedSemaphore {
        private static final Logger LOGGER = Logger.getLogger(CrawlerClient.class);

        /**
         * A plain HashMap, so after class load it is read and written only through the
         * synchronized getSemaphore.
         */
        static HashMap<String, Semaphore> semaphoreMap = new HashMap<String, Semaphore>();
        static int defaultLimit = PropertiesManager.getProperties().getIntProperty("com.evrinex.crawler.limit.default",
                1);
        static {
            loadLimitsPerFeed();
        }

        public static void loadLimitsPerFeed() {
            LOGGER.info("Loading crawler throttling limit from property file...");
            List<String> names = PropertiesManager.getProperties().getPropertyNames("com.evrinex.crawler.limit.");
            for (String name : names) {
                try {
                    // Example: com.evrinex.crawler.limit.news_en yields news_en, then news:en,
                    // stored under its FNV-1a 32-bit encoding, so getSemaphore matches it only
                    // when given that encoded form. Only the text after the last dot is kept.
                    String feedName = name.substring(name.lastIndexOf(".") + 1, name.length());
                    feedName = feedName.replaceAll("_", ":");

                    feedName = EncodingUtil.encode(feedName, EncodingUtil.ALGO.FNV1A32);

                    int limit = PropertiesManager.getProperties().getIntProperty(name, defaultLimit);
                    // Fair mode hands permits to waiting crawls in arrival order.
                    semaphoreMap.put(feedName, new Semaphore(limit, true));
                    System.out.println("Setting crawler limit for " + feedName + " to " + limit);
                    LOGGER.info("Setting crawler limit for " + feedName + " to " + limit);
                } catch (Exception e) {
                    // A bad entry is skipped, and that feed gets its semaphore lazily from
                    // getSemaphore instead.
                    LOGGER.info("Failed to set crawler limit for " + name + ". Will default to " + defaultLimit);
                }
            }
        }

        /**
         * Synchronized so that concurrent first requests for one feed share a single semaphore.
         * The fallback property is looked up with feedID exactly as given, not encoded.
         */
        public static synchronized Semaphore getSemaphore(String feedID) {
            Semaphore sem = semaphoreMap.get(feedID);

            if (sem == null) {
                int limit = PropertiesManager.getProperties().getIntProperty(
                        "com.evrinex.crawler.limit." + feedID, defaultLimit);
                sem = new Semaphore(limit, true);
                semaphoreMap.put(feedID, sem);
            }
            return sem;
        }
    }

    public static void main(String[] argv) {
        // Creating an instance forces the static initialiser, which loads and prints the per-feed
        // limits.
        new FeedSemaphore();
    }
}

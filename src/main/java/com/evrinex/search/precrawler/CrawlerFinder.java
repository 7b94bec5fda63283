/*
 * Keeps a pool of crawler server names and lends them out one at a time. The pool starts as the
 * configured name with 1 to noOfServer appended, e.g. crawler1 and crawler2 for "crawler" and two
 * servers; a localhost name is used alone, with no number. findServerName pings borrowed names
 * until one answers with the success message. The caller then owns that name and must give it back
 * with returnServerName. The servers list is also the monitor that borrowers wait on while every
 * name is checked out.
 */
package com.evrinex.search.precrawler;

import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.rm.RMException;
import com.evrinex.framework.util.PingResponse;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public final class CrawlerFinder {
    private static final Logger LOGGER = Logger.getLogger(CrawlerFinder.class);
    private static final int noOfServer = PropertiesManager.getProperties().getIntProperty("com.evrinex.crawler.servers", 1);
    private static final int noOfTries = PropertiesManager.getProperties().getIntProperty("com.evrinex.crawler.number.of.tries", 3);
    private static final int msSleepBetweenTries = PropertiesManager.getProperties().getIntProperty("com.evrinex.crawler.sleep.between.tries", 1000);

    private static final String crawlerServerName = PropertiesManager.getProperties().getProperty("com.evrinex.crawler.server.name", "crawler");
    private static final Random random = new Random();
    private static final List servers = new ArrayList();
    private static CrawlerFinder crawlerFinder = null;

    static {
        if (!crawlerServerName.equalsIgnoreCase("localhost")) {
            for (int i = 1; i <= noOfServer; i++) {
                servers.add(crawlerServerName + i);
            }
        } else {
            servers.add(crawlerServerName);
        }
    }

    private CrawlerFinder() {
    }

    /**
     * Every other member is static, so the instance carries no state of its own.
     */
    public static CrawlerFinder getInstance() {
        if (crawlerFinder == null) {
            synchronized (CrawlerFinder.class) {
                if (crawlerFinder == null) {
                    crawlerFinder = new CrawlerFinder();
                }
            }
        }

        return crawlerFinder;
    }

    public static String findServerName() throws RMException {
        String crawlerName = null;

        // Each try first returns the previous failed name, so at most one name is held at a time;
        // with noOfTries at 0 or less the call fails at once.
        for (int i = 0; i < noOfTries; i++) {
            if (crawlerName != null) {
                returnServerName(crawlerName);
            }

            try {
                crawlerName = getAvailableServer();
            } catch (InterruptedException e) {
                throw new RMException(e);
            }
            try {
                String message = new String(NETConnection.getResponseBytes(crawlerName, "Ping", ""));
                if (!StringUtil.isEmpty(message)) {
                    PingResponse pingResp = null;
                    try {
                        pingResp = PingResponse.fromXML(message);
                    } catch (Exception e) {
                        pingResp = null;
                    }

                    // Success needs a parsable PingResponse whose trimmed message equals the
                    // standard success message, ignoring case; anything else leads to a sleep and
                    // the next try.
                    if (pingResp != null && !StringUtil.isEmpty(pingResp.pingMessage) && NetServer.STANDARD_SUCCEESS_MESSAGE.equalsIgnoreCase(pingResp.pingMessage.trim())) {
                        return crawlerName;
                    }
                }
            } catch (Exception e) {
                LOGGER.info("Exception thrown while pinging server: " + crawlerName, e);
            }

            try {
                Thread.sleep(msSleepBetweenTries);
            } catch (InterruptedException e) {
                LOGGER.info("Exception thrown while sleeping!!!", e);
                // Restores the interrupt flag and stops retrying; the held name is returned below
                // before the exception is thrown.
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (crawlerName != null) {
            returnServerName(crawlerName);
        }

        throw new RMException("Server could not be found.");
    }

    /**
     * Appends without checking for duplicates, so each checked-out name must be returned exactly
     * once.
     */
    public static void returnServerName(String serverName) {
        synchronized (servers) {
            servers.add(serverName);
            servers.notifyAll();
        }
    }

    private static String getAvailableServer() throws InterruptedException {
        synchronized (servers) {
            while (servers.isEmpty()) {
                servers.wait();
            }
            // Takes from the head while returnServerName appends at the tail, so a name that just
            // failed a ping goes to the back of the queue.
            return (String) servers.remove(0);
        }
    }

    /**
     * Blocks until a name is free but takes none, so another thread may claim it first.
     */
    public static void waitUntilReady() {
        try {
            synchronized (servers) {
                while (servers.isEmpty()) {
                    servers.wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}

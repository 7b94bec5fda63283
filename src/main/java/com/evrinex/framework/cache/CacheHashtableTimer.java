package com.evrinex.framework.cache;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cache implementation that flush the data on a periodic basis as defined by
 * user.
 */
public class CacheHashtableTimer extends CacheHashtable implements Serializable {

    /**
     * The timer that will fire off an event after the defined period.
     */
    private transient Timer cacheTimer = null;

    /**
     * The period after which the cache should be flushed clean. The period
     * should be defined in milliseconds.
     */
    private long cacheExpiryPeriod = 0;

    /**
     * The period after which the cache timer will be started.
     */
    private long initialDelay = 0;

    /**
     * Constructor - calls superclass to construct.
     */
    public CacheHashtableTimer() {
        super();
    }

    /**
     * @param strategy
     * @param INITIAL_SIZE
     */
    public CacheHashtableTimer(ICacheReplacement strategy, int INITIAL_SIZE) {
        super(strategy, INITIAL_SIZE);
    }

    /**
     * @param strategy
     * @param INITIAL_SIZE
     * @param cacheCreationArgs
     */
    public CacheHashtableTimer(ICacheReplacement strategy, int INITIAL_SIZE,
            ICacheCreationArgs cacheCreationArgs) {
        super(strategy, INITIAL_SIZE);
        if (cacheCreationArgs instanceof TimerCacheCreationArgs) {
            cacheExpiryPeriod = ((TimerCacheCreationArgs) cacheCreationArgs).timerPeriod;
            initialDelay = ((TimerCacheCreationArgs) cacheCreationArgs).initialDelay;
            startCacheTimer();
        }

    }

    /**
     * Kick off the timer to re-initialize the cache after the defined period.
     */
    private void startCacheTimer() {
        if (cacheTimer == null && cacheExpiryPeriod > 0) {
            cacheTimer = new Timer(true);
            cacheTimer.schedule(new TimerTask() {
                public void run() {
                    synchronized (CacheHashtableTimer.this) {
                        if (cache != null) {
                            clear();
                        }
                    }
                }
            }, initialDelay, cacheExpiryPeriod);
        }
    }

    /**
     * Creation arguments holding the flush period and the initial delay.
     */
    public static class TimerCacheCreationArgs implements ICacheCreationArgs {
        private long timerPeriod = 0;

        private long initialDelay = 0;

        public TimerCacheCreationArgs(long period, long initialDelay) {
            this.timerPeriod = period;
            this.initialDelay = initialDelay;
        }
    }
}

package com.evrinex.framework.queue;

/**
 * Base type for a broadcast agent
 * @see IBroadcastDispatcher
 */
public interface IBroadcast {
}

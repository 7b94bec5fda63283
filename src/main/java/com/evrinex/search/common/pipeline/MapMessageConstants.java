package com.evrinex.search.common.pipeline;

/**
 * The SHARD_LOCATION key's string is "INPUT_LOCATION", not its constant name.
 */
public final class MapMessageConstants
{
    /**
     * Map message key for the feed id.
     */
    public static final String FEED_ID_KEY = "FEED_ID_KEY";

    /**
     * input location of the shard we are currently processing for indexing
     */
    public static final String SHARD_LOCATION = "INPUT_LOCATION";

    /**
     * The key needed to assign an Entry to a message
     */
    public static final String ENTRY_OBJECT = "ENTRY_OBJECT";
}

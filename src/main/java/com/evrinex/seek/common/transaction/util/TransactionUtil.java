package com.evrinex.seek.common.transaction.util;

import java.util.UUID;

public class TransactionUtil
{
    /**
     * Creates an id for a new job. 
     */
    public static String createNewJobID()
    {
        // A random UUID, so job ids need no shared counter or coordination between callers.
        return UUID.randomUUID().toString();
    }
}

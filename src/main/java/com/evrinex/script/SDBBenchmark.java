/*
 * Times one query that loads Transaction objects through the persister from PersisterFactory. A
 * map of "UserID" to "USER_ID" is turned into the query string by PersistenceUtil.buildQuery. The
 * printed milliseconds cover building the query and deserializing the results.
 */
package com.evrinex.script;

import com.evrinex.framework.persistence.IPersister;
import com.evrinex.framework.persistence.PersisterFactory;
import com.evrinex.framework.util.PersistenceUtil;
import com.evrinex.seek.common.transaction.model.Transaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a SDB benchmark class, that times fetching all matching transactions with one query.
 */
public class SDBBenchmark
{
    public static void main(String[] args) throws Exception
    {
        IPersister persister = PersisterFactory.getInstance();
        // The pause comes before the start time is taken, so it is not counted.
        Thread.sleep(5000);
        long time = System.currentTimeMillis();
        Map<String,String> fieldMap = new HashMap<String, String>();
        fieldMap.put("UserID", "USER_ID");
        String query =
            PersistenceUtil.buildQuery(fieldMap);
        Collection items = persister.deserialize(Transaction.class, query);
        System.out.println("time to fetch all " + items.size() +
                           " items is: " + (System.currentTimeMillis() - time));
    }
}

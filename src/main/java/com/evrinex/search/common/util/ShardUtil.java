/*
 * Builds unique XML shard file names from a timestamp, an optional suffix and four random digits.
 */
package com.evrinex.search.common.util;

import java.util.Date;
import java.util.Random;

public class ShardUtil
{
    private static final Random random = new Random(System.currentTimeMillis());

    public static String getNewShardName(Date timeStamp, String suffix)
    {
        String newShardName = null;
        // Date.toString yields text with spaces and colons, which are replaced below to make a
        // valid file name.
        String currentTime = timeStamp.toString();

        //By default the Windows/DOS filesystem does not allow ":"
        //So, let's just use a "-" char instead.
        currentTime = currentTime.replace(":", "-");

        newShardName = "Shard-" + currentTime;

        if(suffix != null && suffix.length()>0)
        {
            newShardName += "_" + suffix;
        }
        
        // The name ends as Shard-<time>[_suffix]_dddd.xml, with spaces later turned into
        // underscores.
        newShardName += "_";
        
        newShardName += random.nextInt(10);
        newShardName += random.nextInt(10);
        newShardName += random.nextInt(10);
        newShardName += random.nextInt(10);
        newShardName += ".xml";
      
        newShardName = newShardName.replace(" ", "_");

        return newShardName;
    }
}

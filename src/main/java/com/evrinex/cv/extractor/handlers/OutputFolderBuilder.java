/*
 * Derives the storage folder for an entry's output, either as a plain path from ProductUtils or as
 * a URL in the configured bucket built by S3Util.path2URL.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.cv.util.S3Util;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.ProductUtils;

import org.apache.log4j.Logger;

public class OutputFolderBuilder
{
    private static Logger LOGGER = Logger.getLogger(OutputFolderBuilder.class);
    
    /**
     * The link argument is not used, so every link of an entry resolves to the entry's own folder.
     */
    public static String buildLinkOutputURLFolder(Entry entry, Link link)
    {
        return buildEntryOutputURLFolder(entry);
    }
    
    public static String buildLinkOutputFolder(Entry entry, Link link)
    {
        return buildEntryOutputFolder(entry);
    }

    public static String buildEntryOutputURLFolder(Entry entry)
    {
        StringBuilder builder = new StringBuilder();

        // Same getPathFromEntry(entry, false) call as buildEntryOutputFolder, so the path and the
        // URL name one location.
        builder.append(ProductUtils.getPathFromEntry(entry, false));
        String bucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");

        return S3Util.path2URL(bucket, builder.toString());
    }

    public static String buildEntryOutputFolder(Entry entry)
    {
        return ProductUtils.getPathFromEntry(entry, false);
    }
}

package com.evrinex.search.common.transform;

import java.io.IOException;

/**
 * Produces the transformed content of one file as a string. The call may block and be interrupted.
 */
public interface FileTransformation
{
    /**
     * transform the content of the file
     * @return the result of the transformation
     * @throws java.io.IOException
     */
    String transform() throws IOException,InterruptedException;
}

package com.evrinex.framework.persistence;

import org.jets3t.service.model.S3Object;

/**
 * Hook that file download actions run S3Object data through.
 */
public interface IFileActionFilter {
    /**
     * 
     * @param object Data being passed by file download action.
     * @return Populated S3Object.
     */
    public S3Object filter(S3Object object);
}

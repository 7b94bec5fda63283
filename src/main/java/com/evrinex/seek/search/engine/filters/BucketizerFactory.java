/*
 * Maps a bucketizer type name to a newly created IBucketizer on each call.
 */
package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

public final class BucketizerFactory {

	/**
	 * The name must match a BucketizerType constant exactly, case included, so SD works and sd
	 * fails. Null, empty or unknown names raise a FactoryException.
	 */
	public static IBucketizer getBucketizer(final String bucketizerType) throws FactoryException {
		if (StringUtil.isEmpty(bucketizerType)) {
			throw new FactoryException("Bucktizer type cannot be null or empty");
		}
		BucketizerType type = null;
		try {
			type = BucketizerType.valueOf(bucketizerType);
		} catch (IllegalArgumentException e) {
			throw new FactoryException("Could not parse bucketizer type", e);
		}
		
		switch (type) {
			case DEFAULT:
				return new DefaultBucketizer();
			case SD:
				return new SDBucketizer();
			default:
				throw new FactoryException("Could not parse bucketizer type " + bucketizerType);
		}
	}
}

package com.evrinex.search.precrawler.shard;

import java.util.List;

/**
 * This class is a data holder that contains location of shard and delete shard files 
 * created as a result of new pre-crawler input file.
 * Instance of this class is returned the <code>ShardManager.processRawPartAtom</code> method.
 */
public class ShardInformationHolder {
	/**
	 * List of string containing the location of new shard files.
	 */
	public List<String> newShardFileLocations;
	
	/**
	 * List of string containing the location of delete shard files corresponding to 
	 * new shard files <code>newShardFileLocations</code>.
	 */
	public List<String> removalShardFileLocations;
	
	/**
	 * Creates a <code>ShardInformationHolder</code> instance.
	 */
	public ShardInformationHolder() {
		// Both lists stay null until processRawPartAtom fills them; that method always sets both,
		// to empty lists when nothing was written.
		newShardFileLocations = null;
		removalShardFileLocations = null;
	}
}

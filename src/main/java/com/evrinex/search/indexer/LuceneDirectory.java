/*
 * Chooses where a Lucene index lives from one flag read at class load: a file-system directory at
 * the given path, created first if needed, or an in-memory directory.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class LuceneDirectory {

	/** Load indexes from memory. **/
	public static final Boolean LOAD_INDEX_FROM_MEMORY = PropertiesManager
	.getProperties().getBooleanProperty("com.evrinex.search.inmemory",
			false);

	private Directory indexDirectory = null;
	
	public LuceneDirectory(String indexDirName) throws IOException {
		if (!LOAD_INDEX_FROM_MEMORY) {
			// The directory is created before Lucene opens it.
			FileUtil.makeDirFromFileName(indexDirName);
			indexDirectory = FSDirectory.getDirectory(new File(indexDirName));
		} else {
			// In memory mode the path is ignored, so each instance starts with its own empty
			// index.
			indexDirectory = new RAMDirectory(); 
		}

	}
	
	public Directory getDirectory(){
		return indexDirectory;
	}

}

package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Providing a facility where we can get paginated partatom entries
 * that are parsed on another thread and 'stored' in memory for fast
 * access.
 */
public class ViewPaginator {
	
	private static final Logger LOGGER = Logger.getLogger(ViewPaginator.class);
	
	private static Map<String,ViewPaginator>  paginators  =  new  HashMap<String, ViewPaginator>();
	private  String                           path;
	
	private  InnerAction				action;

	protected ViewPaginator(){
		super();
	}

	public static synchronized ViewPaginator getInstance(String path){
		if(paginators.get(path)   ==   null){
			paginators.put(path,   new   ViewPaginator());
			paginators.get(path).path	=	path;
		}
		return paginators.get(path);
	}
	
    public List<Entry> getEntries(int from, int to) throws ActionException{
    	// A request for the first page (or the first request at all) starts a new
    	// asynchronous read of the entries; later pages wait on the running read.
    	if(action == null || from == 1){
    		synchronized (this) {
    			if(action == null || from == 1){
    		        action	=	new InnerAction();
					AsynchronousActionManager actionManager = new AsynchronousActionManager(1);
					actionManager.execute(action, null);
    			}
			}
    	}
    	
    	return action.getSubList(from, to);
    }
    
    public Entry getEntry(String entryId) throws ActionException{
    	if(StringUtil.isEmpty(entryId)){
    		throw new ActionException("The entry id is empty.");
    	}
    	if(action == null){
    		throw new ActionException("The summary view was not accessed.");
    		
    	}
    	return action.getEntry(entryId);
    }
    
    
    private class InnerAction  extends Action {
    	private List<Entry> entries = new ArrayList<Entry>();
    	private Map<String, Integer> entryIdToIndex = new HashMap<String, Integer>();

    	private volatile boolean isDone;
    	
    	@Override
    	public Object execute(ActionParameters params) throws ActionException {
    		XMLEntryReader reader = null;
    		try {
    			LOGGER.info("start reading path: " + path);
                reader = new XMLEntryReader(path);
    			LOGGER.info("done reading path: " + path);
    			Entry entry = null;
    			while ((entry = reader.readEntry()) != null) {
    				addToEntries(entry);
    			}
    		} catch (FileNotFoundException fne) {
                LOGGER.warn(fne);
    		} catch (IOException e) {
    		    throw new ActionException(e);
    		} finally {
    			LOGGER.info("done");
    			isDone = true;
    			synchronized (entries) {
					entries.notify();
				}
    			if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						// let's not throw because otherwise the previous exception is hidden
					}
				}
    		}
    		return null;
    	}
    	
    	public Entry getEntry(String entryId) {
    		synchronized (entries) {
    			Integer index = entryIdToIndex.get(entryId);
    			if (index != null && index >= 0) {
    				return entries.get(index);
    			}
    			return null;
			}
    	}
    	
    	public void addToEntries(Entry entry){
    		synchronized (entries) {
    			String entryID = entry.getId();
    			entries.add(entry);
    			// Since this has happened single threaded, we are
    			// guaranteed that the index is the sane index.
    			entryIdToIndex.put(entryID, entries.size()-1);
			}
    	}
    	
    	public List<Entry> getSubList(int from, int to) {
    		if (from <= 0 && to <= 0) {
    			return null;
    		}
    		from = from-1;

    		synchronized (entries) {
    			while (isDone == false && entries.size() < to) {
					LOGGER.debug("waiting... entry size is: " + entries.size());
					try {
						entries.wait(500);
					} catch (InterruptedException e) {
						// keep waiting until the reading is done or enough entries are there
					}
    			}
    			List<Entry> list = new ArrayList<Entry>();
    			// if we haven't reached the correct number of results
    			if (entries.size() >= to) {
        			list.addAll(entries.subList(from, to));
    			} else {
    				list.addAll(entries.subList(Math.min(from, entries.size()), entries.size()));
    			}

    			return list;
			}
    	}
    }
    
    public static void main(String[] args) throws Exception{
    	System.out.println("starting");
		ViewPaginator paginator = ViewPaginator.getInstance("/data/partatom/processedtmp");
		System.out.println("done zero");
		paginator.getEntries(1, 5);
		System.out.println("done one");
		paginator.getEntries(6, 10);
		System.out.println("done two");
	}

}

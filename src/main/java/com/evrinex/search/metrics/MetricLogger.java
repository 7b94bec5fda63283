package com.evrinex.search.metrics;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.threads.RWLock;
import com.evrinex.search.metrics.model.WebContextMetric;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * singleton logger - metric calls goes through here
 * thread safe.
 */
public class MetricLogger  {
	
    // Singleton
    private static MetricLogger instance = new MetricLogger();

    // hashmap of threadid to the context list of that thread
    private static HashMap<Long, ArrayList<IMetricContext>> contexts = new HashMap<Long, ArrayList<IMetricContext>>();
    
    private static RWLock lock = new RWLock("contexts");
    private static String formattedContext;

    private MetricLogger() {
    }

	/**
	 * push an preformated context object on the current context stack for the current thread
	 * if there is already a thread defined context here, use it.
	 * the threadid context is always the first in the chain.
	 * 
	 * @param aNewContext
	 */
    public static void pushContext(IMetricContext aNewContext)
    {
    	// get thread id key
    	Long threadId = Thread.currentThread().getId();
    	// first try to get it from the context
    	ArrayList<IMetricContext> threadContext = synchronizedGetContext(threadId);
    	// context found, so just append the new one
    	if (aNewContext != null && threadContext != null)
    	{
    		threadContext.add(aNewContext);
    	}
    	else
    	{
    		if (threadContext == null) {
    			threadContext = new ArrayList<IMetricContext>();
    		}
    		else {
    			threadContext.clear();
    		}
	    	// add the threadid object to the context first
			IMetricContext context = new MetricContext(	WebContextMetric.THREADID, 
														"threadid", 
														threadId.toString());
    		threadContext.add(context);
    		// save the new context for this thread
			lock.getWriteLock();
	    	try
	    	{
	    		contexts.put(threadId, threadContext);
	    	}
	    	finally
	    	{
	    		lock.releaseLock();
	    	}
    		
    		// only add the parameter in if it's not null...
        	if (aNewContext != null)
        	{
	    		threadContext.add(aNewContext);
        	}       		
    	}
    }
    
    /**
     * pop a context off the stack for this thread.
     */
    public static void popContext()
    {
    	// get thread id key
    	Long threadId = Thread.currentThread().getId();
    	// pop a context off the arraylist if there is one
    	ArrayList<IMetricContext> threadContext = synchronizedGetContext(threadId);
    	if (threadContext != null)
    	{
    		if (threadContext.size() > 0)
    		{
    			IMetricContext context = threadContext.get(threadContext.size()-1);
    			threadContext.remove(threadContext.size()-1);
    		}
    		if (threadContext.size() <= 1) {
    			// only the threadid context is left, drop the thread's entry
    			lock.getWriteLock();
    	    	try
    	    	{
    	    		contexts.remove(threadId);
    	    	}
    	    	finally
    	    	{
    	    		lock.releaseLock();
    	    	}
    		}
    	}
    }

    /**
     * get exactly the current context - keyed by the java thread id.
     */
	public static ArrayList<IMetricContext> getCurrentContexts()
	{
    	// get thread id key
    	Long threadId = Thread.currentThread().getId();
    	ArrayList<IMetricContext> currentContexts = synchronizedGetContext(threadId);
    	if (currentContexts == null)
    	{
    		// create a context list holding only the threadid to avoid null object
    		MetricLogger.pushContext(null);
    		// return the value again fresh
    		currentContexts = synchronizedGetContext(threadId);
    	}
    	return currentContexts;
	}
	
	/**
	 * Get a concatenated string of the current thread's total context.
	 */
	public static String getFormattedContext()
	{
		StringBuilder builder = new StringBuilder();
		ArrayList<IMetricContext> contexts = getCurrentContexts();
		if (contexts != null)
		{
			for (IMetricContext context : contexts)
			{
				builder.append(context.toString());
				builder.append(" ");				
			}
		}
		return builder.toString();
	}
	
	// read the thread's context list under the read lock
	private static ArrayList<IMetricContext> synchronizedGetContext(Long threadId)
	{
    	lock.getReadLock();
    	try
    	{
    		return contexts.get(threadId);
    	}
    	finally
    	{
    		lock.releaseLock();
    	}
	}
	
	public static void main(String[] args) throws Exception
	{
		Initializer.init();
		pushContext(new MetricContext(WebContextMetric.THREADID, "threadid", "16"));
		Metric metric = new Metric("query");
		metric.addField("query-keywords", "stuff other");
		metric.addField("query-hits", 10);
		metric.record();
		popContext();
	}
}

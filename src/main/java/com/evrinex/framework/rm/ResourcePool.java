package com.evrinex.framework.rm;

import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.util.PropertiesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

//**************************************************
//*  Class ResourcePool                            *
//*  The class provides the functionalities for    *
//*  a resource pooling mechanism                  *
//**************************************************
class ResourcePool {
    // Containers for Connections
    // checked in Connections
	public static ICache checkedInconnections = CacheFactory.create(500);
    // checked out Connections
	private static ICache checkedOutConnections = CacheFactory.create(500);
	private static ICache refCountConnections;

    /**
     * Checks out a connection for use
     * @return Connection
     */
    synchronized IConnection checkOut(int resourceType, String connectionName) throws RMException {
        IConnection connection = null;
        int timeout = PropertiesManager.getProperties().getIntProperty( "com.evrinex.resource.timeout", 300 );

        // The timeout is a count of tries, not seconds. Each empty try waits up to 1000 ms, so the
        // default of 300 allows about five minutes.
        for(int tryCount = 0; tryCount < timeout; tryCount++) {
            try {
                // getCount covers the whole cache, not this key. An empty list for the key throws
                // IndexOutOfBoundsException below, which counts as "none free" and goes on to
                // wait.
                if( checkedInconnections.getCount() > 0 ) {
                    // Take the first Connection available in the list
                    connection =
                    	(IConnection) ((ArrayList)checkedInconnections.get(resourceType + connectionName)).remove(0);
                }
            } catch( NullPointerException npe ) {
                // A null from the cache for this key shows up as a NullPointerException. It ends
                // the checkout at once instead of waiting.
                throw new RMException("Looks like RM did not inilialize properly..", npe);
            } catch (IndexOutOfBoundsException aiobe) {
            	// move on
            }
            
            if(connection != null){
                return connection;
            }else{
                try{
                    // wait gives up the monitor so checkIn can run. Its notifyAll can end the wait
                    // before the full second.
                    wait(1000);
                }catch( InterruptedException ie ){
                    Thread.currentThread().interrupt();
                    throw new RMException("Interrupted while waiting to checkout the connection- " + connectionName, ie);
                }
            }
        }
        if( connection == null ) {
            throw new RMException("Unable to checkout the specified connection even after many tries. Probably all resources are busy- " + connectionName);
        }
        
        return connection;

    }
    /**
     * Checks in a connection for use
     * @param connection
     */
    synchronized void checkIn( int resourceType, String connectionName, IConnection connection ) {
        try {
            ((List)checkedInconnections.get(resourceType + connectionName)).add(0, connection);
        } catch( NullPointerException e ) {
        	// The first check-in under a key creates its list. The key joins type and name, so
        	// type 2 and "db" give "2db".
        	ArrayList connectionVector = new ArrayList();
            connectionVector.add(connection);
            checkedInconnections.set(resourceType + connectionName, connectionVector);
        }
        // This wakes every waiting checkOut. Each one re-checks its own key and waits again if
        // that key's list is still empty.
        notifyAll();
    }
    
    /**
     * This method allows the release of all the resources at a given point of time
     */
    synchronized void releaseResources() {
    	Collection connections = checkedInconnections.getElements();
    	Iterator iter = connections.iterator();
    	while(iter.hasNext())
    	{
    		Iterator listIter = ((Collection)iter.next()).iterator();
    		while(listIter.hasNext())
    		{
    		try
    		{
    		((IConnection)listIter.next()).closeConnection();
    		}
    		catch(Exception e)
    		{
    			//move on and close the other connections
    		}
    		}
    	}
    	
    }

}

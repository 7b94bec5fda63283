package com.evrinex.framework.rm;

/**
 * Pooled connection contract. ResourceManager creates implementations reflectively, so each needs
 * a public no-argument constructor.
 */
public interface IConnection {
	/**
	 * Sets the connection parameters
	 * @param connectionParams
	 */
	public void setConnectionParams(String []connectionParams);
	
	/**
	 * Opens the connection
	 * @throws RMException
	 */
	public void openConnection() throws RMException;
	
	/**
	 * Closes the connection
	 * @throws RMException
	 */
	public void closeConnection()throws RMException;

	/**
	 * Returns the connection object
	 * @return
	 * @throws RMException
	 */
	public Object getConnection() throws RMException;
}

/*
 * Deletes a SimpleDB domain. Each call builds a client from the AWSConstants credentials and sends
 * one delete-domain request. main deletes a fixed name and logs a warning when the service throws.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.DeleteDomainRequest;
import com.evrinex.framework.api.amazon.AWSConstants;

import org.apache.log4j.Logger;

public class DeleteDomain
{
 private static Logger logger = Logger.getLogger(DeleteDomain.class);

 public void delete(String domain) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  DeleteDomainRequest request = new DeleteDomainRequest();
  request.withDomainName(domain);
  // Service exceptions are not caught here, so callers other than main must handle them.
  service.deleteDomain(request);
 }

 public static void main(String[] args)
 {
  try
  {
   DeleteDomain request = new DeleteDomain();
   request.delete("MyTest1");
  }
  catch (AmazonSimpleDBException ex)
  {
   logger.warn("Unable to delete domain: " + ex.getMessage());
  }
 }
}

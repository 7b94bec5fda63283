/*
 * Creates a SimpleDB domain. Each call builds a fresh client from the AWSConstants credentials and
 * sends one create-domain request. main creates a fixed name and logs a warning if the service
 * throws.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.CreateDomainRequest;
import com.evrinex.framework.api.amazon.AWSConstants;

import org.apache.log4j.Logger;

public class CreateDomain
{
 private static Logger logger = Logger.getLogger(CreateDomain.class);

 public void create(String domain) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  CreateDomainRequest request = new CreateDomainRequest();
  request.withDomainName(domain);
  // Any AmazonSimpleDBException from the service reaches the caller; only main catches it and logs
  // it.
  service.createDomain(request);
 }

 public static void main(String[] args)
 {
  try
  {
   CreateDomain request = new CreateDomain();
   request.create("MyTest1");
  }
  catch (AmazonSimpleDBException ex)
  {
   logger.warn("Unable to create domain: " + ex.getMessage());
  }
 }
}

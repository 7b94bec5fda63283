/*
 * Reads the attributes of one SimpleDB item. get builds a client from the AWSConstants
 * credentials, sends a get-attributes request naming only the domain and item, and unwraps the
 * result from the response. main prints each name and value of Item1 in MyTest1.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.Attribute;
import com.amazonaws.sdb.model.GetAttributesRequest;
import com.amazonaws.sdb.model.GetAttributesResponse;
import com.amazonaws.sdb.model.GetAttributesResult;
import com.evrinex.framework.api.amazon.AWSConstants;

import org.apache.log4j.Logger;

public class GetAttributes
{
 private static Logger logger = Logger.getLogger(GetAttributes.class);

 public GetAttributesResult get(String domain, String item) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  GetAttributesRequest request = new GetAttributesRequest().withDomainName(domain).withItemName(item);
  GetAttributesResponse response = service.getAttributes(request);
  // result stays null when the service returns no response, so a caller must check for null before
  // reading attributes.
  GetAttributesResult result = null;
  if (response != null)
  {
   result = response.getGetAttributesResult();
  }
  return result;
 }

 public static void main(String[] args)
 {
  try
  {
   GetAttributes request = new GetAttributes();
   GetAttributesResult result = request.get("MyTest1", "Item1");
   for (Attribute attribute : result.getAttribute())
   {
    System.out.println("Name: " + attribute.getName() + " Value: " + attribute.getValue());
   }
  }
  catch (AmazonSimpleDBException ex)
  {
   // Only service exceptions are caught; they are logged as a warning and not rethrown.
   logger.warn("Unable to get attributes: " + ex.getMessage());
  }
 }
}

/*
 * Runs SimpleDB query expressions against a domain. query returns only the names of matching
 * items. queryWithAttributes also returns their attributes and caps the item count from a
 * configuration property. Both build a client on each call from the AWSConstants credentials and
 * return null when the service gives no response. main runs one equality match and prints the
 * matching item names.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.QueryRequest;
import com.amazonaws.sdb.model.QueryResponse;
import com.amazonaws.sdb.model.QueryResult;
import com.amazonaws.sdb.model.QueryWithAttributesRequest;
import com.amazonaws.sdb.model.QueryWithAttributesResponse;
import com.amazonaws.sdb.model.QueryWithAttributesResult;
import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.util.PropertiesManager;

import org.apache.log4j.Logger;

public class Query
{
 private static Logger logger = Logger.getLogger(Query.class);

 public QueryResult query(String domain, String query) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  QueryRequest request = new QueryRequest().withDomainName(domain).withQueryExpression(query);
  QueryResponse response = service.query(request);
  // A missing response leaves result null, so callers must check for null before use.
  QueryResult result = null;
  if (response != null)
  {
   result = response.getQueryResult();
  }
  return result;
 }

 public QueryWithAttributesResult queryWithAttributes(String domain, String query) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  // The item cap comes from "com.evrinex.persister.max.number.of.items" and falls back to 250
  // when that property is unset.
  QueryWithAttributesRequest request = new QueryWithAttributesRequest().withDomainName(domain).withQueryExpression(query).withMaxNumberOfItems(PropertiesManager.getProperties().getIntProperty("com.evrinex.persister.max.number.of.items", 250));
  QueryWithAttributesResponse response = service.queryWithAttributes(request);
  // As in query, result stays null if no response comes back.
  QueryWithAttributesResult result = null;
  if (response != null)
  {
   result = response.getQueryWithAttributesResult();
  }
  return result;
 }

 public static void main(String[] args)
 {
  try
  {
   Query request = new Query();
   // The expression selects items whose TestName1 attribute equals TestValue1, which is one of the
   // pairs PutAttributes.main writes to Item1.
   QueryResult result = request.query("MyTest1", "['TestName1' = 'TestValue1']");
   // Only item names are printed, because query returns names without attribute values.
   for (String item : result.getItemName())
   {
    System.out.println(item);
   }
  }
  catch (AmazonSimpleDBException ex)
  {
   logger.warn("Unable to get attributes: " + ex.getMessage());
  }
 }
}

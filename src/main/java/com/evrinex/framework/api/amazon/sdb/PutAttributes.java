/*
 * Writes attributes to one SimpleDB item through a client built on each call from the AWSConstants
 * credentials. One put overload takes a single attribute and the other takes a list; each sends
 * one put-attributes request. main writes three sample pairs to Item1 in MyTest1.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.PutAttributesRequest;
import com.amazonaws.sdb.model.ReplaceableAttribute;
import com.evrinex.framework.api.amazon.AWSConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PutAttributes
{
 private static Logger logger = Logger.getLogger(PutAttributes.class);

 public void put(String domain, String item, ReplaceableAttribute attribute) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  // The single attribute is wrapped in a one-element array for the with-style setter.
  PutAttributesRequest request = new PutAttributesRequest().withDomainName(domain).withItemName(item).withAttribute(new ReplaceableAttribute[]{attribute});
  service.putAttributes(request);
 }

 public void put(String domain, String item, List<ReplaceableAttribute> attributes) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  PutAttributesRequest request = new PutAttributesRequest().withDomainName(domain).withItemName(item);
  // The list is handed over as a whole through setAttribute, unlike the array form used by the
  // single-attribute overload.
  request.setAttribute(attributes);
  service.putAttributes(request);
 }

 public static void main(String[] args)
 {
  try
  {
   PutAttributes request = new PutAttributes();
   List<ReplaceableAttribute> attributes = new ArrayList<ReplaceableAttribute>();
   // withReplace(true) makes each value replace any existing value under the same name instead of
   // being added beside it.
   attributes.add(new ReplaceableAttribute().withName("TestName1").withValue("TestValue1").withReplace(true));
   attributes.add(new ReplaceableAttribute().withName("TestName2").withValue("TestValue2").withReplace(true));
   attributes.add(new ReplaceableAttribute().withName("TestName3").withValue("TestValue3").withReplace(true));
   request.put("MyTest1", "Item1", attributes);
  }
  catch (AmazonSimpleDBException ex)
  {
   logger.warn("Unable to put attributes: " + ex.getMessage());
  }
 }
}

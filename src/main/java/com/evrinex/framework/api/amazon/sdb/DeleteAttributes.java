/*
 * Deletes attributes of one SimpleDB item through a client built on each call from the
 * AWSConstants credentials. The two-argument delete forwards to the three-argument form with a
 * null attribute. main does nothing.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.Attribute;
import com.amazonaws.sdb.model.DeleteAttributesRequest;
import com.evrinex.framework.api.amazon.AWSConstants;

import org.apache.log4j.Logger;

public class DeleteAttributes
{
 private static Logger logger = Logger.getLogger(DeleteAttributes.class);

 public void delete(String domain, String item) throws AmazonSimpleDBException
 {
  delete(domain, item, null);
 }

 public void delete(String domain, String item, Attribute attribute) throws AmazonSimpleDBException
 {
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  // The attribute is wrapped in a one-element array, so the request always carries exactly one
  // element; called through the two-argument form, that element is null.
  DeleteAttributesRequest request = new DeleteAttributesRequest().withDomainName(domain).withItemName(item).withAttribute(new Attribute[]{attribute});
  service.deleteAttributes(request);
 }

 public static void main(String[] args)
 {
 }
}

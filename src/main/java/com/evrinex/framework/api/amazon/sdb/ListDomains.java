/*
 * Lists SimpleDB domain names. list sends a list-domains request with no parameters through a
 * client built for that call and returns the names from the result. main prints one name per line.
 */
package com.evrinex.framework.api.amazon.sdb;

import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.AmazonSimpleDBException;
import com.amazonaws.sdb.model.ListDomainsRequest;
import com.amazonaws.sdb.model.ListDomainsResponse;
import com.amazonaws.sdb.model.ListDomainsResult;
import com.evrinex.framework.api.amazon.AWSConstants;

import java.util.List;

import org.apache.log4j.Logger;

public class ListDomains
{
 private static Logger logger = Logger.getLogger(ListDomains.class);

 public List<String> list() throws AmazonSimpleDBException
 {
  // domains stays null unless both the response and its result are present. A null return
  // therefore means that one of them was missing, while a present result gives back whatever list
  // it holds.
  List<String> domains = null;
  AmazonSimpleDBClient service = new AmazonSimpleDBClient(AWSConstants.ACCESS_ID, AWSConstants.SECRET_ACCESS_KEY);
  ListDomainsRequest request = new ListDomainsRequest();
  ListDomainsResponse response = service.listDomains(request);
  if (response != null)
  {
   ListDomainsResult result = response.getListDomainsResult();
   if (result != null)
   {
    domains = result.getDomainName();
   }
  }
  return domains;
 }

 public static void main(String[] args)
 {
  try
  {
   ListDomains request = new ListDomains();
   List<String> domains = request.list();
   for (String domain : domains)
   {
    System.out.println(domain);
   }
  }
  catch (AmazonSimpleDBException ex)
  {
   // Service failures are logged as a warning instead of being passed on.
   logger.warn("Unable to list domains: " + ex.getMessage());
  }
 }
}

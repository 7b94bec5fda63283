// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb;

import com.amazonaws.sdb.model.CreateDomainRequest;
import com.amazonaws.sdb.model.DeleteAttributesRequest;
import com.amazonaws.sdb.model.DeleteDomainRequest;
import com.amazonaws.sdb.model.GetAttributesRequest;
import com.amazonaws.sdb.model.GetAttributesResponse;
import com.amazonaws.sdb.model.ListDomainsRequest;
import com.amazonaws.sdb.model.ListDomainsResponse;
import com.amazonaws.sdb.model.PutAttributesRequest;
import com.amazonaws.sdb.model.QueryRequest;
import com.amazonaws.sdb.model.QueryResponse;
import com.amazonaws.sdb.model.QueryWithAttributesRequest;
import com.amazonaws.sdb.model.QueryWithAttributesResponse;

/**
 * The SimpleDB operations this code base uses.
 */
public interface AmazonSimpleDB {

	void createDomain(CreateDomainRequest request) throws AmazonSimpleDBException;

	void deleteDomain(DeleteDomainRequest request) throws AmazonSimpleDBException;

	ListDomainsResponse listDomains(ListDomainsRequest request) throws AmazonSimpleDBException;

	void putAttributes(PutAttributesRequest request) throws AmazonSimpleDBException;

	GetAttributesResponse getAttributes(GetAttributesRequest request) throws AmazonSimpleDBException;

	void deleteAttributes(DeleteAttributesRequest request) throws AmazonSimpleDBException;

	QueryResponse query(QueryRequest request) throws AmazonSimpleDBException;

	QueryWithAttributesResponse queryWithAttributes(QueryWithAttributesRequest request) throws AmazonSimpleDBException;
}

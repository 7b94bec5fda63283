// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb;

import com.amazonaws.sdb.model.Attribute;
import com.amazonaws.sdb.model.CreateDomainRequest;
import com.amazonaws.sdb.model.DeleteAttributesRequest;
import com.amazonaws.sdb.model.DeleteDomainRequest;
import com.amazonaws.sdb.model.GetAttributesRequest;
import com.amazonaws.sdb.model.GetAttributesResponse;
import com.amazonaws.sdb.model.GetAttributesResult;
import com.amazonaws.sdb.model.Item;
import com.amazonaws.sdb.model.ListDomainsRequest;
import com.amazonaws.sdb.model.ListDomainsResponse;
import com.amazonaws.sdb.model.ListDomainsResult;
import com.amazonaws.sdb.model.PutAttributesRequest;
import com.amazonaws.sdb.model.QueryRequest;
import com.amazonaws.sdb.model.QueryResponse;
import com.amazonaws.sdb.model.QueryResult;
import com.amazonaws.sdb.model.QueryWithAttributesRequest;
import com.amazonaws.sdb.model.QueryWithAttributesResponse;
import com.amazonaws.sdb.model.QueryWithAttributesResult;
import com.amazonaws.sdb.model.ReplaceableAttribute;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * SimpleDB on this machine: each domain is one file, &lt;domain&gt;.sdb, in the folder named by the
 * system property simpledb.dir (default: simpledb under java.io.tmpdir). A domain holds items,
 * each a set of name/value pairs; values are plain strings compared lexicographically by queries,
 * as in SimpleDB. Calls are serialized within the JVM and across processes by a lock file in the
 * folder. The keys are accepted and not checked.
 */
public class AmazonSimpleDBClient implements AmazonSimpleDB {

	private static final Object LOCK = new Object();

	private static final int DEFAULT_MAX_ITEMS = 100;

	private static final int MAX_ITEMS_LIMIT = 250;

	private final File dir;

	public AmazonSimpleDBClient(String awsAccessKeyId, String awsSecretAccessKey) {
		dir = new File(System.getProperty("simpledb.dir",
				new File(System.getProperty("java.io.tmpdir"), "simpledb").getPath()));
	}

	public void createDomain(CreateDomainRequest request) throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		synchronized (LOCK) {
			FileLock lock = lock();
			try {
				if (!domainFile(domain).exists())
					save(domain, new TreeMap<String, Map<String, List<String>>>());
			} finally {
				unlock(lock);
			}
		}
	}

	/**
	 * Deleting a domain that does not exist succeeds, as in SimpleDB.
	 */
	public void deleteDomain(DeleteDomainRequest request) throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		synchronized (LOCK) {
			FileLock lock = lock();
			try {
				File file = domainFile(domain);
				if (file.exists() && !file.delete())
					throw new AmazonSimpleDBException("InternalError: could not delete " + file);
			} finally {
				unlock(lock);
			}
		}
	}

	public ListDomainsResponse listDomains(ListDomainsRequest request) throws AmazonSimpleDBException {
		List<String> domains = new ArrayList<String>();
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".sdb"))
					domains.add(name.substring(0, name.length() - ".sdb".length()));
			}
		}
		return new ListDomainsResponse(new ListDomainsResult(domains));
	}

	/**
	 * Values are sets: a value already stored under a name is not added twice. A replacing
	 * attribute first drops the values stored under its name (once per name and request).
	 */
	public void putAttributes(PutAttributesRequest request) throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		String itemName = checkItemName(request.getItemName());
		List<ReplaceableAttribute> attributes = request.getAttribute();
		if (attributes == null || attributes.isEmpty())
			throw new AmazonSimpleDBException("MissingParameter: no attributes for item " + itemName);
		for (ReplaceableAttribute attribute : attributes) {
			if (attribute == null || attribute.getName() == null || attribute.getValue() == null)
				throw new AmazonSimpleDBException("MissingParameter: attribute name and value are required");
		}
		synchronized (LOCK) {
			FileLock lock = lock();
			try {
				TreeMap<String, Map<String, List<String>>> items = load(domain);
				Map<String, List<String>> item = items.get(itemName);
				if (item == null) {
					item = new LinkedHashMap<String, List<String>>();
					items.put(itemName, item);
				}
				Set<String> replaced = new HashSet<String>();
				for (ReplaceableAttribute attribute : attributes) {
					List<String> values = item.get(attribute.getName());
					if (values == null) {
						values = new ArrayList<String>();
						item.put(attribute.getName(), values);
					}
					if (attribute.isReplace() && replaced.add(attribute.getName()))
						values.clear();
					if (!values.contains(attribute.getValue()))
						values.add(attribute.getValue());
				}
				save(domain, items);
			} finally {
				unlock(lock);
			}
		}
	}

	/**
	 * @return the item's attributes; an empty list when the item does not exist
	 */
	public GetAttributesResponse getAttributes(GetAttributesRequest request) throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		String itemName = checkItemName(request.getItemName());
		TreeMap<String, Map<String, List<String>>> items = read(domain);
		return new GetAttributesResponse(new GetAttributesResult(toAttributes(items.get(itemName))));
	}

	/**
	 * Without attributes (null entries are skipped) the whole item is deleted. An attribute with a
	 * value deletes that value, one without a value every value of its name.
	 */
	public void deleteAttributes(DeleteAttributesRequest request) throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		String itemName = checkItemName(request.getItemName());
		List<Attribute> attributes = new ArrayList<Attribute>();
		if (request.getAttribute() != null) {
			for (Attribute attribute : request.getAttribute()) {
				if (attribute != null)
					attributes.add(attribute);
			}
		}
		synchronized (LOCK) {
			FileLock lock = lock();
			try {
				TreeMap<String, Map<String, List<String>>> items = load(domain);
				Map<String, List<String>> item = items.get(itemName);
				if (item == null)
					return;
				if (attributes.isEmpty()) {
					items.remove(itemName);
				} else {
					for (Attribute attribute : attributes) {
						List<String> values = item.get(attribute.getName());
						if (values == null)
							continue;
						if (attribute.getValue() == null)
							values.clear();
						else
							values.remove(attribute.getValue());
						if (values.isEmpty())
							item.remove(attribute.getName());
					}
					if (item.isEmpty())
						items.remove(itemName);
				}
				save(domain, items);
			} finally {
				unlock(lock);
			}
		}
	}

	/**
	 * Runs a SimpleDB query expression (see QueryExpression); at most 100 item names are returned.
	 */
	public QueryResponse query(QueryRequest request) throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		TreeMap<String, Map<String, List<String>>> items = read(domain);
		List<String> names = new QueryExpression(request.getQueryExpression()).evaluate(items);
		return new QueryResponse(new QueryResult(limit(names, null)));
	}

	/**
	 * As query, returning the items with their attributes; at most MaxNumberOfItems (default
	 * 100, at most 250).
	 */
	public QueryWithAttributesResponse queryWithAttributes(QueryWithAttributesRequest request)
			throws AmazonSimpleDBException {
		String domain = checkDomainName(request.getDomainName());
		TreeMap<String, Map<String, List<String>>> items = read(domain);
		List<String> names = limit(new QueryExpression(request.getQueryExpression()).evaluate(items),
				request.getMaxNumberOfItems());
		List<Item> result = new ArrayList<Item>();
		for (String name : names)
			result.add(new Item(name, toAttributes(items.get(name))));
		return new QueryWithAttributesResponse(new QueryWithAttributesResult(result));
	}

	/** Reads a domain under the lock that writers take. */
	private TreeMap<String, Map<String, List<String>>> read(String domain) throws AmazonSimpleDBException {
		synchronized (LOCK) {
			FileLock lock = lock();
			try {
				return load(domain);
			} finally {
				unlock(lock);
			}
		}
	}

	private static List<String> limit(List<String> names, Integer maxNumberOfItems) throws AmazonSimpleDBException {
		int max = maxNumberOfItems == null ? DEFAULT_MAX_ITEMS : maxNumberOfItems.intValue();
		if (max < 1 || max > MAX_ITEMS_LIMIT)
			throw new AmazonSimpleDBException("InvalidParameterValue: MaxNumberOfItems must be 1 to " + MAX_ITEMS_LIMIT);
		return names.size() > max ? new ArrayList<String>(names.subList(0, max)) : names;
	}

	private static List<Attribute> toAttributes(Map<String, List<String>> item) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		if (item != null) {
			for (Map.Entry<String, List<String>> entry : item.entrySet()) {
				for (String value : entry.getValue())
					attributes.add(new Attribute(entry.getKey(), value));
			}
		}
		return attributes;
	}

	private static String checkDomainName(String domain) throws AmazonSimpleDBException {
		if (domain == null || !domain.matches("[a-zA-Z0-9_.-]{3,255}"))
			throw new AmazonSimpleDBException("InvalidParameterValue: invalid domain name '" + domain + "'");
		return domain;
	}

	private static String checkItemName(String itemName) throws AmazonSimpleDBException {
		if (itemName == null || itemName.length() == 0)
			throw new AmazonSimpleDBException("MissingParameter: ItemName is required");
		return itemName;
	}

	private File domainFile(String domain) {
		return new File(dir, domain + ".sdb");
	}

	private FileLock lock() throws AmazonSimpleDBException {
		try {
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			return new RandomAccessFile(new File(dir, ".lock"), "rw").getChannel().lock();
		} catch (IOException e) {
			throw new AmazonSimpleDBException("InternalError: " + e.getMessage(), e);
		}
	}

	private static void unlock(FileLock lock) {
		try {
			lock.release();
			lock.channel().close();
		} catch (IOException e) {
			// the lock goes with the channel
		}
	}

	/**
	 * File layout: item count, then per item its name, attribute count, and per attribute its
	 * name, value count and values; strings as length-prefixed UTF-8.
	 */
	private TreeMap<String, Map<String, List<String>>> load(String domain) throws AmazonSimpleDBException {
		File file = domainFile(domain);
		if (!file.exists())
			throw new AmazonSimpleDBException("NoSuchDomain: The specified domain does not exist: " + domain);
		TreeMap<String, Map<String, List<String>>> items = new TreeMap<String, Map<String, List<String>>>();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				int itemCount = in.readInt();
				for (int i = 0; i < itemCount; i++) {
					String itemName = readString(in);
					Map<String, List<String>> item = new LinkedHashMap<String, List<String>>();
					int attributeCount = in.readInt();
					for (int a = 0; a < attributeCount; a++) {
						String name = readString(in);
						int valueCount = in.readInt();
						List<String> values = new ArrayList<String>(valueCount);
						for (int v = 0; v < valueCount; v++)
							values.add(readString(in));
						item.put(name, values);
					}
					items.put(itemName, item);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AmazonSimpleDBException("InternalError: cannot read " + file + ": " + e.getMessage(), e);
		}
		return items;
	}

	/**
	 * Writes a new file beside the old one and renames it over, so readers never see half a file.
	 */
	private void save(String domain, TreeMap<String, Map<String, List<String>>> items) throws AmazonSimpleDBException {
		File file = domainFile(domain);
		File tmp = new File(dir, domain + ".sdb.tmp");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			try {
				out.writeInt(items.size());
				for (Map.Entry<String, Map<String, List<String>>> item : items.entrySet()) {
					writeString(out, item.getKey());
					out.writeInt(item.getValue().size());
					for (Map.Entry<String, List<String>> attribute : item.getValue().entrySet()) {
						writeString(out, attribute.getKey());
						out.writeInt(attribute.getValue().size());
						for (String value : attribute.getValue())
							writeString(out, value);
					}
				}
			} finally {
				out.close();
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new AmazonSimpleDBException("InternalError: cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}

/*
 * Persists objects to MySQL by building SQL text on each call. Inserts and updates write each
 * PersistenceAttribute as a literal. Reads select the type's attribute names from a table named
 * after the class's simple name, then fill new instances through the methods returned by
 * getAttributeMapping. Fields reported by getSecureFields are wrapped in aes_encrypt on write, in
 * aes_decrypt on read and in aes_encrypt inside generated WHERE clauses, all with the same KEY.
 * Each serialize or deserialize call builds a fresh BasicDataSource and closes it before
 * returning; generated insert and update statements are also logged after transformation by
 * SecureObjectTokenFactory.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceConstraintException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.security.cryptography.CryptographyException;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class MySQLObjectPersister extends BaseObjectPersister {

	private static Logger logger = Logger.getLogger(MySQLObjectPersister.class);
	private static String ENC = "aes_encrypt";
	private static String DEC = "aes_decrypt";
	private static String AND_OPERATOR = "and";
	/**
	 * Prefix on each logged encoded statement.
	 */
	private static String RESURRECTION = "RESURRECTION:";

	/**
	 * Turns a field-to-value map into an AND-joined WHERE clause and reads the matching rows; an
	 * empty map yields just "1=1", which matches every row.
	 */
	public void deserialize(Class type, Map<String, String> query, IObjectProvider provider) throws PersistenceException {
		String clause = createWHEREClause(type, query, AND_OPERATOR);
		deserialize(true, type, clause, provider);
	}

	/**
	 * Each condition is followed by op and the trailing " 1=1" closes the chain, so {feedId: x}
	 * gives " `feedId` = 'x' and 1=1". Secure fields are compared against aes_encrypt(value, KEY),
	 * the same form in which createInsertStatement stores them.
	 */
	private String createWHEREClause(Class type, Map<String, String> queryMap, String op) {
		StringBuilder builder = new StringBuilder();
		Set<String> encNames = getSecureFields(type);
		for (String k : queryMap.keySet()) {
			if (encNames.contains(k)) {
				builder.append(" ");
				builder.append(quoteName(k));
				builder.append(" = ");
				builder.append(ENC);
				builder.append("('");
				builder.append(escapeArg(queryMap.get(k)));
				builder.append("', '").append(KEY).append("') ");
			} else {
				builder.append(" ");
				builder.append(quoteName(k));
				builder.append(" = ");
				builder.append(addQuotesToArg(queryMap.get(k)));
				builder.append(" ");

			}
			builder.append(op);
		}
		builder.append(" 1=1");
		return builder.toString();
	}


	/**
	 * Each row becomes a new instance made by the type's no-argument constructor. Columns with no
	 * mapped method are skipped, and each instance goes to provider as soon as it is filled.
	 */
	@Override
	protected void deserialize(boolean impl, Class type, String query, IObjectProvider provider)
			throws PersistenceException {
		BasicDataSource ds = getDataSource();

		Connection       connection = null;
		Statement        statement  = null;
		try {
			connection = ds.getConnection();
			statement  = connection.createStatement();
			Set<String> names = getAttributeNames(type);
			// The query text is appended unchanged after WHERE, so callers of the String overloads
			// pass SQL.
			ResultSet           rs        = statement.executeQuery(createQueryStatement(type, names, query));
			HashMap<String, Method> map       = getAttributeMapping(type);

			while (rs.next()) {
				Object object = type.newInstance();

				for (String name : names) {
					Method method = map.get(name);
					if (method == null) {
						continue;
					}
					// getValueObject reads the column with the getter matching the method's
					// parameter type.
					Object[] values = {getValueObject(rs, name, method)};

					method.invoke(object, values);
				}
				provider.add(object);
			}
		} catch (IllegalArgumentException ex) {
			throw new PersistenceException("Illegal argument - Unable to deserialize object.", ex);
		} catch (InvocationTargetException ex) {
			throw new PersistenceException("Target invocation error - Unable to deserialize object.", ex);
		} catch (InstantiationException ex) {
			throw new PersistenceException("Unable to instantiate object.", ex);
		} catch (IllegalAccessException ex) {
			throw new PersistenceException("Illegal access - unable to create object.", ex);
		} catch (SQLException ex) {
			logger.error(ex);
			throw new PersistenceException("Unable to deserialize object.", ex);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
					ds.close(); // each call makes its own pool: closing it closes the pooled connection
				} catch (SQLException ex) {
				}
			}
		}
	}

	@Override
	protected Collection<Object> deserialize(boolean impl, Class type, String query) throws PersistenceException {
		ObjectProvider provider = new ObjectProvider();

		deserialize(impl, type, query, provider);
		return provider.getObjects();
	}

	/**
	 * Inserts when update is false; otherwise it updates the row selected by getItemName and
	 * getItemValue.
	 */
	@Override
	protected void serialize(Object persistable, Object itemValue, List<PersistenceAttribute> attributes, boolean update) throws PersistenceException {
		BasicDataSource ds = getDataSource();

		Connection connection = null;
		Statement  statement  = null;
		try {
			connection = ds.getConnection();
			statement  = connection.createStatement();
			if (!update) {
				statement.execute(createInsertStatement(persistable, attributes));
			} else if (statement.executeUpdate(createUpdateStatement(persistable, attributes)) == 0) {
				// an UPDATE matching no row changes nothing; callers (TransactionManager's LastJob) then insert
				throw new PersistenceException("No " + persistable.getClass().getSimpleName() + " row to update");
			}
		} 
		catch(MySQLIntegrityConstraintViolationException e) {
			// A MySQL integrity violation, such as a duplicate key, becomes
			// PersistenceConstraintException. This catch must stay ahead of the SQLException
			// catch, which would otherwise take it.
			throw new PersistenceConstraintException(e);
		}
		catch (SQLException ex) {
			logger.error(ex);
			throw new PersistenceException("Unable to persist object.", ex);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
					ds.close(); // each call makes its own pool: closing it closes the pooled connection
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Columns follow the set's iteration order. Decrypted secure fields are aliased back to their
	 * own names so getValueObject finds them by name: a secure feedId becomes aes_decrypt(feedId,
	 * '<KEY>') as feedId.
	 */
	private String createQueryStatement(Class type, Set<String> names, String query) {
		StringBuilder builder = new StringBuilder();

		builder.append("SELECT ");
		Set<String> encNames = getSecureFields(type);
		boolean     first    = true;

		for (String name : names) {
			if (!first) {
				builder.append(",");
			} else {
				first = false;
			}
			if (encNames.contains(name)) {
				builder.append(DEC);
				builder.append("(").append(name).append(", '").append(KEY).append("')");
				builder.append(" as ");
				builder.append(name);
			} else {
				builder.append(name);
			}
		}

		builder.append(" FROM ");
		// The table name is the class's simple name, looked up in the database named by the JDBC
		// URL.
		builder.append(type.getSimpleName());
		if (!StringUtil.isEmpty(query)) {
			builder.append(" WHERE ");
			builder.append(query);
		}
		return builder.toString();
	}

	/**
	 * Columns and values are emitted in two passes over the same list, so the i-th column pairs
	 * with the i-th value.
	 */
	private String createInsertStatement(Object persistable, List<PersistenceAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		builder.append("INSERT INTO ");
		builder.append(persistable.getClass().getSimpleName());
		builder.append(" (");

		boolean first = true;
		Set<String> encNames = getSecureFields(persistable.getClass());

		for (PersistenceAttribute attribute : attributes) {
			if (!first) {
				builder.append(",");
			} else {
				first = false;
			}
			builder.append(attribute.name);
		}

		builder.append(") VALUES (");
		first = true;
		for (PersistenceAttribute attribute : attributes) {
			if (!first) {
				builder.append(",");
			} else {
				first = false;
			}
			// Integer, Double and Float go in unquoted; other Number types such as Long fall
			// through to the quoted string branch.
			if ((attribute.value instanceof Integer) || (attribute.value instanceof Double) || (attribute.value instanceof Float)) {
				builder.append(attribute.value.toString());
			} else if (attribute.value instanceof Boolean) {
				// Booleans are stored as 1 or 0.
				Boolean b = new Boolean(attribute.value.toString());

				Integer	i = b.booleanValue() ? 1 : 0;			
				builder.append(i.toString());
			} else if (attribute.value instanceof Date) {
				// Formatted in the JVM's default time zone as yyyy-MM-dd HH:mm:ss and quoted.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String		result = dateFormatter.format(attribute.value);   
				builder.append("'");
				builder.append(result);
				builder.append("'");
			} else {
				if (encNames.contains(attribute.name)) {
					builder.append(ENC);
					builder.append("(");
					builder.append("'");
					builder.append(escapeArg(attribute.value.toString()));
					builder.append("'");
					builder.append(",");
					builder.append("'").append(KEY).append("'");
					builder.append(")");
				} else {
					builder.append("'");
					builder.append(escapeArg(attribute.value.toString()));
					builder.append("'");
				}
			}
		}
		builder.append(")");

		// The statement that creates the item
		String insertStatement = builder.toString();
		// Log an encoded copy of the statement
		SecureObjectTokenFactory tokenFactory = SecureObjectTokenFactory.getInstance();
		// Logging is skipped when getInstance returns null; a transformation failure is only
		// logged, and the statement is still returned.
		if(tokenFactory != null) {
			try {
				String encodedInsertStatement = tokenFactory.transformObject(insertStatement);
				logger.info(RESURRECTION + encodedInsertStatement);
			} catch (CryptographyException e) {
				logger.error(e.getMessage());
			}
		}
		return insertStatement; 
	}

	/**
	 * Encodes values the same way as createInsertStatement; the WHERE matches the row whose
	 * item-name column equals the item value, compared as a quoted string.
	 */
	private String createUpdateStatement(Object persistable, List<PersistenceAttribute> attributes) {
		StringBuilder builder = new StringBuilder();

		builder.append("UPDATE ");
		builder.append(persistable.getClass().getSimpleName());
		builder.append(" SET ");

		boolean first = true;
		Set<String> encNames = getSecureFields(persistable.getClass());

		for (PersistenceAttribute attribute : attributes) {
			if (!first) {
				builder.append(", ");
			} else {
				first = false;
			}

			builder.append(attribute.name);
			builder.append("=");
			if ((attribute.value instanceof Integer) || (attribute.value instanceof Double) || (attribute.value instanceof Float)) {
				builder.append(attribute.value.toString());
			} else if (attribute.value instanceof Boolean) {
				builder.append(((Boolean) attribute.value).booleanValue() ? "1" : "0");
			} else if (attribute.value instanceof Date) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String		result = dateFormatter.format(attribute.value);   
				builder.append("'");
				builder.append(result);
				builder.append("'");
			} else {
				if (encNames.contains(attribute.name)) {
					builder.append(ENC);
					builder.append("(");
					builder.append("'");
					builder.append(escapeArg(attribute.value.toString()));
					builder.append("'");
					builder.append(",");
					builder.append("'").append(KEY).append("'");
					builder.append(")");
				} else {
					builder.append("'");
					builder.append(escapeArg(attribute.value.toString()));
					builder.append("'");
				}
			}

		}
		builder.append(" WHERE ");
		builder.append(getItemName(persistable));
		builder.append("='");
		// String.valueOf turns a null item value into the text "null".
		builder.append(escapeArg(String.valueOf(getItemValue(persistable))));
		builder.append("'");
		String updateStatement = builder.toString();
		// Log an encoded copy of the statement
		SecureObjectTokenFactory tokenFactory = SecureObjectTokenFactory.getInstance();
		if(tokenFactory != null) {
			try {
				String encodedUpdateStatement = tokenFactory.transformObject(updateStatement);
				logger.info(RESURRECTION + encodedUpdateStatement);
			} catch (CryptographyException e) {
				logger.error(e.getMessage());
			}
		}
		return updateStatement;
	}

	/**
	 * Chooses the ResultSet getter from the method's parameter type. If there are several
	 * parameters the last one decides, and a method with none yields null. Primitive and boxed
	 * types share a branch, so a SQL NULL comes back as 0, 0.0 or false; java.util.Date gets a
	 * Timestamp, which is a subclass.
	 */
	protected Object getValueObject(ResultSet rs, String name, Method method) throws SQLException {
		Object val = null;

		for (Class clazz : method.getParameterTypes()) {
			if (clazz.getName().equals(String.class.getName())) {
				val = rs.getString(name);
			} else if (clazz.getName().equals(int.class.getName()) || clazz.getName().equals(Integer.class.getName())) {
				val = new Integer(rs.getInt(name));
			} else if (clazz.getName().equals(float.class.getName()) || clazz.getName().equals(Float.class.getName())) {
				val = new Float(rs.getFloat(name));
			} else if (clazz.getName().equals(double.class.getName()) || clazz.getName().equals(Double.class.getName())) {
				val = new Double(rs.getDouble(name));
			} else if (clazz.getName().equals(boolean.class.getName()) || clazz.getName().equals(Boolean.class.getName())) {
				val = new Boolean(rs.getBoolean(name));
			} else if (clazz.getName().equals(Date.class.getName())) {
				val = rs.getTimestamp(name);
			} else {
				// This runtime exception is not caught by deserialize, so one unsupported setter
				// aborts the whole read.
				throw new UnsupportedOperationException("Not supported yet.");
			}
		}
		return val;
	}

	/**
	 * The URL is jdbc.url with com.evrinex.persister.domain appended and no separator, so jdbc.url
	 * must end where the database name begins; credentials come from the db.user and db.pass JVM
	 * system properties.
	 */
	private BasicDataSource getDataSource() {
		BasicDataSource ds  = new BasicDataSource();
		String          url = String.format("%1$s%2$s",
				PropertiesManager.getProperties().getProperty("jdbc.url"),
				PropertiesManager.getProperties().getProperty("com.evrinex.persister.domain"));

		ds.setUrl(url);
		ds.setDriverClassName(PropertiesManager.getProperties().getProperty("jdbc.driverClassName"));
		ds.setUsername(System.getProperty("db.user"));
		ds.setPassword(System.getProperty("db.pass"));

		return ds;
	}

	/**
	 * Quotes the arg as a SQL literal; a "'" already present on either side is used as the enclosing quote.
	 */
	private static String addQuotesToArg(String arg) {
		// For 'abc' (with quotes) start is 1 and end is 4, giving 'abc'. For abc' start is 0 and
		// end is 3, giving 'abc' again. A lone ' gives start 1 and end 1, because length 1 is not
		// greater than 1, giving the empty literal ''.
		int start = arg.startsWith("'") ? 1 : 0;
		int end = (arg.endsWith("'") && arg.length() > start) ? arg.length() - 1 : arg.length();
		StringBuilder sb = new StringBuilder();
		sb.append("'");
		sb.append(escapeArg(arg.substring(start, end)));
		sb.append("'");
		return sb.toString();
	}

	/**
	 * Quotes a column name as a MySQL identifier.
	 */
	private static String quoteName(String name) {
		// Backticks inside the name are doubled, so a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Escapes backslashes and single quotes for use inside a quoted SQL literal.
	 */
	private static String escapeArg(String arg) {
		if (arg == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added before quotes are not doubled again;
		// it's becomes it\'s, and null stays null.
		return arg.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Key argument of every aes_encrypt and aes_decrypt this class generates; values written under
	 * one key are not readable through this class under another.
	 */
	private static String KEY = "NjY2UmVzdDVJbjVQZWFjZTVNeTVTYXRhbmljNUZyaWVuZDY2Ng==";

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		try {
			Entry entry = new Entry();

			entry.setId("123");
			entry.setFeedId("feedid");
			IPersister persister = PersisterFactory.getInstance();
			persister.serialize(entry);
			entry.setFeedId("updated");
			persister.serialize(entry, true);
			persister.deserialize(Entry.class, "");

		} catch (PersistenceException ex) {
			logger.warn("Unable to persist object: " + ex.getMessage());
		}
	}
}

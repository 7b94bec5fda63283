/*
 * Checks an Access database of category and attribute tables for consistency and collects every
 * problem found as a message. The constructor opens the connection, and validate() runs six SQL
 * checks against it in a fixed order. Each check appends ERROR or WARNING entries to the shared
 * messages list, and close() releases the connection afterwards. Each check opens its own
 * statement and result set and closes both before returning. A database failure ends the run early
 * and is itself recorded as an ERROR; main shows the call order: construct, validate, close, then
 * read messages.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

import com.evrinex.framework.app.reporting.AbstractMessage.Status;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.taxonomy.owl.exporter.db.AccessDBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class TaxonomyAccessValidator {
	static Logger logger = Logger.getLogger(TaxonomyAccessValidator.class);

	private AccessDBConnection accessDb;
	/**
	 * Collects findings across every validate() call and is never cleared, so validating twice
	 * reports each problem twice; it is public so callers such as main can read the results.
	 */
	public Messages messages = new Messages("TaxonomyAccessValidator", "",
			"");

	public TaxonomyAccessValidator(String mdbFile) throws SQLException {
		accessDb = new AccessDBConnection(mdbFile);
	}

	/**
	 * Stops at the first SQLException, so later checks are skipped, and turns that exception into
	 * an ERROR message instead of throwing it. The finally block then logs everything collected so
	 * far, ERROR entries at error level and all others at info.
	 */
	public void validate() {
		try {
			validateId();
			validateTerm();
			validateMappingAttribute();
			validateCanonicalAttribute();
			validateAttributeRange();
			validateCategoryReference();
		} catch (SQLException e) {
			messages.addMessage(new Message("", "", e.getMessage(),
					Status.ERROR, e));
		} finally {
			for (Message mes : messages.getMessages()) {
				if (mes.getStatus() == Status.ERROR) {
					logger.error(mes.getDescription(), mes.getException());
				} else {
					logger.info(mes.getDescription(), mes.getException());
				}
			}
		}
	}

	/**
	 * Reports rows whose Id also appears on a row with a different Term, once per differing
	 * partner: an Id used with terms X, Y and Z yields each of its three rows twice. Standard is
	 * not part of the join condition.
	 */
	private void validateId() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt
					.executeQuery("SELECT A.[Standard], A.[Id], A.[Term] FROM [CanTax Categories] as A, [CanTax Categories] as B where A.Id = B.Id and A.Term <> B.Term");
			// The inner try closes the result set and the outer one the statement, so both are
			// released whether the loop finishes or throws; close errors are ignored so they
			// cannot replace the original exception. The other checks use the same pattern.
			try {
				while (rset.next()) {
					String taxonomy = StringUtil
							.trim(rset.getString("Standard"));
					String id = StringUtil.trim(rset.getString("Id"));
					String term = StringUtil.trim(rset.getString("Term"));

					String description = "Duplicate category id: " + taxonomy
							+ ":" + id + " " + term;
					messages.addMessage(new Message(taxonomy + ":" + id, term,
							description, Status.ERROR, null));
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Mirror of validateId: flags rows whose Term is shared with a row of a different Id, again
	 * once per differing partner.
	 */
	private void validateTerm() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt
					.executeQuery("SELECT A.[Standard], A.[Id], A.[Term] FROM [CanTax Categories] as A, [CanTax Categories] as B where A.Id <> B.Id and A.Term = B.Term");
			try {
				while (rset.next()) {
					String taxonomy = StringUtil
							.trim(rset.getString("Standard"));
					String id = StringUtil.trim(rset.getString("Id"));
					String term = StringUtil.trim(rset.getString("Term"));

					String description = "Duplicate category term: " + term
							+ " " + taxonomy + ":" + id;
					messages.addMessage(new Message(taxonomy + ":" + id, term,
							description, Status.ERROR, null));
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Flags rows where the same id and attribute map to different categories; these are only
	 * warnings, and the message key has a space after the colon, unlike the id and term checks.
	 */
	private void validateMappingAttribute() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt
					.executeQuery("SELECT A.[Standard], A.[Id], A.[Cantax Attribute], A.[Cantax Category] FROM [CanTax Categories] as A, [CanTax Categories] as B where A.id = B.id and A.[Cantax Attribute] = B.[Cantax Attribute] and A.[Cantax Category] <> B.[Cantax Category]");
			try {
				while (rset.next()) {
					String taxonomy = StringUtil
							.trim(rset.getString("Standard"));
					String id = StringUtil.trim(rset.getString("Id"));
					String attribute = StringUtil.trim(rset
							.getString("Cantax Attribute"));
					// JDBC looks up column labels without regard to case, so this matches the
					// selected [Cantax Category].
					String category = StringUtil.trim(rset
							.getString("CanTax Category"));

					String description = "Duplicate mapping attribute: "
							+ taxonomy + ": " + id + "@" + attribute + " "
							+ category;
					messages.addMessage(new Message(taxonomy + ": " + id + "@"
							+ attribute, attribute, description,
							Status.WARNING, null));
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Finds names repeated within a category, checking attribute names and their pipe-separated
	 * variations against one set that spans the whole table, keyed by category and name joined
	 * with no separator. Example: a row Color with variations "Colour|Hue" records Color, Colour
	 * and Hue, so a later row in that category named Hue, or with variation Colour, is reported.
	 */
	private void validateCanonicalAttribute() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt
					.executeQuery("SELECT [CanTax Attribute List].[CanTax Category], [CanTax Attribute List].[Attribute], [CanTax Attribute List].[Variations] FROM [CanTax Attribute List];");
			try {
				Set<String> attributes = new HashSet<String>();
				while (rset.next()) {
					String category = StringUtil.trim(rset
							.getString("CanTax Category"));
					String attribute = StringUtil.trim(rset
							.getString("Attribute"));
					String variations = StringUtil.trim(rset
							.getString("Variations"));
					if (attributes.contains(category + attribute)) {
						String description = "Duplicate canonical attribute/variation: "
								+ category + "@" + attribute;
						messages.addMessage(new Message(category + "@"
								+ attribute, attribute, description,
								Status.WARNING, null));
					} else {
						attributes.add(category + attribute);
					}
					// The attribute itself was already recorded above; only the variation scan is
					// skipped.
					if (variations == null) {
						continue;
					}
					// Parts are trimmed after splitting, so "Red | Crimson" yields Red and
					// Crimson.
					String variationArray[] = variations.split("\\|");
					for (String variation : variationArray) {
						variation = StringUtil.trim(variation);
						if (attributes.contains(category + variation)) {
							String description = "Duplicate canonical attribute variation: "
									+ variation
									+ " "
									+ category
									+ "@"
									+ attribute;
							messages.addMessage(new Message(category + "@"
									+ variation, attribute, description,
									Status.WARNING, null));
						} else {
							attributes.add(category + variation);
						}
					}
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Ranges must hold "|"-separated values in pairs, and an odd count is an ERROR. Example:
	 * "0|10|20|30" gives 4 parts and passes, while "0|10|20" gives 3 and is reported. String.split
	 * drops trailing empty parts, so "0|10|" counts as 2.
	 */
	private void validateAttributeRange() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt
					.executeQuery("SELECT [CanTax Attribute List].[CanTax Category], [CanTax Attribute List].[Attribute], [CanTax Attribute List].[Ranges] FROM [CanTax Attribute List] where Ranges <> ''");
			try {
				while (rset.next()) {
					String category = StringUtil.trim(rset
							.getString("CanTax Category"));
					String attribute = StringUtil.trim(rset
							.getString("Attribute"));
					String ranges = StringUtil
							.trim(rset.getString("Ranges"));
					if (ranges == null) {
						continue;
					}
					String rangesArray[] = ranges.split("\\|");
					// The low bit is 1 exactly when the part count is odd.
					if ((rangesArray.length & 0x1) == 1) {
						String description = "Odd attribute range pair: "
								+ category + "@" + attribute + " " + ranges;
						messages.addMessage(new Message(category + "@"
								+ attribute, ranges, description,
								Status.ERROR, null));
					}
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Finds category names in the attribute list with no matching row in the categories table: the
	 * left join leaves id null for them. The distinct keyword reports each such name once, however
	 * many attributes use it.
	 */
	private void validateCategoryReference() throws SQLException {
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = accessDb.getAccessDBConnection().createStatement();
			rset = stmt
					.executeQuery("SELECT distinct [CanTax Attribute List].[CanTax Category], [CanTax Categories].[id] FROM [CanTax Attribute List] left join  [CanTax Categories] on [CanTax Attribute List].[CanTax Category] = [CanTax Categories].[CanTax Category] where [CanTax Categories].[id] is null");
			try {
				while (rset.next()) {
					String category = StringUtil.trim(rset
							.getString("CanTax Category"));

					String description = "Inconsistent canonical category: "
							+ category + " in [CanTax Attribute List]";
					messages.addMessage(new Message(category, "", description,
							Status.ERROR, null));
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (rset != null) {
						rset.close();
					}
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Closes the database connection opened by the constructor.
	 */
	public void close() throws SQLException {
		accessDb.closeConnection();
	}

	/**
	 * Uses the first argument as the database file, or CanTax.mdb when none is given, closes the
	 * connection even if validation throws, and prints each message description to standard
	 * output.
	 */
	public static void main(String[] args) throws SQLException {
		TaxonomyAccessValidator validator = new TaxonomyAccessValidator(
				args.length > 0 ? args[0] : "CanTax.mdb");
		try {
			validator.validate();
		} finally {
			validator.close();
		}
		Messages msgs = validator.messages;
		for (Message mes : msgs.getMessages()) {
			System.out.println(mes.getDescription());
		}
	}

}

/*
 * Builds one shared XStream instance, set up once at class load, for writing AJAX response objects
 * as XML. The static block gives short element names to the response and result classes. For
 * several of them it also calls aliasFieldNames, which renames each field that matches a Columns
 * constant to that column's display name. Callers get the configured instance through getInstance,
 * so any alias a caller adds later changes it for every other caller too.
 */
package com.evrinex.framework.ajax;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.plato.profile.PlatoUser;
import com.evrinex.plato.search.results.PublishedContentHits;
import com.evrinex.plato.search.results.PublishedContentResults;
import com.evrinex.plato.upload.LocalFile;
import com.evrinex.search.common.index.Attribute;
import com.evrinex.search.common.index.Link;
import com.evrinex.search.common.index.Part;
import com.evrinex.search.common.util.Columns;
import com.evrinex.search.engine.result.Details;
import com.evrinex.seek.common.transaction.model.Task;
import com.evrinex.seek.common.transaction.model.Transaction;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.lang.reflect.Field;

public class XmlAjaxResponseMarshaller {

	/**
	 * This is set before the static block below runs, because static initializers execute in
	 * textual order, so aliasFieldNames never sees a null instance.
	 */
	static XStream xstream = new XStream(new DomDriver());

	static {

		xstream.alias("XMLResponse", XmlResponse.class);

		xstream.alias("user", PlatoUser.class);
		aliasFieldNames(PlatoUser.class);

		xstream.alias("PublishedContentResults", PublishedContentResults.class);
		aliasFieldNames(PublishedContentResults.class);

		xstream.alias("PublishedContentHits", PublishedContentHits.class);
		aliasFieldNames(PublishedContentHits.class);

		xstream.alias("LocalFile", LocalFile.class);
		aliasFieldNames(LocalFile.class);

		xstream.alias("Details", Details.class);
		aliasFieldNames(Details.class);

		xstream.alias("Link", Link.class);
		aliasFieldNames(Link.class);

		xstream.alias("Part", Part.class);
		aliasFieldNames(Part.class);

		xstream.alias("Attribute", Attribute.class);

		xstream.alias("Transaction", Transaction.class);
		xstream.alias("Task", Task.class);

		xstream.omitField(Message.class, "exception");

	}

	public static void aliasFieldNames(Class clazz) {

		Field[] fields = clazz.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {

			try {

				// valueOf must match the field name exactly, letter case included; a display name
				// such as "a-b" then becomes the element name "ab".
				Columns columns = Columns.valueOf(fields[i].getName());

				String name = columns.getDisplayName().replace("-", "");

				xstream.aliasField(name, clazz, fields[i].getName());

			} catch (Exception e) {
				// fields without a matching column keep their own name
			}
		}
	}

	public static XStream getInstance() {
		return xstream;
	}

	public static void main(String[] argv) {

		aliasFieldNames(XmlResponse.class);

	}

}

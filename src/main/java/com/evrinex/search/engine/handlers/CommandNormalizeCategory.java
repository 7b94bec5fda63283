/*
 * Normalises a category sent as four ';'-delimited fields and replies with the normalised category
 * as XML. Underscores in every field become spaces before the fields fill a Category as id, label,
 * scheme and term. Normalizer.normalizeCategory produces the reply object. The reply is an int
 * byte count followed by the bytes, or the standard failure message if anything throws.
 */
package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.Normalizer;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandNormalizeCategory implements INetServerCommandHandler {

	private static final Logger logger = Logger.getLogger(CommandNormalizeCategory.class);
	
	public static final String COMMAND_NORMALIZE_CATEGORY = "CommandNormalizeCategory";
	@Override
	public String usage() {
		return COMMAND_NORMALIZE_CATEGORY+" - parameters: category as xml";
	}
	
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException  {

		try {
			
			// E.g. "c1;Office_Chairs;s1;office_chair" gives id "c1", label "Office Chairs", scheme
			// "s1" and term "office chair". Fewer than four fields throws below and leads to the
			// failure reply.
			String[] args = StringUtil.stringToArray(params[0], ";");
			for (int i = 0; i < args.length; i ++){
				// Underscores are replaced in every field, including id and scheme, so no field
				// can carry a literal underscore.
				args[i] = args[i].replace("_", " ");
			}
			
			Category cat = new Category();
			cat.setId(args[0]);
			cat.setLabel(args[1]);
			cat.setScheme(args[2]);
			cat.setTerm(args[3]);
			// The reply serialises the normalised result, not the category built from the input.
			Category cat2 = Normalizer.normalizeCategory(cat);

			byte[] xml = XStream.toXML(cat2).getBytes(
					Constants.DEFAULT_ENCODING);
			ds.writeInt(xml.length);
			ds.write(xml);

		} catch (Exception e) // general exception
		{
			logger.error(
					"Failed to execute the command "
							+ COMMAND_NORMALIZE_CATEGORY, e);
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - "
					+ e.getMessage();
			ds.writeInt(msg.length());
			ds.writeBytes(msg);
		}
	}
}

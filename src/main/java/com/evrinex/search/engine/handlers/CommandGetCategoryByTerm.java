/*
 * Looks up one category in a cached taxonomy by taxonomy id and term, and replies to the client
 * with it as XML. The lookup result is copied field by field into a plain Category, which is then
 * serialised. The reply is an int byte count followed by the bytes. Any exception is logged and
 * answered instead with the standard failure message, framed the same way.
 */
package com.evrinex.search.engine.handlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandGetCategoryByTerm implements INetServerCommandHandler {

	private static final Logger logger = Logger.getLogger(CommandGetCategoryByTerm.class);
	
	public static final String COMMAND_GET_CATEGORY_BY_TERM = "GetCategoryByTerm";
	@Override
	public String usage() {
		return COMMAND_GET_CATEGORY_BY_TERM+" - parameters: taxonomy id;category term";
	}
	
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException  {

		try {
			
			// params[0] is split on ';' so that args[0] is the taxonomy id and args[1] the term,
			// e.g. "tx1;chairs". Input with fewer than two fields throws here, and the catch block
			// sends the failure reply.
			String[] args = StringUtil.stringToArray(params[0], ";");
			
			// If either lookup yields null, the dereferences below throw and the client gets the
			// failure reply.
			TaxonomyCategory cat = TaxonomyCache.getInstance().getTaxonomy(args[0]).getCategoryByTerm(args[1]);
			
			Category cat2 = new Category();
			cat2.setId(cat.getId());
			cat2.setLabel(cat.getLabel());
			cat2.setScheme(cat.getScheme());
			cat2.setTerm(cat.getTerm());

			// The prefix is the byte length in DEFAULT_ENCODING rather than the character count,
			// so the client can read exactly that many bytes.
			byte[] xml = XStream.toXML(cat2).getBytes(
					Constants.DEFAULT_ENCODING);
			ds.writeInt(xml.length);
			ds.write(xml);

		} catch (Exception e) // general exception
		{
			logger.error(
					"Failed to execute the command "
							+ COMMAND_GET_CATEGORY_BY_TERM, e);
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - "
					+ e.getMessage();
			ds.writeInt(msg.length());
			ds.writeBytes(msg);
		}
	}
}

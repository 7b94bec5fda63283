/*
 * Handles the GetAttributeInfo command. It looks up the attribute infos that the Histogram
 * singleton holds under the single given name and replies with them as GetAttributesInfoResponse
 * XML. Replies and failure messages are written as a UTF-8 byte count followed by those bytes.
 */
package com.evrinex.seek.search.engine.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetAttributesInfoResponse;
import com.evrinex.seek.histogram.AttributeInfo;
import com.evrinex.seek.histogram.Histogram;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandGetAttributeInfo implements INetServerCommandHandler{
	public static final String COMMAND_GET_ATTRIBUTEINFO = "GetAttributeInfo";
	private static final Logger LOGGER =Logger.getLogger(CommandGetAttributeInfo.class);

	@Override
	public String usage() {
		return COMMAND_GET_ATTRIBUTEINFO+"<attributeInfoName>";
	}
	
	private void writeToOutStream(DataOutputStream ds,String msg)throws IOException{
		// Nothing is written when the stream is null or the message is empty, so the client then
		// gets no reply at all.
		if(ds!=null&& !StringUtil.isEmpty(msg)){
			byte[] bs=msg.getBytes("utf-8");
			int bsLen=bs.length;
			ds.writeInt(bsLen);
			ds.write(bs);
			ds.flush();
		}
	}

	@Override
	public void execute(String[] params, DataOutputStream out)
			throws IOException {
		try {
			// Exactly one parameter is accepted; none or several give the usage failure message.
			if(params==null||params.length!=1){
				String msg=NetServer.STANDARD_FAILURE_MESSAGE+" - " + usage();
				LOGGER.error(msg);
				writeToOutStream(out, msg);
				return;
			}
			String attributeInfoName=params[0];
			Map<String,AttributeInfo> attriInfosMap=Histogram.getInstance().getAttributeInfoList(attributeInfoName);
			// An unknown name, signalled by a null map, gets the same usage message, logged at
			// info rather than error.
			if(attriInfosMap==null){
				String msg=NetServer.STANDARD_FAILURE_MESSAGE+" - "+usage();
				LOGGER.info(msg);
				writeToOutStream(out, msg);
				return;
			}
			List<AttributeInfo> attriInfos=new ArrayList<AttributeInfo>();
			attriInfos.addAll(attriInfosMap.values());
			LOGGER.info("total attributeInfo size is:"+attriInfos.size());
			writeToOutStream(out, new GetAttributesInfoResponse(
					attriInfos.size(),attributeInfoName,attriInfos).toXML());
		} catch (Exception e) {
			String msg=NetServer.STANDARD_FAILURE_MESSAGE+" - " + e.getMessage();
			LOGGER.error(msg,e);
			// A failure while writing the error reply is swallowed, so execute does not throw from
			// its own catch.
			try {
				writeToOutStream(out, msg);
			} catch (IOException e2) {
				//ignore
			}
			
		}
	}
}

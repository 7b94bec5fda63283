/*
 * Sends a command to one randomly chosen host of an engine and turns the reply into a JobResult.
 * The host name comes from HostClientFinder, the raw bytes from NETConnection, and a reply that is
 * not a JobResult is read as an ErrorInfo and raised as an exception. A static set of busy host
 * names, guarded by synchronizing on the set, is kept alongside.
 */
package com.evrinex.cv.convertor;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.error.ErrorInfo;
import com.evrinex.cv.error.ErrorInfoBuilder;
import com.evrinex.cv.error.InternalConversionError;
import com.evrinex.cv.model.JobResult;
import com.evrinex.framework.rm.NETConnection;
import com.evrinex.framework.rm.RMException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class HostClientUtil {
	private static Logger LOGGER = Logger.getLogger(HostClientUtil.class);

	/**
	 * Shared by all threads; every access goes through the synchronized helpers below.
	 */
	private static Set<String> busyClients = new HashSet<String>();

	private static boolean isBusy(String server) {
		synchronized (busyClients) {
			return busyClients.contains(server);
		}
	}

	private static int getBusyCount() {
		synchronized (busyClients) {
			return busyClients.size();
		}
	}

	private static void setBusy(String server) {
		synchronized (busyClients) {
			busyClients.add(server);
		}
	}

	private static void free(String server) {
		synchronized (busyClients) {
			busyClients.remove(server);
		}
	}

	/**
	 * send a remoting call to hostClient and generate a response
	 * 
	 * 
	 * @param engine
	 * @param command
	 * @param params
	 * 
	 * @return the job result returned from the remoting call.
	 * @throws ConversionException
	 * @throws RMException
	 * 
	 */
	public static JobResult getConversionResult(String engine,
			String command, String params) throws ConversionException,
			RMException {
		byte[] retBytes = null;
		String server = null;
		int trying = 0;
		StringBuffer triedServers = new StringBuffer();
		Set<String> failedServers = new HashSet<String>();

		// The name is null when HostClientFinder fails, and it is passed on unchanged.
		server = HostClientFinder.findServerName(engine);
		retBytes = NETConnection.getResponseBytes(
				server, command, params);

		// An empty reply is raised as RMException rather than parsed.
		if (retBytes == null) {
			throw new RMException("Host Client '" + server
					+ "' return empty response, will try again!!!");
		}

		String retStr = new String(retBytes, StandardCharsets.UTF_8);
		// XML that does not map to a JobResult raises CannotResolveClassException, which is taken
		// to mean the host answered with an ErrorInfo instead.
		try {
			return JobResult.fromXML(retStr);
		} catch (CannotResolveClassException e) {
			// not a job result, so the response is an error info
			ErrorInfo errorFile = ErrorInfo.fromXML(retStr);
			StringBuilder msg = new StringBuilder();
			msg.append("Get error - ").append(errorFile.errorCode)
					.append(",host - '").append(server)
					.append(",trying time - ").append(trying)
					.append(",error message - ")
					.append(errorFile.errorMsg)
					.append(",debug Info - ").append(errorFile.debug);

			LOGGER.warn(msg);

			// Only the internal-failure code becomes InternalConversionError, with the debug text
			// as its cause; every other code becomes a ConversionException carrying the logged
			// message.
			if (errorFile.errorCode
					.equals(ErrorInfoBuilder.ERROR_CODE_INTERNAL_FAIL)) {
				throw new InternalConversionError(
						"internal error from host '" + server + "' - "
								+ errorFile.errorMsg, new Exception(
								errorFile.debug));
			} else
				throw new ConversionException(msg.toString());
		}
	}

}

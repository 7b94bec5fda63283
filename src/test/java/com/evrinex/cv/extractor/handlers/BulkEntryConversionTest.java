package com.evrinex.cv.extractor.handlers;

import static org.junit.Assert.assertEquals;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.net.NetServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * bulkscheduler answers with the length-prefixed success message only (a console client reads the length first),
 * also when no bucket is given and the part atom cannot be read.
 */
public class BulkEntryConversionTest {

	@Test
	public void replyIsOnlyTheLengthPrefixedMessage() throws Exception {
		Initializer.init();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new BulkEntryConversion().execute(new String[] { "missing-partatom.xml" }, new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		assertEquals(NetServer.STANDARD_SUCCEESS_MESSAGE, new String(reply, "UTF-8"));
		assertEquals(0, in.available());
	}
}

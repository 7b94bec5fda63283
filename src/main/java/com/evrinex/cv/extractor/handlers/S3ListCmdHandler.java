/*
 * Handles the s3ls command by passing its bucket, root-dir and filter to the PushToS3 script as an
 * LS call. System.out is pointed at the client stream meanwhile, so the listing the script prints
 * reaches the caller.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.script.Command;
import com.evrinex.script.PushToS3;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class S3ListCmdHandler implements INetServerCommandHandler
{
    public static final String COMMAND = "s3ls";

    @Override
    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        if (params.length < 3)
        {
            ds.writeBytes("bad parameters!");
            ds.writeBytes(usage());

            return;
        }

        if (params[0].equals("-"))
        {
            // '-' is replaced in place by the configured default bucket.
            params[0] = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
        }

        PrintStream old = System.out;
        System.setOut(new PrintStream(ds));

        try
        {
            // Unlike in s3delete, the bucket comes right after the command name here; three params
            // give a four-slot array.
            String[] inParams = new String[1 + params.length];
            inParams[0] = Command.CommandEnum.LS.name();
            inParams[1] = params[0];
            inParams[2] = params[1];
            inParams[3] = params[2];

            PushToS3.main(inParams);
        }
        catch (Exception e)
        {
            e.printStackTrace(new PrintStream(ds));
            return;
        }
        finally
        {
            // Restored on every path, including the early return after a stack trace; the swap
            // affects every thread while it lasts.
            System.setOut(old);
        }
    }

    @Override
    public String usage()
    {
        return "s3ls <bucket> <root-dir> <filter>\r\n" + "\tbucket can be '-' if you use default setting bucket(com.evrinex.bucket)\r\n"
                + "\tthe filter should be the regrex stirng, some examples:\r\n" + "\t.* : all files;\r\n" + "\t.*.done : all done files.\r\n"
                + "\t.*.png : all png files.\r\n" + "\t.*.rfa.png.thumb : all rfa's thumb files.\r\n" + "\t.*.rfa.* : all rfa related files.";
    }

}

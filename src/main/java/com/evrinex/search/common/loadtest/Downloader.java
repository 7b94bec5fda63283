/*
 * Runnable that downloads one URL into memory and reports the result to the shared Operator. The
 * elapsed time in milliseconds is measured from just before the transfer starts. It is passed,
 * together with the content length (narrowed to int) and the rpm, to the success callback or to
 * the failure callback. The failure callback also receives the exception. The downloaded bytes are
 * not used beyond the transfer itself.
 */
package com.evrinex.search.common.loadtest;

import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Downloader implements Runnable {

    private final Operator operator;
    private final String href;
    private final long contentLength;
    private final int rpm;

    public Downloader(final Operator operator, final String href, final long contentLength, final int rpm){
        this.operator = operator;
        this.href = href;
        this.rpm = rpm;
        this.contentLength = contentLength;
    }

    public void run() {
        long currentTime = System.currentTimeMillis();
        ByteArrayOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The URL goes through HttpUtils.specialEncoder before the transfer.
            IOUtils.transfer(HttpUtils.specialEncoder(href), outputStream);
            operator.successfullDownload(href, (int) contentLength,  System.currentTimeMillis() - currentTime, rpm);
        } catch (Exception e){
            // Any Exception, including runtime ones, is reported as a failure, so run() never
            // throws checked failures to the thread.
            operator.inclompleDownload(href, (int) contentLength,  System.currentTimeMillis() - currentTime, rpm, e);
        } finally{
            if (outputStream != null){
                try {outputStream.close();} catch (Exception e){}
            }
            if (inputStream != null){
                try {inputStream.close();} catch (Exception e){}
            }
        }
    }

}

/*
 * Load-tests an HTTP host by fetching every path listed in queries.txt under Constants.ROOT_DIR,
 * repeat times, through a shared thread pool. Each HttpDownload times one GET and adds its count,
 * byte size and latency to static totals. download waits for the pool to finish, builds a Report
 * of totals and averages, and writes it as XML with XStream. The file is named from the host and a
 * timestamp. The totals are static, so they add up over everything run in the JVM.
 */
package com.evrinex.script;

import com.evrinex.framework.Constants;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

public class SeekLoadTest
{
    static Logger logger = Logger.getLogger(CloudFrontBenchmark.class);
    static ThreadPool tp = new ThreadPool(30);

    static String queryFile =
        Constants.ROOT_DIR + "/tests/data/loadtest/queries.txt";

    static class HttpDownload implements Runnable
    {
        String URL;
        long size;
        /**
         * volatile lets getCount read the latest value without a lock; all three totals are
         * changed only under the HttpDownload.class lock, the same lock getTotlaDownloadedSize
         * takes as a static synchronized method.
         */
        static volatile int count = 0;
        static long totalSize = 0;
        static long latency = 0;

        public HttpDownload(String URL)
        {
            super();
            this.URL = URL;
        }

        public void run()
        {
            try
            {
                StopWatch watch = new StopWatch();
                watch.start();
                // size is the length of the byte array HttpUtils.GET returns for the response.
                size = HttpUtils.GET(URL).length;
                synchronized (HttpDownload.class)
                {
                    // The count goes up only after a successful GET, so a failed download does
                    // not lower either average.
                    count++;
                    totalSize += size;
                    // Latencies are summed in StopWatch's units; the report treats them as
                    // milliseconds, just as download divides elapsed time by 1000 to get seconds.
                    latency += watch.getTimeElapsed();
                }
                System.out.println(URL + " - " + size);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println(e.getMessage());
                logger.error(e);
            }

        }

        public static synchronized long getTotlaDownloadedSize()
        {
            return totalSize;
        }

        public static int getCount()
        {
            return count;
        }

        public static int getAvgLatency()
        {
            // The latency sum is cast to int and then divided with truncation: 120, 80 and 100
            // give 300 / 3 = 100.
            return ((int) latency) / count;
        }

        public static int getAvgSize()
        {
            // Integer division truncates: 10000 bytes over 3 downloads gives 3333.
            return (int) (totalSize / count);
        }
    }

    static void download(String url, int repeat) throws Exception
    {
        StopWatch watch = new StopWatch();
        watch.start();
        // Each repeat reads the query file again and queues every line once more, so 50 lines with
        // repeat 3 make 150 downloads.
        for (int i = 0; i < repeat; i++)
        {
            BufferedReader in = null;
            try
            {
                in = new BufferedReader(new FileReader(queryFile));
                String next = null;
                while ((next = in.readLine()) != null)
                {
                    tp.assign(new HttpDownload("http://" + url + "/" + next));
                }
            }
            finally
            {
                if (in != null)
                    in.close();
            }
        }
        // Waiting here makes the totals read below include every download assigned above.
        tp.waitTillDone();

        Report report = new Report();
        report.URL = url;
        report.TotalFiles = HttpDownload.getCount();
        // Whole seconds, truncated: 2999 ms gives 2.
        report.TotalTimeInSec = watch.getTimeElapsed() / 1000;
        report.AverageLatencyInMilliSec = HttpDownload.getAvgLatency();
        report.AverageSizeInBytes = HttpDownload.getAvgSize();
        // Gives a name such as "Report.search.example." plus a timestamp and ".xml", in the
        // working directory.
        report.print("Report." + url + "." +
                     DateUtil.getFilenameFromDateTime() + ".xml");

    }

    public static void main(String argv[])
    {
        String URL = "search.example";
        int repeat = 1;

        // Both host and repeat count are needed; otherwise usage is printed and the JVM exits with
        // status 0.
        if (argv != null && argv.length > 1)
        {
            URL = argv[0];
            repeat = Integer.parseInt(argv[1]);
        }
        else
        {
            System.out.println("####################################################");
            System.out.println("Usage : SeekLoadTest <url e.g search.example> <repeat>");
            System.exit(0);
        }

        try
        {
            download(URL, repeat);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static class Report
    {

        public String URL = null;
        public String Root = null;
        public int TotalFiles;
        public long TotalTimeInSec;
        public int AverageLatencyInMilliSec;
        public int AverageSizeInBytes;

        public void print(String name)
        {
            try
            {
                // Any error while writing the report is swallowed, so the run gives no sign when
                // the file is missing.
                FileUtil.writeToFile(new File(name),
                                     XStream.toXML(this).getBytes(Constants.DEFAULT_ENCODING),
                                     false, false);
            }
            catch (Exception ignored)
            {
            }
        }
    }
}

/*
 * Starts a second JVM that runs DWFPrinter.main on one fixed drawing file. It then keeps its own
 * main thread alive for a fixed time. The child's java launcher, classpath and environment are
 * built from string templates in which %1 becomes one hard-coded JDK directory. The child is given
 * the disk "C:" and a drive-less file path as its two program arguments. The child is neither
 * waited on nor read: its output and exit code are never collected.
 */
package com.evrinex.script;

import com.evrinex.framework.util.StringUtil;

/**
 * Has only static members, and main is its only entry point.
 */
public class DWFPrinterCaller {

    /**
     * Set once by main to the started child process; nothing in this class later waits on it or
     * reads its streams.
     */
    private static Process procCmd = null;

    /**
     * A single name=value entry: once %1 is replaced, JAVA_HOME names the bin subdirectory of the
     * JDK directory. Because exec receives a non-null environment, the child gets only this one
     * variable, with no Path or SystemRoot.
     */
    private static String env = "JAVA_HOME=%1\\bin";

    public static void main(String[] args) throws Exception {
        // Laid out as: the java launcher under %1\bin, then -classpath with ';'-separated Windows
        // entries, then the main class, then "C:" and the file path. %1 occurs only in the entries
        // under the JDK directory. Entries that start with a backslash have no drive letter, so
        // Windows resolves them on the current drive. Two entries are directories of compiled
        // classes rather than archives. The JVM searches entries in order and uses the first that
        // holds a class, so where a library appears more than once, the earlier copy wins.
        String command = "%1\\bin\\java -classpath \"%1\\jre\\lib\\charsets.jar;%1\\jre\\lib\\deploy.jar;%1\\jre\\lib\\javaws.jar;%1\\jre\\lib\\jce.jar;%1\\jre\\lib\\jsse.jar;%1\\jre\\lib\\plugin.jar;%1\\jre\\lib\\rt.jar;" +
                "%1\\jre\\lib\\ext\\dnsns.jar;%1\\jre\\lib\\ext\\localedata.jar;%1\\jre\\lib\\ext\\sunjce_provider.jar;%1\\jre\\lib\\ext\\sunpkcs11.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\out\\production\\Src;%1\\lib\\dt.jar;%1\\lib\\jconsole.jar;%1\\lib\\tools.jar;%1\\lib\\htmlconverter.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\lib\\htmlconverter.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\lib\\dt.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\lib\\jconsole.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\lib\\sa-jdi.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\lib\\tools.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\commons-collections-2.1.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\commons-beanutils-1.6.1.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\commons-httpclient-2.0.1.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\commons-pool-1.2.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\mx4j-remote-2.1.1.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\xmlpull-1.1.3.4d_b4_min.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\geronimo-j2ee-jacc_1.0_spec-1.0.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\jetty-6.0.1.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\derby-10.1.1.0.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\activemq-optional-4.1.1.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\jetty-util-6.0.1.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\xbean-spring-2.8.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\geronimo-j2ee-connector_1.5_spec-1.0.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\log4j-1.2.12.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\jmdns-1.0-RC2.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\servlet-api-2.5-6.0.1.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\commons-dbcp-1.2.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\mx4j-tools-2.1.1.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\xstream-1.1.2.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\sitemq\\activemq\\4.1.1\\lib\\optional\\spring-2.0.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\jce.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\plugin.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\javaws.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\jsse.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\charsets.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\deploy.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\linux\\jdk1.5.0_12\\jre\\lib\\rt.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\c3p0-0.9.1.2-src.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\PDFBox-0.7.3.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\saxframework0.5-ADSK-V1.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\xpp3-1.1.4c.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\log4j-1.2.14.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\rowset.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\lucene-core-2.2.0.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\hibernate3-src.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\jsr173_1.0_api.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\hibernate-annotations.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\bcmail-jdk14-132.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\commons-collections-2.1.1.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\antlr-2.7.6.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\dom4j-1.6.1.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\poi-3.0.1-src.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\commons-io-1.3.2.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\xerces-2.6.2.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\jboss-archive-browsing.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\geronimo-j2ee-management_1.0_spec-1.0.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\logging-log4j-1.2.14.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\activemq-core-4.1.1.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\checkstyle-all-4.2.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\xpp3-1.1.3.3_min.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\c3p0-0.9.1.2.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\lucene-2.2.0-src.zip;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\geronimo-jms_1.1_spec-1.0.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\cglib-nodep-2.1_3.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\htmlparser.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\servlet-api.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\xstream-1.2.2-ADSK-V1.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\saxframework0.5-ADSK-V1.zip;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\spring.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\FontBox-0.1.0-dev.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\mysql-connector-java-5.0.6-bin.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\bcprov-jdk14-132.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\xstream-1.2.2-src-ADSK-V1.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\hibernate-commons-annotations.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\commons-fileupload-1.2.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\backport-util-concurrent-2.1.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\jta.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\hibernate-entitymanager.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\commons-logging.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\mysql-connector-java-5.1.0-bin.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\spring-framework-2.0.5-src-jpa.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\jxl.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\junit-4.3.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\sjsxp.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\hibernate3.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\spring-framework-2.0.5-src.zip;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\poi-scratchpad-3.0-rc4-20070503.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\poi-3.0-rc4-20070503.jar;\\depot\\CONTENT_SEARCH\\Main\\ext\\persistence.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\ext\\htmlparser-src.zip;\\depot\\CONTENT_SEARCH\\Main\\ext\\javassist.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\taxonomy-exporter\\lib\\xpp3-1.1.4c.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\taxonomy-exporter\\lib\\jxl.jar;\\depot\\CONTENT_SEARCH\\Main\\deployment\\taxonomy-exporter\\lib\\log4j-1.2.14.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\deployment\\taxonomy-exporter\\lib\\dom4j-1.6.1.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\javaws.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\charsets.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\resources.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\management-agent.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\deploy.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\plugin.jar;\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\jsse.jar;" +
                "\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\6.0.0_01\\jre\\lib\\jce.jar;\\depot\\CONTENT_SEARCH\\Main\\build\\classes\" com.evrinex.script.DWFPrinter C: "+
                "\\data\\cached\\crawled\\B39E\\ED3C\\F766\\DF38\\7DB3\\766C\\C53D\\10AF\\3347\\71F3\\AU07_Layout_Maps.dwf";
        // The same JDK directory replaces %1 in both the command and the environment. The
        // single-string form of exec splits the command at whitespace, and the classpath contains
        // no spaces. So DWFPrinter.main receives args[0] = "C:" and args[1] = the file path. With
        // exactly two arguments it builds its short command form, without the /s option.
        procCmd = Runtime.getRuntime().exec(command.replace("%1","\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\5.0.0.12"),
                StringUtil.stringToArray(env.replace("%1","\\depot\\CONTENT_SEARCH\\Main\\buildtools\\jdk\\5.0.0.12"),"|"));
        // keep this JVM alive while the started process runs
        Thread.sleep(40000);
    }

}

/*
 * Runs the search-engine load tests, writes their messages as an XML report, and then can render
 * that report to HTML with XSLT. The report, stylesheet and HTML paths all come from
 * PropertiesManager properties. A first argument starting with -toxsl skips the tests and only
 * transforms the report file already on disk.
 */
package com.evrinex.script;

import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.loadtest.LoadTestsForSearchEngine;

import java.io.FileOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Command Line interface for the Search engine load tests.
 */
public class SearchEngineLoadTests
{
    private static final String REPORT_FILE_PROPERTY = "report.file";
    private static final String XSL_TRANSFORMATION_FILE_PROPERTY =
        "xsl.transformation.file";
    private static final String HTML_REPORT_FILE_PROPERTY = "html.report.file";
    private static final String TO_XSL = "-toxsl";

    /**
     *
     * @param args = null | -toxsl
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        String arg0 = null;
        if (args.length != 0)
            arg0 = args[0];

        String reportFile =
            PropertiesManager.getProperties().getProperty(REPORT_FILE_PROPERTY);

        // The check lower-cases the argument and tests only its prefix, so "-TOXSL" and
        // "-toxslNow" both skip the tests.
        if (arg0 == null || !(arg0.toLowerCase().startsWith(TO_XSL)))
        {
            LoadTestsForSearchEngine loadTestsForSearchEngine =
                new LoadTestsForSearchEngine();
            Messages messages = loadTestsForSearchEngine.test();

            // With null messages no report is written, and the XSL step below reads whatever file
            // is already at reportFile.
            if (messages != null)
            {
                // write the messages as an xml file.
                XMLWriter xmlWriter = null;
                try
                {
                    xmlWriter =
                            new XMLWriter(new FileOutputStream(reportFile), "UTF-8");
                    // The second argument turns on indenting of the written XML.
                    xmlWriter.startDocument("UTF-8",
                                            true); // indent the xml.
                    messages.toXML(xmlWriter); // write all the messages.
                    xmlWriter.endDocument();
                    xmlWriter.flush();
                } finally
                {
                    // Closing in finally frees the file even when toXML throws; the exception
                    // still leaves main.
                    if (xmlWriter != null)
                        xmlWriter.close();
                }
            }
        }
        String xslFile =
            PropertiesManager.getProperties().getProperty(XSL_TRANSFORMATION_FILE_PROPERTY);
        String htmlFile =
            PropertiesManager.getProperties().getProperty(HTML_REPORT_FILE_PROPERTY);

        // Both the stylesheet and the HTML path must be set; otherwise the run ends with only the
        // XML report.
        if (!StringUtil.isEmpty(xslFile) && !StringUtil.isEmpty(htmlFile))
        {
            // do the XSL translation.
            Source xmlSource = new StreamSource(reportFile);
            Source xsltSource = new StreamSource(xslFile);
            TransformerFactory transFact = TransformerFactory.newInstance();
            // The stylesheet is compiled, and then the report is read from its path and written as
            // HTML to htmlFile.
            Transformer trans = transFact.newTransformer(xsltSource);
            trans.transform(xmlSource, new StreamResult(htmlFile));
        }
    }
}

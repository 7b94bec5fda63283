/*
 * Runs the load tests for a PartAtom feed and renders the result as HTML. Unless the argument
 * starts with -toxsl, main runs LoadTestsFromPartAtom on it and writes the returned messages as
 * UTF-8 XML to the file named by report.file. It then applies the stylesheet from
 * xsl.transformation.file to that report and writes html.report.file, when both of those settings
 * are present.
 */
package com.evrinex.script;

import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.loadtest.LoadTestsFromPartAtom;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class LoadTests {

    private static final String REPORT_FILE_PROPERTY = "report.file";

    private static final String XSL_TRANSFORMATION_FILE_PROPERTY = "xsl.transformation.file";

    private static final String HTML_REPORT_FILE_PROPERTY = "html.report.file";
    
    private static final String TO_XSL = "-toxsl";

    public static void main(String[] args) throws Exception {

        String argument = null;
        if (args.length != 0) {
            argument = args[0];           
        } else {
            System.out.print("Please enter a PartAtom: ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            argument = reader.readLine();
        }

        String reportFile = PropertiesManager.getProperties().getProperty(REPORT_FILE_PROPERTY);
        // The check ignores case, so -TOXSL also skips the tests and only re-renders the report
        // already on disk.
        if (!argument.toLowerCase().startsWith(TO_XSL)) {
            LoadTestsFromPartAtom loadTestsFromPartAtom = new LoadTestsFromPartAtom(argument);
            Messages messages = loadTestsFromPartAtom.test();
            // With null messages the report file is left as it was, but the HTML step below still
            // runs on it.
            if (messages != null) {
                XMLWriter xmlWriter = null;
                try {
                    xmlWriter = new XMLWriter(new FileOutputStream(reportFile), "UTF-8");
                    xmlWriter.startDocument("UTF-8", true);
                    messages.toXML(xmlWriter);
                    xmlWriter.endDocument();
                    xmlWriter.flush();
                } finally {
                    // The writer is closed here, before the transform below reads the same report
                    // file back from disk.
                    if (xmlWriter != null) {
                        xmlWriter.close();
                    }
                }
            }
        }

        String xslTransformationFile = PropertiesManager.getProperties().getProperty(XSL_TRANSFORMATION_FILE_PROPERTY);
        String htmlReportFile = PropertiesManager.getProperties().getProperty(HTML_REPORT_FILE_PROPERTY);

        // Both settings must pass the StringUtil.isEmpty check; otherwise only the XML report is
        // produced, or nothing at all in -toxsl mode.
        if (!StringUtil.isEmpty(xslTransformationFile) && !StringUtil.isEmpty(htmlReportFile)) {
            Source xmlSource = new StreamSource(reportFile);
            Source xslSource = new StreamSource(xslTransformationFile);
            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer transformer = transFact.newTransformer(xslSource);
            transformer.transform(xmlSource, new StreamResult(htmlReportFile));
        }

    }

}

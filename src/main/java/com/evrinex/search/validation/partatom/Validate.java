/*
 * Reads a partatom path from standard input and runs three reports on it: a schema check, a
 * content (link) check and a stats pass. Each report goes to a text log and to an XML report, and
 * the first two also go to the console as summaries. The writers are opened once in main and
 * shared by every print call. The XML root element is opened before any report and closed in the
 * finally block. After the writers are closed, the XML report is run through the stylesheet to
 * produce the HTML report.
 */
package com.evrinex.search.validation.partatom;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Validates partatom. Prints out report. For more details on partatom
 * validation - see particular validation classes (i.e. XMLPartAtomValidator,
 * ContentPartAtomValidator, etc).
 * 
 * 
 */
public class Validate {

    private static final String XSD_FILENAME = "partatom.xsd";

    /**
     * The names here are relative paths, so the files are read and written in the working
     * directory.
     */
    private static final String LOG_FILE = "messages.log";

    private static final String REPORT_FILE = "report.xml";
    
    private static final String HTML_REPORT_FILE = "report.html";
    
    private static final String XSL_FILE = "report.xsl";
    
    // base directory prefix for the log file
    private static final String BASE = "";

	/**
     * Main - validates partatom read from stdin. Writes the reports to a log
     * file, an XML file and an HTML file, and prints summaries to stdout.
     * 
     * @param args
     *            - none
     */
    public static void main(final String[] args) throws Exception {
        // Declared outside the try so the finally block can close them; each stays null if opening
        // it failed.
        Writer writer = null;
        XMLWriter xmlWriter = null;
        Writer consoleWriter = null;
        try {
            writer = new FileWriter(BASE + "./" + LOG_FILE);
            // Unlike the log file, this path gets no BASE prefix.
            xmlWriter = new XMLWriter(new FileOutputStream(REPORT_FILE), "UTF-8");
            // Opens the root "messages" element, and each xmlMessagesPrinter call appends one
            // "message" child under it; the matching endTag is in the finally block.
            xmlWriter.startDocument("UTF-8", true);
            xmlWriter.startTag("messages");
            consoleWriter = new OutputStreamWriter(System.out);
            System.out.print("*** Validates a partatom ***");
            System.out.print("Enter PartAtom PATH and filename (i.e. c:/data/partatom/initial/add_reed.xml):");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            // If standard input ends before a line is read, readLine returns null and that null is
            // passed to the validator constructors as is.
            String partatomFile = reader.readLine();
            System.out.println();

            // validate against xsd schema
            PartAtomValidator xmlPartAtomValidator = new XMLPartAtomValidator(partatomFile);
            // Passing null selects the default validation mode, since no special instruction
            // string is given.
            Messages messages = xmlPartAtomValidator.validate(null);
            messagesPrinter(messages, writer, true);
            xmlMessagesPrinter(messages, xmlWriter, true);
            messagesPrinter(messages, consoleWriter, false);

            // Content validation, then stats on a new instance: the first run has read the
            // input stream.
            PartAtomValidator contentPartAtomValidator = new ContentPartAtomValidator(partatomFile);
            // validate links
            messages = contentPartAtomValidator.validate(null);
            // The same report is written three times: in full to the log, in full to the XML, and
            // as a summary to the console.
            messagesPrinter(messages, writer, true);
            xmlMessagesPrinter(messages, xmlWriter, true);
            messagesPrinter(messages, consoleWriter, false);
            // print stats.
            messages = new ContentPartAtomValidator(partatomFile).validate("stats");
            messagesPrinter(messages, writer, true);
            xmlMessagesPrinter(messages, xmlWriter, true);
        }
        finally {
            // Runs whether or not validation threw. endTag closes the root element opened at the
            // start, and an IOException from closing the XML writer is ignored.
            if (xmlWriter != null) {
                xmlWriter.endTag();
                xmlWriter.endDocument();
                try {
                    xmlWriter.close();
                } 
                catch (final IOException e) {}
            }
            // The close on the log writer is not guarded, so an exception from it leaves main and
            // the XSL step is skipped.
            if (writer != null) {
                writer.close();
            }
        }
        // finally xsl transformation
        xslTransformer(REPORT_FILE, XSL_FILE, HTML_REPORT_FILE);
    }

    /**
     * Prints out single validation report with summary and detail information.
     * 
     * @param messages
     *            - validation report
     * @param all
     *            - if true prints detail info too, else only summary
     * @throws IOException
     */
    private static void messagesPrinter(final Messages messages, final Writer writer,
            final boolean all) throws IOException {
        // Each report is framed by a "+++" line and a "---" line, and the flush at the end makes
        // console output appear at once.
        writer.write("+++++++++++++++++++++++++++++++++++\n");
        writer.write("Summary:\n");
        writer.write("    - Id: " + messages.getId() + "\n");
        writer.write("    - Name: " + messages.getName() + "\n");
        if (!StringUtil.isEmpty(messages.getDescription())) {
            writer.write("    - Description: " + messages.getDescription() + "\n");
        }
        writer.write("    - Status: " + messages.getStatus() + "\n");
        if (all) {
            writer.write("Detail:\n");
            // Numbering restarts at 0 for each report.
            int counter = 0;
            for (final Message message : messages.getMessages()) {
                writer.write(counter++ + ":\n");
                writer.write("    - Id: " + message.getId() + "\n");
                writer.write("    - Name: " + message.getName() + "\n");
                if (!StringUtil.isEmpty(message.getDescription())) {
                    writer.write("    - Description: " + message.getDescription() + "\n");
                }
                writer.write("    - Status: " + message.getStatus() + "\n");
                if (message.getException() != null) {
                    writer.write("    - Exception: " + message.getException().getMessage() + "\n");
                    // The stack trace goes to the same writer through a PrintWriter wrapper and is
                    // flushed with the rest at the end of the method.
                    message.getException().printStackTrace(new PrintWriter(writer));
                }
            }
        }
        writer.write("-----------------------------------\n");
        writer.flush();
    }
    
    /**
     * Prints out single validation report with summary and detail information in XML format.
     * 
     * @param messages
     *            - validation report
     * @param all
     *            - if true prints detail info too, else only summary
     * @throws IOException
     */
    private static void xmlMessagesPrinter(final Messages messages, final XMLWriter xmlWriter,
            final boolean all) throws IOException {
        // Builds message > summary(id, name, optional description, status), then, when all is set,
        // detail > message entries with the same fields plus an optional exception.
        xmlWriter.startTag("message");
        xmlWriter.startTag("summary");
        xmlWriter.startTag("id");
        xmlWriter.text(messages.getId());
        xmlWriter.endTag();
        xmlWriter.startTag("name");
        xmlWriter.text(messages.getName());
        xmlWriter.endTag();
        if (!StringUtil.isEmpty(messages.getDescription())) {
            xmlWriter.startTag("description");
            xmlWriter.text(messages.getDescription());
            xmlWriter.endTag();
        }
        xmlWriter.startTag("status");
        xmlWriter.text(messages.getStatus().toString());
        xmlWriter.endTag();
        // Closes summary. Every endTag closes the most recently opened element, so the order of
        // startTag and endTag calls must stay paired.
        xmlWriter.endTag();
        if (all) {
            xmlWriter.startTag("detail");
            for (final Message message : messages.getMessages()) {
                xmlWriter.startTag("message");
                xmlWriter.startTag("id");
                xmlWriter.text(message.getId());
                xmlWriter.endTag();
                xmlWriter.startTag("name");
                xmlWriter.text(message.getName());
                xmlWriter.endTag();
                if (!StringUtil.isEmpty(message.getDescription())) {
                    xmlWriter.startTag("description");
                    xmlWriter.text(message.getDescription());
                    xmlWriter.endTag();
                }
                xmlWriter.startTag("status");
                xmlWriter.text(message.getStatus().toString());
                xmlWriter.endTag();
                if (message.getException() != null) {
                    xmlWriter.startTag("exception");
                    xmlWriter.startTag("message");
                    xmlWriter.text(message.getException().getMessage());
                    xmlWriter.endTag();
                    // The stack trace is rendered into a string so it can be written as the text
                    // of the exception's detail element.
                    final StringWriter stringWriter = new StringWriter();
                    message.getException().printStackTrace(new PrintWriter(stringWriter));
                    xmlWriter.startTag("detail");
                    xmlWriter.text(stringWriter.getBuffer().toString());
                    xmlWriter.endTag();
                    try {
                        stringWriter.close();
                    }
                    catch (final Exception e) {}
                    // Closes exception; the two endTags after it close the detail message and then
                    // the detail list.
                    xmlWriter.endTag();
                }
                xmlWriter.endTag();
            }
            xmlWriter.endTag();
        }
        // Closes the outer message element for this report.
        xmlWriter.endTag();
        xmlWriter.flush();
    }
    
    /**
     * Transforms the XML report into the output file using the given stylesheet.
     */
    private static void xslTransformer(final String xmlFile, final String xslFile, final String outputFile) throws Exception {
		// The file names are passed as system identifiers, so relative names resolve against the
		// working directory.
		Source xmlSource = new StreamSource(xmlFile);
		Source xslSource = new StreamSource(xslFile);
		TransformerFactory transFact = TransformerFactory.newInstance();
		Transformer trans = transFact.newTransformer(xslSource);
		// Any transformer error propagates out of main, after the XML report has already been
		// written.
		trans.transform(xmlSource, new StreamResult(outputFile));
    }
    
}

/*
 * Message subtype adding a report name, which defaults to the empty string and serializes as
 * report-name.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("metrics-report-message")
public class MetricsReportMessage extends MetricsMessage {
    @XStreamAlias("report-name")
    protected String reportName = "";


    static {
        xstream.processAnnotations(MetricsReportMessage.class);
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }


    /**
     * Prints the XML of a sample message; location stays null and status keeps its Success
     * default.
     */
    static public void main(String[] arags) {
        MetricsReportMessage reportMessage = new MetricsReportMessage();
        reportMessage.setReportName("asdfasdf");
        reportMessage.setDate(new Date());

        System.out.println(reportMessage.toXML());
    }
}

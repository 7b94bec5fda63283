/*
 * Message subtype with a report name; that field has no alias, so XStream writes it under its
 * field name, reportName.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("metrics-message-report")
public class MsgReport extends MetricsMessage {
    static {
        xstream.processAnnotations(MsgReport.class);
    }

    private String reportName;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
}

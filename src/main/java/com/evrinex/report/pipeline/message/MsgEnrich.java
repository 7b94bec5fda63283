/*
 * Request for the enrich stage: the log entries handed to the downloader and the metrics type that
 * names every working folder, which DispatcherEnrich reads after fromXML.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("metrics-message-enrich")
public class MsgEnrich extends MetricsMessage {
    static {
        xstream.processAnnotations(MsgEnrich.class);
    }

    @XStreamAlias("logs")
    private List<String> logs = new ArrayList<String>();

    @XStreamAlias("metrics-type")
    private String metricsType = "";


    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    public String getMetricsType() {
        return metricsType;
    }

    public void setMetricsType(String metricsType) {
        this.metricsType = metricsType;
    }
}

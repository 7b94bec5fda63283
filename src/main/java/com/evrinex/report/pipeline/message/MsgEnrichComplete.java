/*
 * Completion message sent after enrichment, carrying the metrics type; it has no static block
 * because MetricsMessage registers its alias.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("metrics-message-enrich-complete")
public class MsgEnrichComplete extends MetricsMessage {
    @XStreamAlias("metrics-type")
    private String metricsType = "";

    public String getMetricsType() {
        return metricsType;
    }

    public void setMetricsType(String metricsType) {
        this.metricsType = metricsType;
    }
}

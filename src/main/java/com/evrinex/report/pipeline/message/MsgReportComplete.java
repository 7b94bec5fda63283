/*
 * Empty subtype whose only effect is to register its root alias on the shared XStream.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("metrics-message-report-complete")
public class MsgReportComplete extends MetricsMessage {

    static {
        xstream.processAnnotations(MsgReportComplete.class);
    }

}

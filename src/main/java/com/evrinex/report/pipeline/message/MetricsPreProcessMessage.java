/*
 * Empty subtype; its only addition is its root alias, registered on the shared XStream when the
 * class initializes.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("metrics-preprocess-message")
public class MetricsPreProcessMessage extends MetricsMessage {


    static {
        xstream.processAnnotations(MetricsPreProcessMessage.class);
    }
}

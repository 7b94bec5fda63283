/*
 * Outcome carried by a metrics message; new messages default to Success.
 */
package com.evrinex.report.pipeline.message;

public enum MetricsStatus {
    Success,
    Fail,
}

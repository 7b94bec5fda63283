/*
 * Common type that lets MetricType.getFields return any field enum's constants as one array type.
 */
package com.evrinex.search.metrics.model;

public interface IMetricFields
{
}

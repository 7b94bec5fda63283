/*
 * Empty class with no members or behavior of its own.
 */
package com.evrinex.search.metrics.recorder;

class W3cFileMetricRecorder$1
{


}

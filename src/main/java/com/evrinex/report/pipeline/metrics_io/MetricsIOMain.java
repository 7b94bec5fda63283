/*
 * Entry point of the metrics I/O service. On top of BaseMQ's defaults it registers the enrich
 * dispatcher under its topic and the enrich command handler, then starts through BaseMQ.init.
 */
package com.evrinex.report.pipeline.metrics_io;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.report.pipeline.metrics_io.dispatcher.DispatcherEnrich;
import com.evrinex.report.pipeline.metrics_io.handler.EnrichCommandHandler;

public class MetricsIOMain extends BaseMQ{
	static {
		Initializer.init();
	}

    @Override
    public void initDispatcherMap() {
        super.initDispatcherMap();

        registerDispatcher(DispatcherEnrich.Topic, new DispatcherEnrich());
    }

    @Override
    protected void initCommandMap() {
        super.initCommandMap();

        registerCommand(EnrichCommandHandler.EnrichCommand, new EnrichCommandHandler());
    }


    /**
     * The arguments are ignored; only BaseMQ.init runs.
     */
    public void init(String[] args) {
        super.init();
    }
	public static void main(String[] args) {
		MetricsIOMain metrics_io = new MetricsIOMain();
        metrics_io.init(args);
	}

}

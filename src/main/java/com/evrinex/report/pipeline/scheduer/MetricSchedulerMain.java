/*
 * Initializes the framework, builds the scheduler list, which holds only MetricScheduler, and
 * submits each scheduler's schedule to an executor with one thread per scheduler. It then shuts
 * the executor down, so submitted jobs still finish but no new ones are accepted. ScheduleRunner
 * adapts an IScheduler to Runnable for submission.
 */
package com.evrinex.report.pipeline.scheduer;

import com.evrinex.framework.Initializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.Logger;

public class MetricSchedulerMain {
	private final static Logger LOGGER = Logger.getLogger(MetricSchedulerMain.class);
	
	private List<IScheduler> schedulerList = new ArrayList<IScheduler>();
	protected ExecutorService executor;
	private long timeout = 43200000;  // 12 hours
	
	public MetricSchedulerMain() {
		schedulerList.add(new MetricScheduler());
		
		// The pool is sized to the list, so all listed schedulers can run at the same time.
		executor = new ScheduledThreadPoolExecutor(schedulerList.size());
	}
	
	private class ScheduleRunner implements Runnable {
		private IScheduler scheduler = null;
		public ScheduleRunner(IScheduler scheduler) {
			this.scheduler = scheduler;
		}
		
		@Override
		public void run() {
			scheduler.schedule();
		}
	}
	
	
	public void schedule() {
		for (IScheduler scheduler: schedulerList) {
			executor.submit(new ScheduleRunner(scheduler));
		}
	}
	
	
	public static void main(String[] args) {
		Initializer.init();
		
		MetricSchedulerMain scheduler = new MetricSchedulerMain();
		scheduler.schedule();
		// Let the submitted jobs finish, then allow the JVM to exit.
		scheduler.executor.shutdown();
	}
}

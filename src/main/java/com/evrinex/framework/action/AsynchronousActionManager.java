package com.evrinex.framework.action;

import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The AsynchronousActionManager class is a configurable manager for Actions.
 * This class can be used to lock the calling thread at certain points. A
 * counting semaphore (lock, nonUsedThreads, maxNumberOfThreads) is used to
 * manage the usage of the threads.
 * 
 * By default the main thread can be locked if all threads are in use (this is
 * done using the execute method). But any number of threads can wait for the
 * execution of the actions they started using the waitUntilExecuted() method.
 * Any number of InnerActionThread can wait using the maxWaitPerThread argument.
 * 
 * 
 */
public class AsynchronousActionManager {

	private final static Logger LOGGER = Logger
			.getLogger(AsynchronousActionManager.class);

	private volatile int nonUsedThreads;

	private final int maxNumberOfThreads;

	private int maxWaitPerThread;

	private Object lock = new Object();

	/**
	 * 
	 * Here we will specify the maximum number of threads that this
	 * AsynchronousActionManager is allowed to use.
	 * 
	 * @param maxNumberOfThreads
	 */
	public AsynchronousActionManager(final int maxNumberOfThreads) {
		this.nonUsedThreads = maxNumberOfThreads;
		this.maxNumberOfThreads = maxNumberOfThreads;
	}

	/**
	 * 
	 * Here we will specify the maximum number of threads that this
	 * AsynchronousActionManager is allowed to use. In addition, here we will
	 * also specify how long a thread is allowed to wait for. If the thread does
	 * not complete in that time, that thread is destroyed. Beware of this
	 * number!!! Please make sure this is a very high number and we will allow
	 * all actions to complete.
	 * 
	 * @param maxNumberOfThreads
	 */
	public AsynchronousActionManager(final int maxNumberOfThreads, final int maxWaitPerThread) {
		this(maxNumberOfThreads);
		this.maxWaitPerThread = maxWaitPerThread;
	}

	/**
	 * 
	 * This works on the counting semaphore logic. If no non-used threads are
	 * available, this method will lock the execution thread.It will be
	 * unlocked, as soon as a free non-used thread is available again.
	 * 
	 */
	private void getGreenLight() {
		synchronized (lock) {
			while (nonUsedThreads <= 0) {
				try {
					lock.wait();
				} catch (final InterruptedException e) {
				}
			}
			nonUsedThreads--;
		}
	}

	/**
	 * 
	 * Lets the manager know a thread is done. In other words, increases the
	 * nonUsedThreads field of this class.
	 * 
	 */
	private void threadDone() {
		synchronized (lock) {
			nonUsedThreads++;
			lock.notifyAll();
		}
	}

	/**
	 * 
	 * Lock the thread until all the Actions' execution is complete. This method
	 * uses the nonUsedThread semaphore. So if all the Actions have been
	 * executed, there is no need to wait for one non-used thread.
	 * 
	 */
	public void waitUntilExecuted() {
		while (maxNumberOfThreads != nonUsedThreads) {
			try {
				synchronized (lock) {
					lock.wait(1000);
				}
			} catch (final InterruptedException e) {
			}
		}
	}

	/**
	 * 
	 * Executes an action using a seperate thread.
	 * 
	 * @param action
	 * @param actionParameters
	 * @throws ActionException
	 */
	public void execute(final Action action, final ActionParameters actionParameters)
			throws ActionException {
		getGreenLight();
		new InnerActionthread(maxWaitPerThread, action, actionParameters).start();
	}

	/**
	 * 
	 * Executes an action using a seperate thread.
	 * 
	 * @param actionClazz
	 * @param params
	 * @throws ActionException
	 */
	public void execute(final String actionClazz, final ActionParameters params)
			throws ActionException {
		if (StringUtil.isEmpty(actionClazz)) {
			throw new ActionException("actionClazz is empty");
		} else {
			Action action = null;
			try {
				action = (Action) Class.forName(actionClazz).newInstance();
			} catch (final Exception e) {
				throw new ActionException(e);
			}
			execute(action, params);
		}
	}

	private final class InnerActionthread extends Thread {

		private final Action action;

		private final ActionParameters actionParameters;

		private Timer timer = null;

		private InnerActionthread(final Action action, final ActionParameters actionParameters) {
			this.action = action;
			this.actionParameters = actionParameters;
		}

		private InnerActionthread(final int maxWaitPerThread, final Action action,
				final ActionParameters actionParameters) {
			this(action, actionParameters);
			if (maxWaitPerThread != 0) {
				timer = new Timer();
				timer.schedule(new InnerTimerTask(this), maxWaitPerThread);
			}
		}

		public void run() {
			try {
				action.execute(actionParameters);
			} catch (final ActionException e) {
				LOGGER.warn(e);
			} catch (final Exception ex) {
				LOGGER.error(ex);
			}

			try {
				threadDone();
			} catch (final Exception e) {
				LOGGER.error(e);
			}

			if (timer != null) {
				try {
					timer.cancel();
				} catch (final Exception e) {
					LOGGER.warn(e);
				}
			}

		}

		private final class InnerTimerTask extends TimerTask {

			private final InnerActionthread innerActionthread;

			private InnerTimerTask(final InnerActionthread innerActionthread) {
				this.innerActionthread = innerActionthread;
			}

			public void run() {
				if (innerActionthread != null) {
					LOGGER.error("Destroying thread: Action: '" + innerActionthread.action
							+ "'  ActionParameters: '" + innerActionthread.actionParameters + "'.");
					innerActionthread.interrupt();
				}
			}

		}

	}

	public static void main(String[] args) throws Exception {

		AsynchronousActionManager aam = new AsynchronousActionManager(2, 6000);

		final Action action = new Action() {

			public Object execute(final ActionParameters actionParameters) throws ActionException {

				try {
					Thread.sleep(5000);
					System.out.print("test");
				} catch (InterruptedException e) {
				}
				return null;
			}

		};

		final ActionParameters parameter = new ActionParameters() {
			public String toString() {
				return "this is a test - ActionParameters";
			}
		};

		aam.execute(action, parameter);
		aam.execute(action, parameter);
		aam.execute(action, parameter);
		aam.execute(action, parameter);
		aam.waitUntilExecuted();
		Thread.sleep(5000);
		System.out.print("full done");

	}

}

/*
 * Queue server built on NetServer that binds topics to dispatchers and runs each message on a
 * worker pool. registerDispatcher gives every topic a listener from QFactory and a stats record,
 * both keyed by topic. onMessage sends a message to the slow pool when its dispatcher carries the
 * ISlowMessage marker and to the regular pool otherwise; the worker then calls the topic
 * listener's success or error hook and updates the stats. init must run before dispatchers are
 * registered, as main does, and three admin commands report or change the thread count and report
 * the stats.
 */
package com.evrinex.framework.queue;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.xstream.XStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class BaseMQ extends NetServer  {

	
	static Logger logger = Logger.getLogger(BaseMQ.class);
	/**
	 * Holds the first instance created; later constructions do not replace it.
	 */
	private static BaseMQ baseMQ;

	public static final String COMMAND_GET_THREAD_COUNT = "GetThreadCount";
	public static final String COMMAND_SET_THREAD_COUNT = "SetThreadCount";
	public static final String COMMAND_GET_STATS = "GetStats";
	volatile int threadCount = PropertiesManager.getProperties().getIntProperty(QConstants.COM_AUTODESK_QUEUE_THREAD_COUNT, QConstants.COM_AUTODESK_QUEUE_THREAD_COUNT_DEFAULT);
     volatile int threadCountSlow =  PropertiesManager.getProperties().getIntProperty(QConstants.COM_AUTODESK_QUEUE_SLOW_THREAD_COUNT, QConstants.COM_AUTODESK_QUEUE_SLOW_THREAD_COUNT_DEFAULT);
	/**
	 * Field initializers run in order, so both counts are already read when the pools are sized.
	 */
	ThreadPool pool = new ThreadPool(threadCount); 
	ThreadPool poolSlow = new ThreadPool(threadCountSlow);
	/**
	 * Both maps are filled together in registerDispatcher and read from worker threads.
	 */
	HashMap<String, IQListener>dispatcherMap = new HashMap<String, IQListener>();
	/**
	 * Used only by the dispatcher that main registers.
	 */
	static volatile int count;
	HashMap<String, MessageStats> messageStats = new HashMap<String, MessageStats>();
  public BaseMQ(){
		if(baseMQ == null)
			baseMQ = this;
	}
	
	/**
	 * The three queue commands are added after the parent's own commands.
	 */
	@Override
	protected void initCommandMap() {
		super.initCommandMap();
		this.registerCommand(COMMAND_GET_THREAD_COUNT, this.new CommandGetThreadCount(this));
		this.registerCommand(COMMAND_SET_THREAD_COUNT, this.new CommandSetThreadCount(this));
		this.registerCommand(COMMAND_GET_STATS, this.new CommandGetStats(this));
	
	}

	protected void initDispatcherMap() {};
	
	public static BaseMQ getBaseMQInstance(){
		return baseMQ;
	}
	public int getThreadCount(){
		return threadCount;
	}

	public void setThreadCount(int threadCount){
		this.threadCount = threadCount;
	}
	
	/**
	 * Stops every registered listener first, then the regular and slow pools, then the base server.
	 */
	protected void onShutdown() {
		for ( IQListener listener : dispatcherMap.values()) {
			listener.shutdown();
		}
		logger.info("Stopping all the worker threads..");
		pool.shutdown();
		poolSlow.shutdown();
		logger.info("All threads stopped successfuly..");
		super.onShutdown();
	}
	
	/**
	 * The watch starts before hand-off, so the time recorded by the worker includes any wait in
	 * the pool.
	 */
	public void onMessage(final Message message,final IMessageDispatcher dispatcher) {
		
		StopWatch watch = new StopWatch();
		watch.start();
		logger.debug("Message inserted in the pool - " + message.getMessage() );
		if(dispatcher instanceof ISlowMessage)
			onMessage(message, dispatcher, poolSlow, watch);
		else
			onMessage(message, dispatcher, pool, watch);
		// Reads the same watch on the calling thread, while the worker reads it again when it
		// finishes.
		logger.info("Message [" + message.getTopic() + " got processed in " + watch.getTimeElapsed() + " ms");
	}
	
	/**
	 * A process result of false takes the error path; the stats entry can be used directly because
	 * registerDispatcher always puts it together with the listener entry, and the elapsed time is
	 * cast to int milliseconds.
	 */
	void onMessage(final Message message,final IMessageDispatcher dispatcher, ThreadPool pool,final StopWatch watch) {
		
		pool.assign(new Runnable() {
			public void run() {
				if(!dispatcher.process(message)) {
					logger.error("Failed to process the message -" + message.getMessage());
					if(dispatcherMap.get(message.topic) != null) {
						dispatcherMap.get(message.topic).onErrorProcessing(message);
						messageStats.get(message.topic).updateFailedStats((int)watch.getTimeElapsed());
					}
				} else {
					if(dispatcherMap.get(message.topic) != null) {
						dispatcherMap.get(message.topic).postMessagePocessing(message);
						messageStats.get(message.topic).updateSuccessStats((int)watch.getTimeElapsed());
					}
				}
			}
		});
	}
	
	/**
	 * Registering a topic again replaces its listener and resets its stats, and the earlier
	 * listener is then no longer reached by onShutdown; both map entries are in place before
	 * createInstance is called.
	 */
	public void registerDispatcher(String topic, IMessageDispatcher dispatcher) {
		Logger.getLogger(BaseMQ.class).info("#### Registering dispatcher " + dispatcher.getClass().getName() + " for topic " + topic);
		IQListener listener = QFactory.getListenerImpl();
		messageStats.put(topic, new MessageStats(topic, this, dispatcher));
		dispatcherMap.put(topic, listener);
		listener.createInstance(this , topic, dispatcher);
	}
	
	/**
	 * The parent's init runs before the dispatcher hook, which does nothing here unless a subclass
	 * overrides it.
	 */
	protected void init() {
		super.init();
		initDispatcherMap();
	}
	
	/**
	 * Demo that starts the server and prints every message arriving on one topic.
	 */
	public static void main(String [] argv) throws Exception {
		BaseMQ mq = new BaseMQ();
		mq.init();
		
		
		
		mq.registerDispatcher("foo15", new IMessageDispatcher() {
			
			public boolean process(Message message) {
				System.out.println(count++ + " -" + message.getMessage());
				if(System.currentTimeMillis()%10 == 0) {}
				return true;
			}
		});
		
	}
	
	public class CommandGetThreadCount implements INetServerCommandHandler {

		BaseMQ q;
		public CommandGetThreadCount(BaseMQ q) {
			this.q = q;
		}
		public String usage() {
			return COMMAND_GET_THREAD_COUNT+" - Tells you the total worker thread count";
		}
		public void execute(String [] params, DataOutputStream ds)
		throws IOException {
			ds.writeBytes(Integer.toString(q.getThreadCount()));
		}
	}
	
	public class CommandSetThreadCount implements INetServerCommandHandler {

		BaseMQ q;
		public CommandSetThreadCount(BaseMQ q) {
			this.q = q;
		}
		public String usage() {
			return COMMAND_SET_THREAD_COUNT + " <count> - Set the total worker thread count";
		}
		public void execute(String [] params, DataOutputStream ds)
		throws IOException {
			try {
				// A missing or non-numeric argument is ignored. The new value is returned by
				// GetThreadCount and is used in the rate of non-slow topics.
				q.setThreadCount(Integer.parseInt(params[0]));
			}
			catch(Exception e) {}
		}
	}
	
	public class CommandGetStats implements INetServerCommandHandler {

		BaseMQ q;
		public CommandGetStats(BaseMQ q) {
			this.q = q;
		}
		public String usage() {
			return COMMAND_GET_STATS +" [xml]- returns the status of the Q, " + COMMAND_GET_STATS + " xml returns xml";
		}
		public void execute(String [] params, DataOutputStream ds)
		throws IOException {
			// With a first argument of xml in any case, each topic's stats are written as XStream
			// XML, otherwise as a text line; any exception is swallowed, so the output can stop
			// partway.
			try {
				String xml = null;
				if(params.length>0)
					 xml = params[0];

				for(MessageStats stats : messageStats.values()) {
					if(xml != null && "xml".equalsIgnoreCase(xml)) {
						ds.writeBytes(stats.toXML());
					} else {
						ds.writeBytes(stats.toString());
					}
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Per-topic counters: success count, total milliseconds over successes, and failure count;
	 * rate is derived from these by flush.
	 */
	public static class MessageStats {
		String topic;
		public int success = 0;
		public long time = 0;
		public float rate = 0;
		public volatile int failed;
		IMessageDispatcher dispatcher;
		int threadCount;
		BaseMQ mq;
		
		static {
			// The alias sets the XML element name, and mq is left out so the server itself is not
			// serialized.
			XStream.alias("MessageStats", MessageStats.class);
			XStream.omitField("mq", MessageStats.class);
		}
		
		public MessageStats(String topic, BaseMQ mq, IMessageDispatcher dispatcher) {
			this.topic = topic;
			this.mq = mq;
			this.dispatcher = dispatcher;
		}

		public synchronized void updateSuccessStats(int elapsedTime) {
			success++;
			time += elapsedTime;
		}
		
		/**
		 * Failures add to the count but not to the time, so the rate reflects successes only.
		 */
		public synchronized void updateFailedStats(int elapsedTime) {
			failed++;
		}
		
		/**
		 * Rate is successes per second per thread times the thread count, e.g. 10 successes in
		 * 5000 ms with 8 threads gives 10*1000/5000*8 = 16; with a total time of zero the float
		 * division yields Infinity, or NaN when there are no successes.
		 */
		public void flush() {
			if(dispatcher instanceof ISlowMessage)
				rate = success*1000.0F/time*mq.threadCountSlow;
			else
				rate = success*1000.0F/time*mq.threadCount;
		}
		
		public String toXML() {
			flush();
			return XStream.toXML(this);
		}
		
		@Override
		public String toString() {
			flush();
			// Rate is per second, so it is multiplied by 60 for the per-minute figure, e.g. 16
			// becomes 960/min.
			return topic+" -"+" Success: " + success + ", Time:" + time + ", Rate:" + (rate*60) + "/min, Failed:"+ failed + "\r\n";
		}
		
	}
}

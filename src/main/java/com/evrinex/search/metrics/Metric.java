package com.evrinex.search.metrics;

import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.metrics.formatters.W3cMetricFieldsFormatter;
import com.evrinex.search.metrics.formatters.W3cWebContextFormatter;
import com.evrinex.search.metrics.model.IMetricFields;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.recorder.IMetricRecorder;
import com.evrinex.search.metrics.recorder.MetricRecorderFactory;
import com.evrinex.search.metrics.recorder.W3cFileMetricRecorder;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Metric {

	public static enum Status
	{
		Success,
		Failure
	}

	protected static IMetricRecorder recorder = MetricRecorderFactory.getRecorder();
	protected static XStream xstream = new XStream(new DomDriver());
	
	/**
	 * As soon as a metric is created, the clock starts.  
	 * It is stopped when the record() is called.
	 */
	private ArrayList<MetricField> fields = new ArrayList<MetricField>();
	// keep the w3c fields in this map
	private Map<IMetricFields, MetricField> w3cFields = new LinkedHashMap<IMetricFields, MetricField>();
	private ArrayList<IMetricContext> contexts;
	private StopWatch watch = new StopWatch();
	private long startTime = System.currentTimeMillis();
	private double elapsed = 0;
	private MetricType type = MetricType.UNKNOWN;
	// used for non w3c fields
	private String name;
	// only log web metric fields when this is true
	private boolean logsWebContextMetrics = true;
	private Status status = Status.Success;

	// we alias the whole class to "metric"
	static
	{
		xstream.alias("metric", Metric.class);
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
	}
	
	// call empty constructor so watch is started
	public Metric()
	{
		watch.start();
	}

	public Metric(String aName)
	{
		this();
		name = aName;
	}
	
	public Metric(MetricType aType)
	{
		this(aType.toString());
		type = aType;
	}

	public void setType(MetricType aType)
	{
		type = aType;
	}
	
	public MetricType getType()
	{
		return type;
	}
	
	public void setName(String aName)
	{
		name = aName;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status aStatus) {
		this.status = aStatus;
	}
	
	public boolean logWebContextFields()
	{
		return logsWebContextMetrics;
	}
	
	public void setContexts(ArrayList<IMetricContext> aContexts)
	{
		contexts = aContexts;
	}
	
	public ArrayList<IMetricContext> getContexts()
	{
		return contexts;
	}
	
	public Collection<MetricField> getFields()
	{
		return fields;
	}
	
	public Map<IMetricFields, MetricField> getW3cFields() {
		return w3cFields;
	}
	
	public void addField(IMetricFields aType, Object aValue)
	{
		w3cFields.put(aType, new MetricField(aType, W3cMetricFieldsFormatter.toFieldStr(aValue)));
		fields.add(new MetricField(aType.toString(), aValue));
	}
	
	public void addField(String aName, String aValue)
	{
		fields.add(new MetricField(aName, aValue));
	}
		
	public void addField(String aName, Object aValue)
	{
		fields.add(new MetricField(aName, aValue));
	}
		
	public long getStartTime()
	{
		return startTime;
	}
	
	public void setStartTime(Date aNow)
	{
		this.startTime = aNow.getTime();
	}
	
	public void setStartTime(long aNow)
	{
		this.startTime = aNow;
	}
	
	public double getElapsedTime()
	{
		return new Double((double)watch.getTimeElapsed()/(double)1000);
	}
	
	/**
	 * format the metric as a string and return it
	 */
	@Override
	public String toString()
	{
		if (recorder instanceof W3cFileMetricRecorder)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				sb.append(W3cWebContextFormatter.toString(this));
				sb.append(W3cMetricFieldsFormatter.toString(this));
				return sb.toString();
			}
			catch(Exception ex)
			{
				return "error";
			}
		}
		String s = String.format("metric=[%1$s] elapsed=[%2$.4f] status=[%3$s]", name, getElapsedTime(), getStatus().name());
		for (MetricField field: fields)
		{
			s = String.format("%1$s %2$s[%3$s]", s, field.getName(), W3cMetricFieldsFormatter.toFieldStr(field.getValue()));
		}
		return s;
	}
	
	public String toXML()
	{
		if (elapsed == 0d) {
			elapsed = new Double((double)watch.getTimeElapsed()/(double)1000);
		}
		return xstream.toXML(this);
	}
	
	public static Metric fromXML(String aXML)
	{
		// convert from xml
		Metric m = (Metric)xstream.fromXML(aXML);
		// the metric picks up the contexts of the current thread
		m.setContexts(MetricLogger.getCurrentContexts());
		return m;
	}
	
	/**
	 * this is where the metric is recorded (stopping the stop watch is recording the time elapsed)
	 * and delegating to the unique recorder currently in use.
	 */
	public void record()
	{
		watch.stop();
		elapsed = new Double((double)watch.getTimeElapsed()/(double)1000);
		// the w3c recorder gets its own copy of the current contexts
		if (recorder instanceof W3cFileMetricRecorder)
		{
			contexts = new ArrayList<IMetricContext>();
			ArrayList<IMetricContext> shadowContexts = MetricLogger.getCurrentContexts();

			for (IMetricContext mc : shadowContexts)
			{
				contexts.add(mc);
			}
		}
		else
		{
			// in all other cases we use the ref without copying it
			contexts = MetricLogger.getCurrentContexts();
		}
		recorder.record(this);
	}
}

/*
 * Describes one conversion job (operation, id, input, outputs, parameters, thumbnails and timeout)
 * and converts it to and from XML with a shared XStream instance that allows only listed types.
 * The constructors are package-private, so jobs are built by JobFactory, which attaches a
 * Validator for the operation and runs validate() before handing the job out. The constructors
 * store a clone of the input and of each output and copy the parameter entries into the job's own
 * map. replaceInputURL returns a new job instead of changing this one, and StackableJobs uses it
 * to feed one job's output into a later job's input.
 */
package com.evrinex.cv.model.job;

import com.evrinex.cv.Constants;
import com.evrinex.cv.model.Input;
import com.evrinex.cv.model.Operation;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.model.Parameter;
import com.evrinex.cv.model.ParameterConverter;
import com.evrinex.cv.util.CVUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@XStreamAlias("job")
public class Job {
	@XStreamAsAttribute
	protected final Operation operation;
	@XStreamAsAttribute
	protected final String id;
	@XStreamAsAttribute
	protected long timeout = Constants.DefaultJobTimeOut;
	final Input input;
	/**
	 * Starts empty, so isGenerateThumbnail is false unless thumbnails are passed in.
	 */
	@XStreamAsAttribute
	Thumbnail[] thumbs = {};
	@XStreamAsAttribute
	protected boolean generateMetadata = false;
	
	@XStreamImplicit
	List<Output> outputs = new ArrayList<Output>();
	@XStreamConverter(ParameterConverter.class)
	Map<Parameter, String> parameters = new HashMap<Parameter, String>();

	/**
	 * Not serialised, so a job read by fromXML has no validator and validate() on it dereferences
	 * null; JobFactory sets it and replaceInputURL carries it over.
	 */
	@XStreamOmitField
	Validator validator;

	private static final XStream xstream = new XStream();

	static {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.cv.model.**" });
		xstream.autodetectAnnotations(true);
		xstream.processAnnotations(Job.class);
	}

	Job(String id, Operation op, Input input,
			Map<Parameter, String> parameters, Output[] outputs) {
		this(id, op, input, parameters, outputs, Constants.DefaultJobTimeOut);
	}

	Job(String id, Operation op, Input input,
			Map<Parameter, String> parameters, Output[] outputs, long timeout) {
		this.id = id;
		this.operation = op;
		// Non-positive timeouts fall back to the default: 0 and -5 both become
		// Constants.DefaultJobTimeOut.
		if (timeout <= 0) {
			timeout = Constants.DefaultJobTimeOut;
		}
		this.timeout = timeout;
		if (input != null) {
			this.input = input.clone();
		} else {
			this.input = null;
		}
		if (parameters != null) {
			for (Map.Entry<Parameter, String> e : parameters.entrySet()) {
				this.parameters.put(e.getKey(), e.getValue());
			}
		}
		// A null array is rejected here, but an empty one passes and is caught later by
		// Validator's output check.
		if (outputs != null) {
			for (Output o : outputs) {
				this.outputs.add(o.clone());
			}
		} else {
			throw new RuntimeException("Output can not be empty or null");
		}
	}
	
	Job(String id, Operation op, Input input,
			Map<Parameter, String> parameters, Output[] outputs, long timeout, Thumbnail[] thumbs) {
		this(id, op, input, parameters, outputs, timeout);
		// A null array keeps the empty default, so thumbs is non-null on every job built by a
		// constructor.
		if (thumbs != null) {
			this.thumbs = thumbs;
		}
	}

	/**
	 * Returns null both when the key is absent and when it is present but mapped to null.
	 */
	public String getParameter(Parameter name) {
		if (CVUtil.contains(this.parameters.keySet(), name)) {
			return this.parameters.get(name);
		} else {
			return null;
		}
	}

	/**
	 * Returns the map's live key set, not a copy.
	 */
	public Set<Parameter> getParameterKeys() {
		return this.parameters.keySet();
	}

	public long getTimeout() {
		return this.timeout;
	}

	public Operation getOperation() {
		return this.operation;
	}

	public final String toXML() {
		return xstream.toXML(this);
	}

	public String getID() {
		return this.id;
	}

	public String getInputURL() {
		return input.getInputURL();
	}

	public Input getInput() {
		return input;
	}

	/**
	 * Builds a new job with the same id, operation, parameters, outputs, timeout and thumbnails,
	 * and an Input that keeps the old input id but has newURL; this job is left unchanged. The
	 * validator reference is copied but validate() is not run again, and the thumbnails array is
	 * shared with this job.
	 */
	public Job replaceInputURL(String newURL) throws InvalidJobException {
		Job job = new Job(this.getID(), this.operation, new Input(input.getId(),
				newURL), this.parameters, this.outputs.toArray(new Output[outputs.size()]),
				this.getTimeout(),thumbs);
		job.validator = this.validator;
		return job;
	}

	public Output getOutput(String id) {
		for (Output o : this.outputs) {
			if (o.getId().equals(id)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Returns a fresh array on each call, but its elements are the job's own Output objects.
	 */
	public Output[] getOutputs() {
		return this.outputs.toArray(new Output[this.outputs.size()]);
	}

	/**
	 * Unlike the constructor, stores non-positive values as given.
	 */
	public void setTimeOut(long timeout) {
		this.timeout = timeout;
	}

	protected boolean containsParameter(Parameter name) {
		return CVUtil.contains(this.parameters.keySet(), name);
	}

	/**
	 * Jobs are equal when their ids match, whatever their operation or contents; hashCode agrees
	 * by hashing the id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof Job) {
			Job other = (Job) obj;
			if (this.id.equals(other.id)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	/**
	 * The result carries no validator, because that field is omitted from the XML.
	 */
	public static Job fromXML(String xml) throws InvalidJobException {
		return (Job) xstream.fromXML(xml);
	}

	public void validate() throws InvalidJobException {
		this.validator.validate(this);
	}

	public Thumbnail[] getThumbnails() {
		return this.thumbs;
	}
	/**
	 * True only for a non-null, non-empty array: {} gives false and {StandardThumbnail} gives
	 * true.
	 */
	public boolean isGenerateThumbnail() {
		if (thumbs == null) {
			return false;
		} 
		
		return thumbs.length > 0;
	}
	
	public boolean isGenerateMetadata() {
		return generateMetadata;
	}
	
	public void setGenerateMetadata(boolean generateMetadata) {
		this.generateMetadata = generateMetadata;
	}
	
}

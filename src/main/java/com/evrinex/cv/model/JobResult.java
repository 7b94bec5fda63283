/*
 * Carries one job's result (its id, operation, timeout and output list) and converts it to and
 * from XStream XML under the "jobresult" element. All instances share one static XStream set up
 * once in the static block, so toXML and fromXML use the same aliases and type permissions.
 */
package com.evrinex.cv.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("jobresult")
public class JobResult {
    @XStreamAsAttribute
    private final String id;
    @XStreamAsAttribute
    private final Operation operation;
    @XStreamAsAttribute
    private final long timeout;
    @XStreamImplicit
    private final List<Output> outputs = new ArrayList<Output>();
    private static final XStream xstream = new XStream();
    static{
        // Default security refuses every type until allowed; fromXML only accepts classes under
        // com.evrinex.cv.model and its subpackages.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[]{"com.evrinex.cv.model.**"});
        // Annotation detection covers classes met while writing, such as Output.
        // processAnnotations registers the jobresult alias up front so fromXML can read a document
        // before anything has been written.
        xstream.autodetectAnnotations(true);
        xstream.processAnnotations(JobResult.class);
    }
    
    public JobResult(Operation type, String id,long etc, Output[] outputs){
        this.id=id;
        this.operation = type;        
        this.timeout = etc;        
        // A null array leaves the list empty; otherwise each output is stored as its clone, not as
        // the caller's object.
        if (outputs != null) {
            for (Output o : outputs)
                this.outputs.add(o.clone());
        }
    }    
    
    public String toXML(){
        return xstream.toXML(this);
    }
    
    public List<Output> getOuputList(){
        return outputs;
    }
    
    public long getTimeout() {
        return timeout;
    }
    
    public static JobResult fromXML(String xml){
        return (JobResult)xstream.fromXML(xml);
    }
    
    public String getID(){
        return id;
    }
    
    public Operation getOperation() {
        return operation;
    }
}

/*
 * Holds an ordered list of jobs and converts it to and from XML under a "jobs" element, where the
 * implicit list puts each job directly under the root. One static XStream, limited to model types,
 * serves every instance.
 */
package com.evrinex.cv.model;

import com.evrinex.cv.model.job.Job;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("jobs")
public class Jobs {
    @XStreamImplicit
    protected List<Job> jobList;
    private static final XStream xstream = new XStream();
    static{
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[]{"com.evrinex.cv.model.**"});
        xstream.autodetectAnnotations(true);
        xstream.processAnnotations(Jobs.class);
        // Job's aliases are registered before any parsing so fromXML can map job elements without
        // a prior toXML.
        xstream.processAnnotations(Job.class);
    }
    public Jobs(){
        jobList = new ArrayList<Job>();
    }
    
    public Jobs(Job job){
        this();
        jobList.add(job);
    }
    
    public int getJobSize(){
        return jobList.size();
    }
    
    public Job getJob(int index){
        // Out-of-range indexes, such as -1 or the list size, return null instead of throwing.
        if (index<0 || index>=jobList.size())
            return null;
        return jobList.get(index);
    }
    
    public void addJob(Job job){
        jobList.add(job);
    }
    public void addJobs(Jobs jobs){
        for(int i=0;i<jobs.getJobSize();i++)
            jobList.add(jobs.getJob(i));
    }
    public String toXML(){
        return xstream.toXML(this);
    }
    
    public static Jobs fromXML(String jobsXml){
        return (Jobs)xstream.fromXML(jobsXml);
    }
    
}

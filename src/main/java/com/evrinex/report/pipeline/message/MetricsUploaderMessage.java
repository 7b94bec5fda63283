/*
 * Message subtype carrying a host name and a list of machine names, both serialized under their
 * aliases on the shared XStream.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("metrics-upload-message")
public class MetricsUploaderMessage extends MetricsMessage {
    static {
        xstream.processAnnotations(MetricsUploaderMessage.class);
    }

    @XStreamAlias("hostname")
    protected String hostname;

    /**
     * Starts as an empty list; the setter replaces it with whatever reference it is given, null
     * included.
     */
    @XStreamAlias("machine-list")
    protected List<String> machineList = new ArrayList<String>();

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public List<String> getMachineList() {
        return machineList;
    }

    public void setMachineList(List<String> machineList) {
        this.machineList = machineList;
    }

    static public void main(String[] args) {

        MetricsUploaderMessage mum = new MetricsUploaderMessage();
        mum.setDate(new Date());
        mum.setHostname("hostname");
        mum.setMachineList(new ArrayList<String>());
        // Calling toXML on the shared instance directly produces the same output as mum.toXML().
        System.out.println(MetricsUploaderMessage.xstream.toXML(mum));
    }
}

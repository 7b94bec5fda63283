/*
 * Base pipeline message carrying a date, a location and a status, serialized to and from XML by
 * one static XStream that every subclass shares. Subclasses add fields and register their own
 * aliases on that shared instance in static blocks, so an alias is known only once its class has
 * been initialized.
 */
package com.evrinex.report.pipeline.message;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;

@XStreamAlias("metrics-message")
public class MetricsMessage {
    static protected XStream xstream = new XStream();

    static {
        // Denies every type, then allows null, primitives, String, Date, MetricsStatus, any
        // Collection and any MetricsMessage subtype; a field of any other type fails to
        // deserialize.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[]{String.class, Date.class, MetricsStatus.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(MetricsMessage.class);

        xstream.autodetectAnnotations(true);

        // MsgEnrich and MsgEnrichComplete are registered here too, so their root elements parse
        // even before those classes are loaded.
        xstream.processAnnotations(MetricsMessage.class);
        xstream.processAnnotations(MsgEnrich.class);
        xstream.processAnnotations(MsgEnrichComplete.class);
    }

    @XStreamAlias("date")
    protected Date date = null;

    @XStreamAlias("location")
    protected String location = null;

    @XStreamAlias("status")
    protected MetricsStatus status = MetricsStatus.Success;


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public MetricsStatus getStatus() {
        return status;
    }

    public void setStatus(MetricsStatus status) {
        this.status = status;
    }


    static public MetricsMessage fromXML(String content) {
        return (MetricsMessage) xstream.fromXML(content);
    }

    public String toXML() {
        return xstream.toXML(this);
    }


    static public void main(String[] args) {
        MetricsMessage mm = new MetricsMessage();
        mm.setDate(new Date());
        mm.setLocation("/");
        System.out.println(mm.toXML());
        mm = MetricsMessage.fromXML(mm.toXML());
    }
}

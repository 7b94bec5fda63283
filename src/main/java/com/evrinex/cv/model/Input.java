/*
 * Models one job input as an XStream "input" element whose id, name and file are written as
 * attributes, with the URL held inside a JobFileDefinition that may be absent. The copy
 * constructor and clone build a new JobFileDefinition from the URL instead of sharing the
 * original. Equality needs the same id plus a URL on both sides with equal text, so an input
 * without a URL equals only itself. hashCode uses the id alone, which stays consistent with that.
 */
package com.evrinex.cv.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Objects;

@XStreamAlias("input")
public class Input implements Cloneable{
    @XStreamAsAttribute
    private final String id;
    @XStreamAsAttribute
    private String name;
    @XStreamAsAttribute
    private final JobFileDefinition file;
    /**
     * A null url leaves file null, and getInputURL then returns null.
     */
    public Input(String id, String url){
        this.id=id;
        if(url!=null) {
            file = new JobFileDefinition(url);
        }
        else{
            file = null;
        }
    }
    
    public Input(Input in) {
    	this.id = in.id;
    	this.name = in.name;
    	if(in.getInputURL()!=null) {
            file = new JobFileDefinition(in.getInputURL());
        }
        else{
            file = null;
        }

    }
    
    public String getInputURL(){
        return file == null ? null : file.getURL();
    }

    public void setInputURL(String url){
        file.setURL(url);
    }
    
    public String getId(){
    	return id;
    }

	public String getName() {
		return name;
	}
    
    @Override
    public int hashCode() {
    	return id.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
    	if(this == o)
            return true;
        if(o instanceof Input) {
            Input other = (Input)o;
            if (!Objects.equals(other.id, getId()))
                return false;
            else if (file == null || other.file == null)
               return false;
            else {
          // do real compare here
                return other.file.getURL().equals(file.getURL());
            }
        }
        else
            return false;
    }
    
    @Override
    public String toString(){
        return "id:"+id+",name:"+name+",file:"+file;
    }
    
    @Override
    public Input clone(){
    	return new Input(this);
    }

}

package com.evrinex.cv.model;

import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * The file of a job input or output, given by its URL. It is written as the bare URL text, so
 * an input carries it as attribute file="url" and an output as element &lt;file&gt;url&lt;/file&gt;.
 */
@XStreamConverter(JobFileDefinition.URLConverter.class)
public class JobFileDefinition {
    private String url;

    public JobFileDefinition(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }

    /**
     * Converts a JobFileDefinition to and from its URL.
     */
    public static class URLConverter extends AbstractSingleValueConverter {

        public boolean canConvert(Class type) {
            return type == JobFileDefinition.class;
        }

        @Override
        public String toString(Object obj) {
            return obj == null ? null : ((JobFileDefinition) obj).getURL();
        }

        public Object fromString(String str) {
            return new JobFileDefinition(str);
        }
    }
}

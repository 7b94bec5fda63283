/*
 * Describes one job output: an id, an optional name, a Type and an optional file that holds the
 * URL. The file is created either up front by the three-argument constructor or on first use by
 * setOutputURL, and getOutputURL returns null until one exists. Identity rests on the id alone.
 * clone rebuilds a fresh Output with its own file object made from the URL, which lets Job keep
 * copies of outputs without sharing their files.
 */
package com.evrinex.cv.model;

import com.evrinex.cv.util.CVUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Objects;

@XStreamAlias("output")
public class Output implements Cloneable {
    @XStreamAsAttribute
    private final String id;
    @XStreamAsAttribute
    private String name;

    @XStreamAlias("type")
    public enum Type {
        S3FileURL, S3ZipURL, S3FolderURL, LocalFile, LocalZip, LocalFolder, Default
    }

    @XStreamAsAttribute
    private Type type = Type.Default;
    private JobFileDefinition file;

    public Output(String id) {
        this(id, Type.Default);
    }

    public Output(String id, Type type) {
        this.id = id;
        // A null type keeps the Default set by the field initializer.
        if (type != null) {
            this.type = type;
        }
    }

    public Output(String id, String url, Type type) {
        this.id = id;
        file = new JobFileDefinition(url);
        if (type != null) {
            this.type = type;
        } else {
            this.type = Type.Default;
        }
    }

    public String getOutputURL() {
        return file == null ? null : file.getURL();
    }

    /**
     * Creates the file on first use; later calls overwrite the URL in place.
     */
    public void setOutputURL(String url) {
        if (file == null) {
            file = new JobFileDefinition(url);
        } else {
            file.setURL(url);
        }
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the id counts: two outputs with id "a" but different URLs or names are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Output) {
            Output other = (Output) o;
            return Objects.equals(other.getId(), this.getId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "id:" + id + ",name:" + name + ",file:" + (file == null ? "" : file);
    }

    @Override
    public Output clone() {
        Output newOutput = null;
        // With no file the two-argument constructor is used, so the copy also has no file.
        if (CVUtil.isNull(file)) {
            newOutput = new Output(id, type);
        } else {
            newOutput = new Output(id, file.getURL(), type);
        }
        newOutput.name = name;
        return newOutput;

    }

}

/*
 * Configures one shared XStream instance, once at class load, to read and write the Ant-style
 * build model of projects, targets, properties, imports, antcalls, params and parallel groups. The
 * static block whitelists those types, maps each to an element name, turns scalar fields into
 * attributes and flattens lists so their items sit directly under the parent element. Both
 * accessors return that same instance.
 */
package com.evrinex.framework.build.push.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class PushXMLMarshaller {
	static XStream xstream = new XStream(new DomDriver());
	
	static {
		// XML STRUCTURE
		// <project default="run-java-tests" description="Sample Maven project">


		XStream.setupDefaultSecurity(xstream);
		// After the default security setup, reading XML that names any class outside this list
		// fails.
		xstream.allowTypes(new Class[] {
			Project.class, Import.class, AntCallTarget.class, Parameter.class,
			Property.class, Target.class, Parallel.class
		});

		xstream.alias("project", Project.class);
		xstream.alias("import", Import.class);
		xstream.alias("antcall", AntCallTarget.class);
		xstream.alias("param", Parameter.class);
		xstream.alias("property", Property.class);
		xstream.alias("target", Target.class);
		xstream.alias("parallel", Parallel.class);

		// The field cannot be called default because that is a Java keyword, so this alias
		// restores the attribute name.
		xstream.aliasAttribute("default", "_default");
		xstream.useAttributeFor(Project.class, "_default");
		xstream.useAttributeFor(Property.class, "name");
		xstream.useAttributeFor(Property.class, "value");
		xstream.useAttributeFor(Import.class, "file");
		xstream.useAttributeFor(AntCallTarget.class, "target");
		xstream.useAttributeFor(Target.class, "name");
		xstream.useAttributeFor(Target.class, "depends");
		xstream.useAttributeFor(Target.class, "unless");
		xstream.useAttributeFor(Parameter.class, "name");
		xstream.useAttributeFor(Parameter.class, "value");
		xstream.useAttributeFor(Property.class, "file");

		xstream.addImplicitCollection(AntCallTarget.class, "parameters");
		xstream.addImplicitCollection(Project.class, "imports");
		xstream.addImplicitCollection(Project.class, "properties");
		xstream.addImplicitCollection(Project.class, "targets");
		xstream.addImplicitCollection(Parallel.class, "antcalls");
		xstream.addImplicitCollection(Target.class, "antcalls");
		xstream.addImplicitCollection(Target.class, "properties");
		// Each string in echos becomes its own echo element, so two strings give two echo children
		// under the target.
		xstream.addImplicitCollection(Target.class, "echos", "echo", String.class);
	}
	
	
	public XStream getXstream() {
		return xstream;
	}
	
	public static XStream getInstance() {
		return xstream;
	}

	
	
}

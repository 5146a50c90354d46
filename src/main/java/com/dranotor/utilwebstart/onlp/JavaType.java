/*
 * JAXB-bound description of a Java runtime: its path, its version, an optional size and a list of
 * string arguments. The fields are bound directly because the access type is FIELD.
 */
package com.dranotor.utilwebstart.onlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JavaType", propOrder = { "path", "version", "argument", "size" })
public class JavaType {

	@XmlElement(required = true)
	protected String path;
	@XmlElement(required = true)
	protected String version;
	protected List<String> argument;

	protected Long size;

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	// Lazily created and returned by reference, so it is never null; with no setter, the list is
	// changed through this getter.
	public List<String> getArgument() {
		if (argument == null) {
			argument = new ArrayList<String>();
		}
		return this.argument;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long value) {
		this.size = value;
	}
}

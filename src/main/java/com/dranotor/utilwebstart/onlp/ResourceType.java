/*
 * JAXB-bound downloadable resource: its path, its version, an optional size and an optional main
 * flag.
 */
package com.dranotor.utilwebstart.onlp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceType", propOrder = { "path", "version", "main", "size" })
public class ResourceType {

	@XmlElement(required = true)
	protected String path;
	@XmlElement(required = true)
	protected String version;
	protected Boolean main;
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

	// Returns the boxed flag, which is null when absent. Launcher tests it with
	// Boolean.TRUE.equals, so null counts as not main and the resource goes after the main ones.
	public Boolean isMain() {
		return main;
	}

	public void setMain(Boolean value) {
		this.main = value;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long value) {
		this.size = value;
	}
}

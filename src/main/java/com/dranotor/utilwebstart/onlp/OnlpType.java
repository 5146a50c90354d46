/*
 * JAXB-bound root of a descriptor: version, optional memory settings, the resource list, the
 * application description and an optional Java runtime. Launcher reads memory, resources and
 * application-desc from it to build the child JVM's command and classpath.
 */
package com.dranotor.utilwebstart.onlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OnlpType", propOrder = { "version", "memory", "resource", "applicationDesc", "java" })
public class OnlpType {

	@XmlElement(required = true)
	protected String version;
	// Optional; Launcher null-checks it before adding heap flags.
	protected MemoryType memory;
	@XmlElement(required = true)
	protected List<ResourceType> resource;
	@XmlElement(name = "application-desc", required = true)
	protected ApplicationDescType applicationDesc;
	protected JavaType java;

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public MemoryType getMemory() {
		return memory;
	}

	public void setMemory(MemoryType value) {
		this.memory = value;
	}

	// Lazily created and never null; an empty list leaves composeClasspath with no entries to
	// join.
	public List<ResourceType> getResource() {
		if (resource == null) {
			resource = new ArrayList<ResourceType>();
		}
		return this.resource;
	}

	public ApplicationDescType getApplicationDesc() {
		return applicationDesc;
	}

	public void setApplicationDesc(ApplicationDescType value) {
		this.applicationDesc = value;
	}

	public JavaType getJava() {
		return java;
	}

	public void setJava(JavaType value) {
		this.java = value;
	}

}

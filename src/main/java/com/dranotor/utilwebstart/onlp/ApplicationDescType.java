/*
 * JAXB-bound application-desc element holding the main class plus two string lists, env arguments
 * and application arguments, in the element order fixed by propOrder.
 */
package com.dranotor.utilwebstart.onlp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationDescType", propOrder = { "mainClass", "envArgument", "argument" })
public class ApplicationDescType {

	@XmlElement(name = "main-class", required = true)
	protected String mainClass;
	@XmlElement(name = "env-argument", required = true)
	protected List<String> envArgument;
	protected List<String> argument;

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String value) {
		this.mainClass = value;
	}

	// Creates the list on first access and returns it directly, so it is never null and callers
	// add entries to it in place.
	public List<String> getEnvArgument() {
		if (envArgument == null) {
			envArgument = new ArrayList<String>();
		}
		return this.envArgument;
	}

	public List<String> getArgument() {
		if (argument == null) {
			argument = new ArrayList<String>();
		}
		return this.argument;
	}

}

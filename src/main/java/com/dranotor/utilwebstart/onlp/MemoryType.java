/*
 * JAXB-bound optional heap settings; Launcher appends xms and xmx verbatim after -Xms and -Xmx,
 * and skips either one that is null.
 */
package com.dranotor.utilwebstart.onlp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MemoryType", propOrder = { "xmx", "xms" })
public class MemoryType {

	protected String xmx;
	protected String xms;

	public String getXmx() {
		return xmx;
	}

	public void setXmx(String value) {
		this.xmx = value;
	}

	public String getXms() {
		return xms;
	}

	public void setXms(String value) {
		this.xms = value;
	}

}

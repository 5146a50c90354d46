/*
 * JAXB registry that creates each bound type of the descriptor package and wraps an OnlpType as
 * the root onlp element.
 */
package com.dranotor.utilwebstart.onlp;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName ONLP_QNAME = new QName("http://www.dranotor.com/onlp", "onlp");

	public ObjectFactory() {
	}

	public OnlpType createOnlpType() {
		return new OnlpType();
	}

	public ApplicationDescType createApplicationDescType() {
		return new ApplicationDescType();
	}

	public ResourceType createResourceType() {
		return new ResourceType();
	}

	public JavaType createJavaType() {
		return new JavaType();
	}

	public MemoryType createMemoryType() {
		return new MemoryType();
	}

	/**
	 * OnlpType carries no root-element annotation, so this declaration ties the
	 * namespace-qualified onlp name to it for marshalling and unmarshalling.
	 */
	@XmlElementDecl(namespace = "http://www.dranotor.com/onlp", name = "onlp")
	public JAXBElement<OnlpType> createOnlp(OnlpType value) {
		return new JAXBElement<OnlpType>(ONLP_QNAME, OnlpType.class, null, value);
	}

}

/**
 * Puts the descriptor elements in one namespace, with local elements qualified.
 */
@XmlSchema(namespace = "http://www.dranotor.com/onlp", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dranotor.utilwebstart.onlp;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

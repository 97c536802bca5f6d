/*
 * One environment variable of a BaseContainer, with a name and a value, both plain strings.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

/**
 * An environment variable.
 */
public interface Variable extends EObject {

	String getName();

	void setName(String value);

	String getValue();

	void setValue(String value);
}

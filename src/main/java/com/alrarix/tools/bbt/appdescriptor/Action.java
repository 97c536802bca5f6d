/*
 * Model object for one permission: an id and a system flag, both plain attributes, implemented by
 * ActionImpl.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

/**
 * A permission the application asks for.
 */
public interface Action extends EObject {

	String getId();

	void setId(String value);

	boolean isSystem();

	void setSystem(boolean value);
}

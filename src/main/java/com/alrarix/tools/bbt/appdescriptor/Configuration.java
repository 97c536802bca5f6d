/*
 * A named build configuration: a Container of its own, whose getApp returns the descriptor holding
 * it in its configurations list.
 */
package com.alrarix.tools.bbt.appdescriptor;

/**
 * A build configuration with its own assets.
 */
public interface Configuration extends Container {

	String getName();

	void setName(String value);

	/** @return the descriptor that contains me */
	AppDescriptor getApp();
}

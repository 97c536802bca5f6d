package com.alrarix.tools.bbt.appdescriptor;

/**
 * A further entry point of the application.
 */
public interface EntryPoint extends BaseContainer {
}

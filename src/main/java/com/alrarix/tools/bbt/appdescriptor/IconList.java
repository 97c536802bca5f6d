package com.alrarix.tools.bbt.appdescriptor;

/**
 * The icons.
 */
public interface IconList extends ImageList {
}

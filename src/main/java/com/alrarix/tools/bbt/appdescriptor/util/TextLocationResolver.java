package com.alrarix.tools.bbt.appdescriptor.util;

/**
 * Turns line and column positions in a descriptor's text into offsets.
 */
public interface TextLocationResolver {

	/**
	 * @param line the 0-based line
	 * @param column the 0-based column
	 * @return the 0-based offset in the text
	 */
	int getOffsetOf(int line, int column);

	/** @return the length of the 0-based line, without its delimiter */
	int getLengthOfLine(int line);
}

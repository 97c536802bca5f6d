/*
 * The three orientation values of the initial window, each carrying a lower-case literal that both
 * getLiteral and toString return.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The aspect ratio of the initial window; {@link #DEFAULT} means none is given.
 */
public enum OrientationKind implements Enumerator {
	DEFAULT("default"), //$NON-NLS-1$
	LANDSCAPE("landscape"), //$NON-NLS-1$
	PORTRAIT("portrait"); //$NON-NLS-1$

	private final String literal;

	OrientationKind(String literal) {
		this.literal = literal;
	}

	@Override
	public int getValue() {
		// The numeric value is the ordinal, so reordering the constants changes every value:
		// DEFAULT is 0, LANDSCAPE 1, PORTRAIT 2.
		return ordinal();
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}

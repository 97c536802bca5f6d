/*
 * Maps the two orientation settings of an InitialWindow to one user-facing choice and back: get
 * reads a choice from the orientation and auto-orients values, and apply writes that choice's
 * values back onto a window. In get, auto-orients wins over any orientation. For example, a window
 * with orientation LANDSCAPE and auto-orients true reads as AUTO, and applying AUTO then clears
 * its orientation.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;

/**
 * The orientation choices offered to the user, each standing for a pair of
 * {@link InitialWindow} orientation and auto-orients values.
 */
public enum ProxyOrientKind {
	DEFAULT(Messages.ProxyOrientKind_default),
	AUTO(Messages.ProxyOrientKind_auto),
	LANDSCAPE(Messages.ProxyOrientKind_landscape),
	PORTRAIT(Messages.ProxyOrientKind_portrait);

	private final String text;

	ProxyOrientKind(String text) {
		this.text = text;
	}

	/**
	 * @param orientation the orientation, may be {@code null}
	 * @return the choice that stands for the values
	 */
	public static ProxyOrientKind get(OrientationKind orientation, boolean autoOrients) {
		// Checked first so that auto-orients true outranks any orientation; a null orientation, or
		// any other one, falls through to DEFAULT.
		if (autoOrients) {
			return AUTO;
		} else if (orientation == OrientationKind.LANDSCAPE) {
			return LANDSCAPE;
		} else if (orientation == OrientationKind.PORTRAIT) {
			return PORTRAIT;
		}
		return DEFAULT;
	}

	/** Sets the window's orientation and auto-orients to the values I stand for. */
	public void apply(InitialWindow window) {
		switch (this) {
		case AUTO:
			window.unsetOrientation();
			window.setAutoOrients(true);
			break;
		case LANDSCAPE:
			window.setOrientation(OrientationKind.LANDSCAPE);
			window.unsetAutoOrients();
			break;
		case PORTRAIT:
			window.setOrientation(OrientationKind.PORTRAIT);
			window.unsetAutoOrients();
			break;
		// DEFAULT unsets both values, leaving the window with neither an orientation nor
		// auto-orients.
		default:
			window.unsetOrientation();
			window.unsetAutoOrients();
			break;
		}
	}

	/** @return the label to show */
	public String getText() {
		return text;
	}
}

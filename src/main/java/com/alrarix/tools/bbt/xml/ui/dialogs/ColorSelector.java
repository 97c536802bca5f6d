/*
 * Exposes the JFace color selector under this package and adds nothing but a constructor.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * A push button showing a color swatch that opens a color dialog when clicked. A null color
 * value shows an empty swatch.
 */
public class ColorSelector extends org.eclipse.jface.preference.ColorSelector {

	public ColorSelector(Composite parent) {
		super(parent);
	}
}

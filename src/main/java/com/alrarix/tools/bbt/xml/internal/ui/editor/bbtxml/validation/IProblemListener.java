package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import java.util.EventListener;

/**
 * A listener for changes in the validation problems state.
 */
public interface IProblemListener extends EventListener {

	/**
	 * Invoked when the state of one or more problems changes.
	 * 
	 * @param event
	 *            the event
	 */
	void problemStateChanged(ProblemChangeEvent event);
}

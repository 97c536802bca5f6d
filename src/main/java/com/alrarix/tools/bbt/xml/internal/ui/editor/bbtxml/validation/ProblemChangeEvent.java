package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EventObject;

import org.eclipse.emf.ecore.EObject;

/**
 * An event object with notifications about a change of problem state.
 */
public class ProblemChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so a deserialized event returns null from getAffectedObjects.
	 */
	private transient Collection<? extends ProblemManager.ProblemKey> affectedObjects;

	/**
	 * Initializes me with my source problem manager and the affected problem keys.
	 * 
	 * @param source
	 *            the problem manager
	 * @param affectedObjects
	 *            the affected problem keys
	 */
	public ProblemChangeEvent(ProblemManager source,
			Iterable<? extends ProblemManager.ProblemKey> affectedObjects) {

		super(source);

		// Copied so the event keeps a snapshot that can be iterated repeatedly, whatever the
		// caller does with its iterable.
		this.affectedObjects = Lists.newArrayList(affectedObjects);
	}

	public Collection<? extends ProblemManager.ProblemKey> getAffectedObjects() {
		return affectedObjects;
	}

	public Iterable<? extends EObject> getTargetObjects() {
		// A lazy view: targets are recomputed on each iteration, and null or proxy targets are
		// skipped.
		return Iterables.filter(
				Iterables.transform(affectedObjects, ProblemManager.ProblemKey.targetFunction()),
				new Predicate<EObject>() {
					public boolean apply(EObject input) {
						return (input != null) && !input.eIsProxy();
					}
				});
	}

	@Override
	public ProblemManager getSource() {
		return (ProblemManager) super.getSource();
	}
}

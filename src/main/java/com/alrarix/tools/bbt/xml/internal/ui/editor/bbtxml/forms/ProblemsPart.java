/*
 * Counts the errors and warnings of every problem the manager reports and shows the totals on two
 * icon labels. Its filter accepts all problems, and the form input is ignored, so the display
 * depends only on presentProblems. Errors always take the first line; warnings take the second
 * line when there are errors, and the first line otherwise.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.elements.Pair;

import org.eclipse.core.resources.IMarker;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ProblemsPart extends BBTSectionPart {
	/**
	 * Workbench-owned shared images; this part only borrows them and never disposes them.
	 */
	private final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
	private CLabel line1;
	private CLabel line2;

	public ProblemsPart(FormFactory factory) {
		super(factory.section(
				Messages.ProblemsPart_title,
				1,
				0));
		this.line1 = FormFactory.hfill(factory.label(null, Messages.ProblemsPart_noProblems));
		// The second line starts empty and is used only when both errors and warnings are present.
		this.line2 = FormFactory.hfill(factory.label(null, "")); //$NON-NLS-1$
		factory.done();
	}

	//// Input Handling /////////////////////////////////////////////////////////

	@Override
	protected void doSetFormInput(Object input) {
	}

	@Override
	public Predicate<? super ProblemManager.ProblemKey> getProblemFilter() {
		return Predicates.alwaysTrue();
	}

	@Override
	public void presentProblems(ProblemManager manager, Iterable<? extends ProblemManager.ProblemKey> problems) {
		int errors = 0;
		int warnings = 0;
		// Each key can carry several problems; only error and warning severities are counted, and
		// any other severity is skipped.
		for (ProblemManager.ProblemKey next : problems) {
			for (Pair<Integer, String> problem : manager.getProblems(next.getObject(), next.getFeature())) {
				switch (problem.getFirst()) {
				case IMarker.SEVERITY_ERROR:
					errors++;
					break;
				case IMarker.SEVERITY_WARNING:
					warnings++;
					break;
				}
			}
		}
		// Skips the label updates once the section's widgets are gone. Both lines are cleared
		// first so that a leftover icon or text from an earlier call does not remain.
		if (!this.line1.isDisposed()) {
			this.line1.setImage(null);
			this.line2.setImage(null);
			this.line2.setText(null);

			if (errors == 0 && warnings == 0) {
				this.line1.setText(Messages.ProblemsPart_noProblems);
			} else {
				// With 0 errors and 2 warnings, elabel is null and wlabel is line1, so the
				// warnings move up and line2 stays empty; with 1 error and 2 warnings, the error
				// goes on line1 and the warnings on line2.
				CLabel elabel = errors == 0 ? null : line1;
				CLabel wlabel = warnings == 0 ? null : (elabel == null ? line1 : line2);
				if (elabel != null) {
					elabel.setImage(images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
					switch (errors) {
					case 0:
						elabel.setText(Messages.ProblemsPart_noErrors);
						break;
					case 1:
						elabel.setText(NLS.bind(Messages.ProblemsPart_oneError, errors));
						break;
					default:
						elabel.setText(NLS.bind(Messages.ProblemsPart_errors, errors));
						break;
					}
				}
				if (wlabel != null) {
					wlabel.setImage(images.getImage(ISharedImages.IMG_OBJS_WARN_TSK));
					switch (warnings) {
					case 0:
						wlabel.setText(Messages.ProblemsPart_noWarnings);
						break;
					case 1:
						wlabel.setText(NLS.bind(Messages.ProblemsPart_oneWarning, warnings));
						break;
					default:
						wlabel.setText(NLS.bind(Messages.ProblemsPart_warnings, warnings));
						break;
					}
				}
			}
		}
		// Lays the section out again so the labels resize to their new texts and icons.
		getSection().layout();
	}

}

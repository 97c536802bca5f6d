/*
 * Adapts a marker resolution to a content-assist proposal: applying it runs the resolution on the
 * stored marker and ignores the document. The label comes from the resolution. The description and
 * image come from IMarkerResolution2 when the resolution implements it; otherwise a text is built
 * from the marker's "message" attribute.
 */
package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import com.alrarix.tools.utils.Reflector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolution2;

/**
 * An {@link ICompletionProposal} wrapping an {@link IMarkerResolution}
 * from the quick-fix engine.
 */
public class QuickFixCompletionProposal implements ICompletionProposal {

	private final IMarkerResolution quickFix;
	private final IMarkerResolution2 quickFix2;
	private final IMarker problem;
	
	public QuickFixCompletionProposal(IMarkerResolution quickFix,
			IMarker problem) {
		super();
		
		this.quickFix = quickFix;
		// Null when the resolution does not implement IMarkerResolution2, which selects the
		// fallbacks below.
		this.quickFix2 = Reflector.tryCast(quickFix, IMarkerResolution2.class);
		this.problem = problem;
	}

	public void apply(IDocument document) {
		quickFix.run(problem);
	}

	public String getDisplayString() {
		return quickFix.getLabel();
	}

	public String getAdditionalProposalInfo() {
		// For a plain resolution on a marker whose message is "Bad ID", the text is "Fix problem:
		// Bad ID"; without a message it reads "Fix problem: (unknown problem)".
		return (quickFix2 != null) ? quickFix2.getDescription()
			: NLS.bind("Fix problem: {0}", problem.getAttribute("message",
					"(unknown problem)"));
	}

	public Image getImage() {
		return (quickFix2 != null) ? quickFix2.getImage()
			: null;
	}

	public IContextInformation getContextInformation() {
		return null;
	}

	/**
	 * Null tells content assist that no new selection is needed after the fix runs.
	 */
	public Point getSelection(IDocument document) {
		return null;
	}

}

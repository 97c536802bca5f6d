/*
 * Builds a one-column form section that lists one hyperlink per editor action, labelled and
 * tooltipped by that action. All links share one callback, so activating a link passes its action
 * to linkActivated, which runs it.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLEditorAction;
import com.alrarix.tools.utils.collect.Block;

import org.eclipse.ui.forms.SectionPart;

public class BuildSettingsPart extends SectionPart {
	public BuildSettingsPart(FormFactory factory,
			Iterable<? extends IBlackBerryTabletXMLEditorAction> actions) {

		super(factory.section(Messages.BuildSettingsPart_title,
				1, 0));

		factory.hyperlinks();

		// linkActivated is named by string here; renaming the method needs this string changed
		// too.
		Block<IBlackBerryTabletXMLEditorAction> callback = FormFactory.callback(this, "linkActivated", //$NON-NLS-1$
				IBlackBerryTabletXMLEditorAction.class);
		for (IBlackBerryTabletXMLEditorAction next : actions) {
			FormFactory.bind(factory.hyperlink(next.getLabel(), next,
					next.getTooltip()), callback);
		}
		factory.hyperlinksDone();

		factory.done();
	}

	void linkActivated(IBlackBerryTabletXMLEditorAction action) {
		action.run();
	}
}

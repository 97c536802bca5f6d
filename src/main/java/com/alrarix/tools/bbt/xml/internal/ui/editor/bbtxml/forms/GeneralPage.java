/*
 * Builds the General page of the form editor as two columns. The left column stacks package info,
 * author info and an advanced section that the helper supplies. The right column stacks the
 * problems list and related settings and actions. Each part is registered with the managed form
 * and then placed with form attachments.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.formCell;

import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper.PageKind;
import com.alrarix.tools.utils.ui.controls.PersistentControlState;

import org.eclipse.ui.forms.editor.FormEditor;

public class GeneralPage extends BBTFormPage {

  public GeneralPage(FormEditor editor) {
	super(editor, "general", Messages.GeneralPage_title); //$NON-NLS-1$
  }

  @Override
  protected String getFormTitle() {
    return Messages.GeneralPage_title;
  }

  @Override
  protected void createFormContent(FormFactory factory){
	factory.formLayout();
	createLeftContent(factory);	
	createRightContent(factory);

  }

protected void createLeftContent(FormFactory factory) {
	BBTSectionPart pkgInfo = new PackageInfoPart(factory);
	getManagedForm().addPart(pkgInfo);
	BBTSectionPart authorInfo = new AuthorInfoPart(factory, getSDK());
	getManagedForm().addPart(authorInfo);
	BBTSectionPart advanced = getHelper().createGeneralAdvancedPart(factory, getSDK());
	getManagedForm().addPart(advanced);

	// Each section hangs below the one before it and ends at 50 percent of the width, while the
	// right column starts there.
	formCell(pkgInfo.getSection()).attachLeft().attachTop().attachRight(50);
	formCell(authorInfo.getSection()).attachLeft().attachTop(pkgInfo.getSection()).attachRight(50);
	formCell(advanced.getSection()).attachLeft().attachTop(authorInfo.getSection()).attachRight(50);
	// The advanced section's expansion state is kept under this key, with the BAR descriptor
	// passed along.
	PersistentControlState.expansionState(advanced.getSection(), "barxml_editor_general_advanced", false, getBARDescriptor()).install();
}

protected void createRightContent(FormFactory factory) {
	BBTSectionPart problems = new ProblemsPart(factory);
	getManagedForm().addPart(problems);
	BBTSectionPart links = new RelatedSettingsAndActionsPart(factory, getProject(), getPathResolver(), getHelper().createEditorActions(getProject(), PageKind.GENERAL));
	getManagedForm().addPart(links);

	formCell(problems.getSection()).attachLeft(50).attachTop().attachRight();
	formCell(links.getSection()).attachLeft(50).attachTop(problems.getSection()).attachRight();
}



}

/*
 * Builds a two-column form page for the application descriptor's entry point. The left column
 * stacks a general section above a permissions section, and the right column holds a localization
 * and assets section. Each part is registered with the managed form and then positioned with
 * attachments that meet at the 50% mark. The constructor keeps the assets helper and shared
 * resource manager only so they can be handed to the localization part.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.formCell;

import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * I'm not sure what to call this page. In this UI, it represents the customization of the root application entry  
 */
public class EntryPointPage extends BBTFormPage {

    private IAssetsHelper assetsHelper;
    private ResourceManager sharedResources;

    public EntryPointPage(FormEditor editor, IAssetsHelper assetsHelper, ResourceManager shared) {
        super(editor, "entryPoint", Messages.EntryPointPage_application); //$NON-NLS-1$
        this.assetsHelper = assetsHelper;
        this.sharedResources = shared;
    }

    @Override
    protected String getFormTitle() {
        return Messages.EntryPointPage_application;
    }

    @Override
    protected void createFormContent(FormFactory factory) {
        // The form layout is set up before the parts are created, so the attachments made in the
        // two create methods below have a layout to apply to.
        factory.formLayout();

        createLeftContent(factory);
        createRightContent(factory);
    }

    protected void createLeftContent(FormFactory factory) {
        // General section
        final BBTSectionPart general = new EntryPointGeneralPart(factory);
        getManagedForm().addPart(general);

        // Permissions part
        PermissionsPart perms = new PermissionsPart(factory);
        // The permissions part gets the SDK before it is added to the managed form.
        perms.setSDK(getSDK());
        getManagedForm().addPart(perms);

        // The general section runs from the left edge to the middle and is anchored at the top.
        formCell(general.getSection()).attachLeft().attachTop().attachRight(50);
        // The permissions section is attached below the general section and stretched to the
        // bottom, which makes it fill the rest of the left column.
        formCell(perms.getSection()).attachLeft().attachTop(general.getSection()).attachRight(50).attachBottom();
    }

    protected void createRightContent(FormFactory factory) {
        // Assets/Localization section
        EntryPointLocalizationPart l10nPart = new EntryPointLocalizationPart(factory, this.assetsHelper,
                this.sharedResources, getSDK());
        // The path resolver is set before the part is added to the managed form.
        l10nPart.setPathResolver(getPathResolver());
        getManagedForm().addPart(l10nPart);

        // The localization section starts at the middle and fills the full height and the right
        // half.
        formCell(l10nPart.getSection()).attachLeft(50).attachTop().attachRight().attachBottom();
    }

}

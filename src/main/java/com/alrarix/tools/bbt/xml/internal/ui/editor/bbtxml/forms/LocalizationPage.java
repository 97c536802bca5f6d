/*
 * Builds the localization page from two sections side by side: the language list on the left and
 * the entry-point localization part on the right. Both are registered with the managed form. The
 * language chosen on the left is sent to the right part through the selection provider that the
 * language part adapts to.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.alrarix.tools.bbt.internal.core.utils.Adaptables;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.forms.editor.FormEditor;

public class LocalizationPage
    extends BBTFormPage
{
    private final IAssetsHelper         assetsHelper;
    private LanguagesPart               languagesPart;
    private EntryPointLocalizationPart  l10nPart;
    private ResourceManager             sharedResources;

    public LocalizationPage(FormEditor editor, IAssetsHelper assetsHelper, ResourceManager sharedResources) {
        super(editor, "localization", Messages.LocalizationPage_title);
        this.assetsHelper = assetsHelper;
        this.sharedResources = sharedResources;
    }


    @Override
    protected String getFormTitle() {
        return Messages.LocalizationPage_title;
    }

    @Override
    protected void createFormContent(FormFactory factory) {
        factory.formLayout();

        this.createLeftContent(factory);
        this.createRightContent(factory);

        // Bound only after both parts exist, because languageSelected forwards to l10nPart.
        ISelectionProvider selProvider = Adaptables.adapt(this.languagesPart, ISelectionProvider.class);

        FormFactory.bindSingleSelection(selProvider, FormFactory.callback(this, "languageSelected", String.class));
    }

    protected void createLeftContent(FormFactory factory) {
        this.languagesPart = new LanguagesPart(factory);
        this.getManagedForm().addPart(this.languagesPart);

        FormFactory.formCell(this.languagesPart.getSection()).fill().attachRight(50);
    }

    protected void createRightContent(FormFactory factory) {
        this.l10nPart = new EntryPointLocalizationPart(factory, this.assetsHelper, this.sharedResources, this.getSDK());
        this.l10nPart.setPathResolver(this.getPathResolver());

        this.getManagedForm().addPart(this.l10nPart);

        FormFactory.formCell(this.l10nPart.getSection()).fill().attachLeft(50);
    }

    /**
     * Receives the selected locale key from the language part's selection provider and hands it to
     * the right-hand part.
     */
    void languageSelected( String language) {
        this.l10nPart.setLanguage(language);
    }
}

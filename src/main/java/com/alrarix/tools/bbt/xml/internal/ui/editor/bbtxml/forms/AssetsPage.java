/*
 * Builds the assets page of the form editor from up to three sections: build configurations, build
 * settings links and the assets list. When the editor helper returns a configurations helper for
 * the project, a single selection in the configurations section is passed by name to
 * configSelected, which tells the assets section which configuration to show. A listener then
 * refreshes the page whenever the configurations change. Without that helper only the assets and
 * links sections appear, side by side. dispose unregisters the listener and disposes the helpers
 * the page was given or obtained.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.alrarix.tools.bbt.internal.core.utils.Adaptables.adapt;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.bindSingleSelection;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.callback;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.formCell;

import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.ConfigurationsChangedEvent;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IConfigurationsChangedListener;
import com.alrarix.tools.bbt.xml.ui.sdk.IConfigurationsHelper;
import com.alrarix.tools.utils.ui.core.DisplayUtil;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormEditor;

public class AssetsPage extends BBTFormPage {

    /**
     * Null when the project has no configurations helper; the later steps check for that before
     * using it.
     */
    private IConfigurationsHelper configsHelper;
    private IConfigurationsChangedListener configsChangedListener;
    private IAssetsHelper assetsHelper;
    private BuildConfigurationsPart configsPart;
    private AssetsPart assetsPart;

    public AssetsPage(FormEditor editor, IAssetsHelper assetsHelper) {
        super(editor, "assets", Messages.AssetsPage_assets); //$NON-NLS-1$
        this.assetsHelper = assetsHelper;
    }

    @Override
    protected String getFormTitle() {
        return Messages.AssetsPage_assets;
    }

    @Override
    protected void createFormContent(FormFactory factory) {
        configsHelper = getHelper().getConfigurationsHelper(getProject());
        if (configsHelper != null) {
            factory.formLayout();

            Composite configs = createConfigsContent(factory);
            // Configurations fill the top-left block, bounded at 50 on the right and bottom. Links
            // take the rest of the top, and assets span the full width beneath the configurations
            // section.
            formCell(configs).attachLeft().attachTop().attachRight(50).attachBottom(50);

            Composite links = createLinksContent(factory);
            formCell(links).attachLeft(configs).attachTop().attachRight().attachBottom(50);

            Composite assets = createAssetsContent(factory);
            formCell(assets).attachLeft().attachTop(configs).attachRight().attachBottom();
        } else {
            factory.formLayout();

            Composite assets = createAssetsContent(factory);
            // Without configurations, assets fill the page up to 65 on the right, and links fill
            // the space to their right.
            formCell(assets).fill().attachRight(65);

            Composite links = createLinksContent(factory);
            formCell(links).fill().attachLeft(assets);
        }

        if (configsHelper != null) {
            // configsPart already exists here because createConfigsContent ran in the same branch
            // above. The callback's name and Container parameter must match configSelected.
            ISelectionProvider selProvider = adapt(configsPart, ISelectionProvider.class);
            bindSingleSelection(selProvider, callback(this, "configSelected", Container.class));

            configsHelper.addConfigurationsChangedListener(getConfigsChangedListener());
        }
    }

    @Override
    public void dispose() {
        if (configsHelper != null) {
            // Removal needs the same listener instance that was registered, which is why
            // getConfigsChangedListener caches it.
            configsHelper.removeConfigurationsChangedListener(getConfigsChangedListener());
            configsHelper.dispose();
        }
        assetsHelper.dispose();
        super.dispose();
    }

    protected Composite createConfigsContent(FormFactory factory) {
        configsPart = new BuildConfigurationsPart(factory, configsHelper, assetsHelper);
        getManagedForm().addPart(configsPart);
        return configsPart.getSection();
    }

    protected Composite createLinksContent(FormFactory factory) {
        SectionPart result = new BuildSettingsPart(factory, getHelper().createEditorActions(getProject(),
                IBlackBerryTabletXMLHelper.PageKind.ASSETS));
        getManagedForm().addPart(result);
        return result.getSection();
    }

    protected Composite createAssetsContent(FormFactory factory) {
        assetsPart = new AssetsPart(factory);
        assetsPart.setPathResolver(getPathResolver());
        assetsPart.setAssetsHelper(assetsHelper);
        getManagedForm().addPart(assetsPart);
        return assetsPart.getSection();
    }

    /**
     * Package-private and reached only through the callback bound in createFormContent. assetsPart
     * is created in both layout branches before that binding is made.
     */
    void configSelected(Container config) {
        assetsPart.setConfiguration(config);
    }

    private IConfigurationsChangedListener getConfigsChangedListener() {
        if (configsChangedListener == null) {
            configsChangedListener = new IConfigurationsChangedListener() {

                public void projectConfigurationsChanged(ConfigurationsChangedEvent event) {
                    DisplayUtil.run(getPartControl(), new Runnable() {

                        public void run() {
                            // The edit recorder is flushed before refresh, and only if one exists.
                            if (getEditRecorder() != null) {
                                getEditRecorder().flush(false);
                            }
                            refresh();
                        }
                    });
                }
            };
        }
        return configsChangedListener;
    }
}

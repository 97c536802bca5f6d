/*
 * Builds a collapsible section with a combo that edits the required platform version of an
 * AppDescriptor. The options are the SDK's target platform versions, preceded by two sentinels:
 * ERROR_VERSION, shown blank, and emptyVersion, shown as the current version. doSetFormInput
 * parses the model string and selects the matching option. Combo changes come back through the
 * callback named "valueChanged", which writes the model. The problem filter and presentProblems
 * attach validation messages for the platform-version feature to the combo.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.bindSingleSelection;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.callback;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.tooltip;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager.ProblemKey;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.osgi.framework.Version;

public class GeneralAdvancedPart extends BBTSectionPart {

    /**
     * This sentinel stands for a model value that cannot be parsed or is not among the options. It
     * is shown as empty text, and selecting it never writes to the model.
     */
    private static final Version ERROR_VERSION = new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

    private static class PlatformVersionLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            // emptyVersion shows the current-version message, and ERROR_VERSION shows an empty
            // string. Any other version is bound into the target label using its default text, for
            // example "2.0.0".
            return Version.emptyVersion.equals(element) ? Messages.GeneralAdvancedPart_currentVersion
                    : ERROR_VERSION.equals(element) ? "" : NLS.bind(Messages.GeneralAdvancedPart_targetLabel, super.getText(element)); //$NON-NLS-1$
        }
    }

    private final Supplier<IBlackBerryTabletSDKDescriptor> sdk;

    private ComboViewer requiredPlatformVersion;

    private AppDescriptor app;

    public GeneralAdvancedPart(FormFactory factory, Supplier<IBlackBerryTabletSDKDescriptor> sdk) {
        super(factory.section(Messages.GeneralAdvancedPart_title, ExpandableComposite.TWISTIE));
        // This is assigned before the combo is built because getAvailablePlatformVersions reads it
        // during construction.
        this.sdk = sdk;
        factory.label(Messages.GeneralAdvancedPart_reqdTarget);
        // The string "valueChanged" names the package-private method below, so renaming that
        // method breaks the binding.
        this.requiredPlatformVersion = bindSingleSelection(tooltip(factory.combo(getAvailablePlatformVersions(), //
                true, new PlatformVersionLabelProvider()), Messages.GeneralAdvancedPart_reqdTargetTip),
                callback(this, "valueChanged", AppDescriptorPackage.Literals.CONTAINER__PLATFORM_VERSION, Object.class)); //$NON-NLS-1$
        factory.done();
    }

    @Override
    protected void doSetFormInput(Object input) {
        // Inputs that are not an AppDescriptor are ignored, and the previous app is kept.
        if (this.requiredPlatformVersion != null && input instanceof AppDescriptor) {
            this.app = (AppDescriptor) input;

            Version v = getRequiredPlatformVersion(this.app);
            Collection<?> options = (Collection<?>) this.requiredPlatformVersion.getInput();
            // A model value of "9.9.9" that the SDK does not list selects the blank ERROR_VERSION
            // entry. A blank value selects emptyVersion, which is always present.
            if (!options.contains(v)) {
                v = ERROR_VERSION;
            }
            this.requiredPlatformVersion.setSelection(new StructuredSelection(v));
        }
    }

    /**
     * Nothing happens until an input has been set. For the platform version, emptyVersion unsets
     * the attribute, ERROR_VERSION leaves the model unchanged, and any other version is stored as
     * its string, for example Version(2,0,0) becomes "2.0.0".
     */
    void valueChanged(EStructuralFeature property, Object value) {
        if (this.app != null) {
            switch (property.getFeatureID()) {
                case AppDescriptorPackage.CONTAINER__PLATFORM_VERSION:
                    if (Version.emptyVersion.equals(value)) {
                        this.app.eUnset(property);
                    } else if (!ERROR_VERSION.equals(value)) {
                        this.app.eSet(property, value.toString());
                    }
                    break;
                // Other features are written with their value unchanged.
                default:
                    this.app.eSet(property, value);
                    break;
            }
        }

    }

    /**
     * Only problems on the container's platform-version feature are routed to this part.
     */
    public Predicate<? super ProblemKey> getProblemFilter() {
        return select(AppDescriptorPackage.Literals.CONTAINER__PLATFORM_VERSION);
    }

    @Override
    public void presentProblems(ProblemManager manager, Iterable<? extends ProblemKey> problems) {
        // Only problems on the Container class's platform-version feature are attached to the
        // combo control. Any other problem in the iterable is skipped.
        for (ProblemKey next : problems) {
            switch (next.getFeature().getEContainingClass().getClassifierID()) {
                case AppDescriptorPackage.CONTAINER:
                    switch (next.getFeature().getFeatureID()) {
                        case AppDescriptorPackage.CONTAINER__PLATFORM_VERSION:
                            addMessages(manager, next, this.requiredPlatformVersion.getControl());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A blank or missing string gives emptyVersion, and a string the Version constructor rejects,
     * such as "abc", gives ERROR_VERSION. Otherwise the parsed version is returned.
     */
    private Version getRequiredPlatformVersion(Container container) {
        Version result = Version.emptyVersion;
        try {
            if (!StringUtil.isBlank(container.getPlatformVersion())) {
                result = new Version(container.getPlatformVersion());
            }
        } catch (IllegalArgumentException e) {
            result = ERROR_VERSION;
        }
        return result;
    }

    private List<Version> getAvailablePlatformVersions() {
        // The SDK supplier is queried once, when the combo options are built, and its result is
        // copied into a mutable list so the sentinels can be inserted.
        List<Version> result = Lists.newArrayList(BlackberryTabletSDKUtils.getAvailableTargetPlatformVersions(this.sdk
                .get().getPlatformKind()));
        // Inserting at index 0 puts ERROR_VERSION first and emptyVersion second, ahead of the SDK
        // versions, so both sentinels are always in the options.
        result.addAll(0, Arrays.asList(ERROR_VERSION, Version.emptyVersion));
        return result;
    }

}

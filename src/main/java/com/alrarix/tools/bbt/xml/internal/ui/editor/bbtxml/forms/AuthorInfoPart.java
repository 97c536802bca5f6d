/*
 * Edits the author name and author ID of an AppDescriptor through two text fields in a form
 * section, and can fill both from a debug token. Typing in a field reaches valueChanged, which
 * writes the matching feature into the descriptor. doSetFormInput works the other way: it copies
 * the descriptor's values into the fields and keeps the descriptor for later writes. The import
 * button runs browseDebugToken, which gathers the loaded tokens, lets the user configure tokens or
 * pick one, and applies the choice as one operation. Validation problems on the two features are
 * routed back to the field they belong to.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.IDebugToken;
import com.alrarix.tools.bbt.core.signing.IDebugTokenManager;
import com.alrarix.tools.bbt.ui.AbstractMessageDialogWithLink;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;
import com.alrarix.tools.bbt.xml.core.model.EMFOperationWithResult;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager.ProblemKey;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.ui.jface.DynamicLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

public class AuthorInfoPart extends BBTSectionPart {
    /**
     * get() is called each time the signing configuration UI is opened, so the SDK used is the one
     * current at click time, not at construction.
     */
    private final Supplier<IBlackBerryTabletSDKDescriptor> sdk;

    private Text authorName;
    private Text authorID;
    /**
     * Descriptor last passed to doSetFormInput; it stays null until then, and while it is null
     * valueChanged writes nothing.
     */
    private AppDescriptor app;

    public AuthorInfoPart(FormFactory factory, Supplier<IBlackBerryTabletSDKDescriptor> sdk) {
        super(factory.section(Messages.GeneralPage_authorInfoSection, 0));
        this.sdk = sdk;

        // Author Information
        factory.label(Messages.AuthorInfoPart_name);
        // The callback names valueChanged and passes the author-name feature along with the
        // field's text, so one method serves both fields.
        authorName = FormFactory.bind(FormFactory.tooltip(factory.text(), Messages.AuthorInfoPart_nameTip),
            FormFactory.callback(this, "valueChanged", AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_NAME, String.class));

        factory.label(Messages.AuthorInfoPart_id);
        authorID = FormFactory.bind(FormFactory.tooltip(factory.text(), Messages.AuthorInfoPart_idTip),
            FormFactory.callback(this, "valueChanged", AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_ID, String.class));

        // The button spans two columns, is pushed to the right and calls browseDebugToken when
        // pressed.
        FormFactory.bind(FormFactory.span(2, FormFactory.flushRight(FormFactory.tooltip(factory.button(Messages.GeneralPage_fromPBDT), Messages.AuthorInfoPart_debugTokenTip))),
            FormFactory.callback(this, "browseDebugToken"));

        factory.done();
    }

    @Override
    public Predicate<? super ProblemKey> getProblemFilter() {
        // Accepts only problems on the author-name or author-ID feature; the page filters with
        // this before calling presentProblems.
        return Predicates.or(
            select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_NAME),
            select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_ID));
    }

    @Override
    public void presentProblems(ProblemManager manager, Iterable<? extends ProblemKey> problems) {
        for (ProblemKey next : problems) {
            // Problems with any other classifier or feature are skipped without a message.
            switch (next.getFeature().getEContainingClass().getClassifierID()) {
            case AppDescriptorPackage.APP_DESCRIPTOR:
                // Feature IDs are numbered per containing class, so the classifier is checked
                // first; without it an ID from another class could match these cases.
                switch (next.getFeature().getFeatureID()) {
                case AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_NAME:
                    addMessages(manager, next, authorName);
                    break;
                case AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_ID:
                    addMessages(manager, next, authorID);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs the token scan under a busy cursor through the progress service and keeps only tokens
     * in the LOADED state. Results go into a final list because the anonymous runnable cannot
     * assign a local. An interruption, or a failure inside the runnable, surfaces as the declared
     * exceptions.
     */
    private List<IDebugToken> getDebugTokens() throws InterruptedException, InvocationTargetException {
        // Sized for one token; the list grows if more are found.
        final List<IDebugToken> result = Lists.newArrayListWithExpectedSize(1);

        getProgressService().busyCursorWhile(new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) {
                monitor.beginTask(Messages.AuthorInfoPart_analyzingTokens, IProgressMonitor.UNKNOWN);
                Iterables.addAll(result, Iterables.filter(
                    IDebugTokenManager.INSTANCE.getDebugTokens(),
                    new Predicate<IDebugToken>() {
                        public boolean apply(IDebugToken input) {
                            return (input.getState() == IDebugToken.State.LOADED) ? true : false;
                        }
                    }));
                monitor.done();
            }
        });

        return result;
    }

    /**
     * Named in the button callback set up in the constructor. With no loaded tokens it shows an
     * information dialog whose link opens the signing configuration for the current SDK, then
     * scans once more. One token is used without asking, several go through selectDebugToken, and
     * a cancelled choice changes nothing. Any exception on the way ends in an error dialog.
     */
    void browseDebugToken() {
        try {
            List<IDebugToken> tokens = getDebugTokens();

            if (tokens.isEmpty()) {
                // use the message dialog with link to instruct the user about how to configure their debug tokens,
                //  then try one more time to pick up debug tokens
                new AbstractMessageDialogWithLink(getSection().getShell(), Messages.AuthorInfoPart_importAction, Messages.AuthorInfoPart_noDebugToken, MessageDialog.INFORMATION, Messages.AuthorInfoPart_cfgPBDT) {
                    protected void handleLink(SelectionEvent event) {
                        ISDKUIProviderRegistry.INSTANCE.getProvider(sdk.get()).openSigningConfigurationUI(getSection().getShell());
                        close();
                    }
                }.open();

                // Second and last scan, after the dialog closes; if the list is still empty the
                // method ends without another message.
                tokens = getDebugTokens();
            }

            if (!tokens.isEmpty()) {
                final IDebugToken selected;

                if (tokens.size() == 1) {
                    // don't bother asking in this case
                    selected = tokens.get(0);
                } else {
                    selected = selectDebugToken(tokens);
                }

                if (selected != null) {
                    // Both setters run inside one named operation passed to execute, so the name
                    // and the ID are applied in the same step.
                    execute(new EMFOperationWithResult<Void>(Messages.AuthorInfoPart_importAction) {
                        @Override
                        public IStatusWithResult<Void> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                            app.setAuthorName(selected.getAuthor());
                            app.setAuthorID(selected.getAuthorId());
                            doSetFormInput(app);    // update display
                            
                            return StatusWithResult.OK;
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Every failure, including an interrupted scan, is reported here instead of being
            // propagated.
            ErrorDialog.openError(getSection().getShell(), Messages.AuthorInfoPart_importAction, Messages.AuthorInfoPart_tokenFailed, BBTXMLUIPlugin.createStatus("Exception in debug token manager.", e)); //$NON-NLS-1$
        }
    }

    /**
     * Shows a single-select filtered list of the given tokens (false is passed for multi-select).
     * Returns the chosen token, or null if the dialog is not closed with OK.
     */
    private IDebugToken selectDebugToken(Collection<? extends IDebugToken> tokens) {
        IDebugToken result = null;

        final FilteredItemsSelectionDialog dlg = new FilteredItemsSelectionDialog(getSection().getShell(), false) {
            @Override
            protected IStatus validateItem(Object item) {
                // Any item may be chosen; no selection is rejected.
                return Status.OK_STATUS;
            }

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            protected Comparator getItemsComparator() {
                // Orders by author, then by OS path string; for example, two tokens by the same
                // author at a.bar and b.bar list a.bar first.
                return new Comparator<IDebugToken>() {
                    public int compare(IDebugToken o1, IDebugToken o2) {
                        int result = o1.getAuthor().compareTo(o2.getAuthor());
                        if (result == 0) {
                            result = o1.getPath().toOSString().compareTo(o2.getPath().toOSString());
                        }
                        return result;
                    }
                };
            }

            @Override
            public String getElementName(Object item) {
                return ((IDebugToken) item).getAuthor();
            }

            @Override
            protected IDialogSettings getDialogSettings() {
                // Keeps the dialog's history and settings in their own named section of the
                // plug-in's dialog settings, creating that section on first use.
                return DialogSettings.getOrCreateSection(BBTXMLUIPlugin.getDefault().getDialogSettings(), "bbtxmlEditor-author-info-debug-tokens-dlg"); //$NON-NLS-1$
            }

            @Override
            protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter, IProgressMonitor progressMonitor) throws CoreException {
                // Adds every token up front; the filter then decides which ones show.
                for (IDebugToken next : tokens) {
                    contentProvider.add(next, itemsFilter);
                }
            }

            @Override
            protected ItemsFilter createFilter() {
                return new ItemsFilter() {
                    @Override
                    public boolean matchItem(Object item) {
                        // The user's pattern is matched against the author name only, not the
                        // path.
                        return matches(((IDebugToken) item).getAuthor());
                    }

                    @Override
                    public boolean isConsistentItem(Object item) {
                        return true;
                    }
                };
            }

            @Override
            protected Control createExtendedContentArea(Composite parent) {
                // Adds a link below the list that opens the signing configuration UI; linkSelected
                // receives the Link so it can use that link's shell.
                Link result = new Link(parent, SWT.NONE);

                result.setText("<a>" + Messages.AuthorInfoPart_cfgPBDT + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
                FormFactory.bind(result, FormFactory.callback(this, "linkSelected", Link.class)); //$NON-NLS-1$

                return result;
            }

            @SuppressWarnings("unused")     // bound reflectively in createExtendedContentArea, above
            void linkSelected(Link link) {
                ISDKUIProviderRegistry.INSTANCE.getProvider(sdk.get()).openSigningConfigurationUI(link.getShell());
            }
        };

        dlg.setTitle(Messages.AuthorInfoPart_importAction);
        dlg.setMessage(Messages.AuthorInfoPart_selPBDT);
        dlg.setHelpAvailable(false);

        DebugTokenLabelProvider labels = new DebugTokenLabelProvider();
        dlg.setListLabelProvider(labels);
        dlg.setDetailsLabelProvider(DynamicLabelProvider.extrinsic(labels, "Detail")); //$NON-NLS-1$
        // The pattern "**" lets every token show before the user types.
        dlg.setInitialPattern("**"); //$NON-NLS-1$
        dlg.setBlockOnOpen(true);

        if (dlg.open() == Window.OK) {
            List<?> selected = Arrays.asList(dlg.getResult());
            // getResult holds the selected elements; only an IDebugToken among them is returned.
            result = Iterables2.any(selected, IDebugToken.class);
        }

        return result;
    }

    @Override
    protected void doSetFormInput(Object input) {
        // Skips input that is not an AppDescriptor, and calls made before the text fields are
        // built.
        if ((authorName != null) && (input instanceof AppDescriptor)) {
            app = (AppDescriptor) input;
            authorName.setText(StringUtil.safeBlank(app.getAuthorName()));
            authorID.setText(StringUtil.safeBlank(app.getAuthorID()));
        }
    }

    /**
     * Named in the text-field callbacks; property is the feature tied to the edited field, so one
     * method updates either attribute through eSet.
     */
    void valueChanged(EStructuralFeature property, String text) {
        // Ignore changes made while the UI itself is being updated.
        if ( (app != null) && !isUpdatingUI() ) {
            app.eSet(property, text);
        }
    }

    /**
     * Shows a token as its author followed by its OS path, with the path in the qualifier style;
     * any other element falls back to LabelProvider's text.
     */
    public static class DebugTokenLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {
        public StyledString getStyledText(Object element) {
            StyledString result;

            if (!(element instanceof IDebugToken)) {
                result = new StyledString(super.getText(element));
            } else {
                IDebugToken token = (IDebugToken) element;

                result = new StyledString(token.getAuthor());
                result.append(" - ", StyledString.QUALIFIER_STYLER); //$NON-NLS-1$
                result.append(token.getPath().toOSString(), StyledString.QUALIFIER_STYLER);
            }

            return result;
        }

        @Override
        public String getText(Object element) {
            String result;

            if (!(element instanceof IDebugToken)) {
                result = super.getText(element);
            } else {
                IDebugToken token = (IDebugToken) element;
                // For author A at path /t/x.bar this gives "A - /t/x.bar", the same text as the
                // styled form.
                result = String.format("%s - %s", token.getAuthor(), token.getPath().toOSString()); //$NON-NLS-1$
            }

            return result;
        }

        public String getDetailText(IDebugToken token) {
            // Joins the token's PINs with a comma and a space and inserts them into the localized
            // details message; the method name matches the "Detail" key passed to
            // DynamicLabelProvider.extrinsic in selectDebugToken.
            return NLS.bind(Messages.AuthorInfoPart_pbdtDetails, Joiner.on(", ").join(token.getPINs())); //$NON-NLS-1$
        }
    }
}

/*
 * Multi-page form editor for an application descriptor XML file: up to four form pages (general,
 * entry point, assets, localization) plus a text source page, all backed by one document obtained
 * from a shared document provider. init prepares the SDK lookup, undo recording, a delayed
 * validation trigger and the problem and SDK listeners, and addPages then builds the pages and
 * reopens the page last used for the file. Form pages edit the parsed descriptor model, while the
 * source page edits text. Switching to the source page writes the model into the text, and leaving
 * it for a form page reparses the text. Model, descriptor and SDK changes all post to one delayed
 * validation, and problem events are forwarded to every form page. dispose removes these
 * registrations and releases the shared provider.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.utils.Adaptables;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.validation.ValidationUtil;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.AssetsPage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.BBTFormPage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.EditorProjectSupplier;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.EntryPointPage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.FormContentOutlinePage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.GeneralPage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.LocalizationPage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.IProblemListener;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ModelTriggers;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemChangeEvent;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.OperationExecutor;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.ISDKEditorUIProvider;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.swt.SelectionCapsule;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.concurrent.Hysteresis;
import com.alrarix.tools.utils.ui.core.UIExecutors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class BBTXMLEditor extends FormEditor {

    /**
     * Public identifier for the editor, spelled as this class's fully qualified name.
     */
    public static final String EDITOR_ID = "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor"; //$NON-NLS-1$

    /**
     * Key of the persistent file property that holds the index of the last active page; recallPage
     * reads it and rememberPage writes it.
     */
    private final QualifiedName defaultPageKey = new QualifiedName("com.alrarix.tools.bbt.xml.ui", "bbtxmlEditorPage"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Each page field is set by its create method and stays null if that page fails to initialise;
     * assetsPage also stays null when no assets helper is available.
     */
    private BBTFormPage generalPage;
    private BBTFormPage entryPointPage;
    private BBTFormPage assetsPage;
    private BBTFormPage l10nPage;

    /**
     * Resolves the project on every get(), and is used by the SDK lookup and the assets helper.
     */
    private Supplier<IProject> project;
    private BBTXMLSourceEditor sourceEditor;
    /**
     * Every BBTFormPage passed to addBBTPage, in creation order, excluding the source editor; used
     * to forward input changes and problem events. A page is added here before addPage runs, so it
     * is listed even if addPage then throws.
     */
    private List<BBTFormPage> formPages = Lists.newArrayListWithCapacity(4);

    private FormContentOutlinePage outline;
    private IGotoMarker gotoMarker;
    private final BBTXMLDocumentProvider docProvider;
    /**
     * Document the dirty and appDescriptor listeners are currently attached to; getDocument moves
     * them when the provider returns a different document.
     */
    private IBBTXMLDocument doc;
    /**
     * Both listeners are created lazily and kept, so the same instances can later be removed from
     * the document.
     */
    private PropertyChangeListener dirtyListener;
    private PropertyChangeListener appDescriptorListener;

    /**
     * Shared by the edit recorder and the operation executor, so recorded changes and executed
     * operations land in one undo context.
     */
    private final BBTXMLUndoContext undoContext = new BBTXMLUndoContext();
    private OperationExecutor executor;

    private ModelTriggers modelTriggers;
    private EditRecorder<Object> editRecorder;
    /**
     * One selection capsule per form page, created the first time that page is shown and reused
     * afterwards.
     */
    private Map<IFormPage, SelectionCapsule> selectionCapsules = Maps.newHashMap();
    /**
     * Capsule of the most recently shown form page; it is not cleared when the source page is
     * shown, so undo and redo still use the last form page's capsule then.
     */
    private SelectionCapsule selectionCapsule;

    /**
     * Null until init runs, so getSDK returns null before that.
     */
    private Supplier<IBlackBerryTabletSDKDescriptor> sdk;
    private IBlackBerryTabletSDKDescriptor.IRegistryListener sdkListener;
    private IBlackBerryTabletXMLHelper editorHelper;

    /**
     * Deferred validation trigger; model, descriptor and SDK changes call post() on it rather than
     * validating directly. dispose sets it to null, which is why every caller checks it first.
     */
    private Hysteresis validate;

    private IProblemListener problemListener;

    /**
     * Handed to the entry point and localization pages; disposing it in dispose frees whatever
     * those pages allocated through it.
     */
    private ResourceManager sharedResources;

    /**
     * Runs before the part has a site or an input, so only fields that need neither are set here.
     */
    public BBTXMLEditor() {
        this.project = new EditorProjectSupplier(this);
        this.docProvider = BBTXMLDocumentProvider.getInstance();
        this.sharedResources = new LocalResourceManager(JFaceResources.getResources());
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());

        // Evaluated again on every get(): first the SDK registered for this project, then the
        // workspace-wide lookup with a null project as fallback, so a change to the project's SDK
        // is picked up without reopening.
        sdk = new Supplier<IBlackBerryTabletSDKDescriptor>() {

            @Override
            public IBlackBerryTabletSDKDescriptor get() {
                IBlackBerryTabletSDKDescriptor.IRegistry reg = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE;
                IBlackBerryTabletSDKDescriptor result = reg.getSDK(null, project.get());
                if (result == null) {
                    result = reg.getSDK(null, null);
                }
                return result;
            }
        };

        modelTriggers = new ModelTriggers();

        // Uses the workbench operation history, so the editor's undo context sits alongside the
        // workbench's undo and redo support.
        IOperationHistory history = getSite().getWorkbenchWindow().getWorkbench().getOperationSupport().getOperationHistory();
        editRecorder = new EditRecorder<Object>(history, undoContext, UIExecutors.async());

        // Given a supplier rather than a model, so each operation runs against whatever descriptor
        // the document currently holds.
        executor = OperationExecutor.getInstance(undoContext, history, new Supplier<AppDescriptor>() {
            @Override
            public AppDescriptor get() {
                return getAppDescriptor();
            }
        });

        // Runs validateModel through the site's async UI executor, configured with
        // delayedBy(1000).
        validate = Hysteresis.Builder.on(new Runnable() {
            @Override
            public void run() {
                validateModel();
            }
        }).delayedBy(1000).executingWith(UIExecutors.async(site)).build();

        // Created here so the pages built later in addPages receive it; createEditorHelper never
        // returns null.
        editorHelper = createEditorHelper(site);

        // Only file inputs have a resource to track problems for, so other input kinds get no
        // problem listener.
        IFileEditorInput fileInput = Reflector.tryCast(input, IFileEditorInput.class);
        if (fileInput != null) {
            getProblemManager().addProblemListener(fileInput.getFile(), getProblemListener());
        }

        IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.addListener(getSDKListener());
    }

    @Override
    public void dispose() {
        // Read first, because isDirty consults the document and the source editor, which are torn
        // down below.
        boolean wasDirty = isDirty();
        IFileEditorInput fileInput = Reflector.tryCast(getEditorInput(), IFileEditorInput.class);

        IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.removeListener(getSDKListener());

        if (doc != null) {
            doc.removePropertyChangeListener("appDescriptor", getAppDescriptorListener()); //$NON-NLS-1$
            doc.removePropertyChangeListener("dirty", getDirtyListener()); //$NON-NLS-1$
        }
        if (validate != null) {
            validate.dispose();
            validate = null;
        }
        // Clearing the model detaches the triggers from the last descriptor.
        modelTriggers.setModel(null);
        executor.dispose();

        if (fileInput != null) {
            getProblemManager().removeProblemListener(fileInput.getFile(), getProblemListener());
        }

        docProvider.release();
        sharedResources.dispose();

        super.dispose();
        // When the editor closes with unsaved changes, the file is validated once more, since the
        // last validation may have run on edits that were never saved.
        if (wasDirty && fileInput != null) {
            ValidationUtil.validate(fileInput.getFile());
        }
    }

    /**
     * Also returns true before the page container exists, not only after it has been disposed.
     */
    public boolean isDisposed() {
        if (getContainer() != null && !getContainer().isDisposed()) {
            return false;
        } else {
            return true;
        }
    }

    public IBlackBerryTabletXMLHelper getEditorHelper() {
        return editorHelper;
    }

    /**
     * Retrieve the SDK descriptor associated with this editor's input or
     * workspace.
     */
    public IBlackBerryTabletSDKDescriptor getSDK() {
        // Re-resolved on every call through the supplier set up in init.
        return sdk == null ? null : sdk.get();
    }
    
    /**
     * Asks the UI provider registered for the current SDK for a helper, and falls back to
     * NullEditorHelper when there is no such provider or it returns null, so callers never receive
     * null.
     */
    private IBlackBerryTabletXMLHelper createEditorHelper(IShellProvider shellProvider) {
        IBlackBerryTabletXMLHelper result = null;
        ISDKEditorUIProvider uiProvider = Adaptables.adapt(ISDKUIProviderRegistry.INSTANCE
                .getProvider(getSDK()), ISDKEditorUIProvider.class);
        if (uiProvider != null) {
            result = uiProvider.getBlackBerryTabletXMLHelper(shellProvider);
        }
        if (result == null) {
            result = new IBlackBerryTabletXMLHelper.NullEditorHelper();
        }
        return result;
    }

    /**
     * Each page receives the SDK supplier rather than a resolved SDK, so it sees later SDK
     * changes, plus the helper and problem manager, all before addPage. The tab label comes from
     * the page's part name.
     */
    private <T extends BBTFormPage> T addBBTPage(T page) throws PartInitException {
        page.setSDK(sdk);
        page.setHelper(getEditorHelper());
        page.setProblemManager(getProblemManager());
        formPages.add(page);
        int index = addPage(page, getEditorInput());
        setPageText(index, page.getPartName());
        return page;
    }

    /**
     * A PartInitException is logged and the field returned unchanged, so callers may receive null.
     */
    private BBTFormPage createGeneralPage() {
        try {
            generalPage = addBBTPage(new GeneralPage(this));
        } catch (PartInitException e) {
            BBTXMLUIPlugin.log(e.getStatus());
        }
        return generalPage;
    }

    /**
     * assetsHelper may be null here; unlike the assets page, this page is created regardless.
     */
    private BBTFormPage createEntryPointPage(IAssetsHelper assetsHelper) {
        try {
            entryPointPage = addBBTPage(new EntryPointPage(this, assetsHelper, sharedResources));
        } catch (PartInitException e) {
            BBTXMLUIPlugin.log(e.getStatus());
        }
        return entryPointPage;
    }

    private BBTFormPage createAssetsPage(IAssetsHelper assetsHelper) {
        try {
            assetsPage = addBBTPage(new AssetsPage(this, assetsHelper));
        } catch (PartInitException e) {
            BBTXMLUIPlugin.log(e.getStatus());
        }
        return assetsPage;
    }

    private BBTFormPage createLocalizationPage(IAssetsHelper assetsHelper) {
        try {
            l10nPage = addBBTPage(new LocalizationPage(this, assetsHelper, sharedResources));
        } catch (PartInitException e) {
            BBTXMLUIPlugin.log(e.getStatus());
        }
        return l10nPage;
    }

    /**
     * Besides adding the text page, the property listener makes the whole editor follow the source
     * editor when its input changes, for example after a Save As to another file.
     */
    private BBTXMLSourceEditor createSourcePage() {
        try {
            sourceEditor = new BBTXMLSourceEditor(docProvider);
            addPage(sourceEditor, getEditorInput());
            sourceEditor.initialize(this);
            sourceEditor.addPropertyListener(new IPropertyListener() {

                public void propertyChanged(Object source, int propID) {
                    switch (propID) {
                    // Input changes are the only property this listener acts on.
                    case IEditorPart.PROP_INPUT:
                        IEditorInput newInput = sourceEditor.getEditorInput();
                        if (!Objects.equal(newInput, getEditorInput())) {
                            // The problem listener follows the input's file, as dispose expects.
                            IFileEditorInput oldFile = Reflector.tryCast(getEditorInput(), IFileEditorInput.class);
                            if (oldFile != null) {
                                getProblemManager().removeProblemListener(oldFile.getFile(), getProblemListener());
                            }
                            // The old file's problem listener is removed before setInput, because
                            // once the input is replaced the old file can no longer be read from
                            // getEditorInput.
                            setInput(newInput);
                            IFileEditorInput newFile = Reflector.tryCast(newInput, IFileEditorInput.class);
                            if (newFile != null) {
                                getProblemManager().addProblemListener(newFile.getFile(), getProblemListener());
                            }
                            setPartName(newInput.getName());
                            setTitleToolTip(newInput.getToolTipText());
                            // Only form pages still on the old input are updated, so a page that
                            // already has the new input is not set again.
                            for (BBTFormPage next : formPages) {
                                if (!Objects.equal(newInput, next.getEditorInput())) {
                                    next.setInput(newInput);
                                }
                            }
                        }
                    }
                }
            });
        } catch (PartInitException e) {
            BBTXMLUIPlugin.log(e.getStatus());
        }
        return sourceEditor;
    }

    /**
     * Creates the pages of the multi-page editor.
     */
    protected void addPages() {

        createGeneralPage();
        IAssetsHelper assetsHelper = getEditorHelper().getAssetsHelper(project);
        createEntryPointPage(assetsHelper);
        if (assetsHelper != null) {
            createAssetsPage(assetsHelper);
        }
        createLocalizationPage(assetsHelper);
        createSourcePage();

        // Must follow page creation, because recallPage clamps the stored index to the number of
        // pages.
        setActivePage(recallPage());
    }

    EditRecorder<?> getEditRecorder() {
        return editRecorder;
    }

    /**
     * Do the Save operation
     */
    public void doSave(IProgressMonitor monitor) {
        if (sourceEditor != null) {
            IBBTXMLDocument doc = getDocument();
            if (sourceEditor != getActiveEditor()) {
                doc.updateText();
            }
            sourceEditor.doSave(monitor);
        }
    }

    /**
     * Do the Save As operation
     */
    public void doSaveAs() {
        if (sourceEditor != null) {
            IBBTXMLDocument doc = getDocument();
            if (sourceEditor != getActiveEditor()) {
                doc.updateText();
            }
            sourceEditor.doSaveAs();
            // Marks the document clean once the Save As has saved it, not when it was cancelled
            // or failed.
            if (!sourceEditor.isDirty()) {
                doc.saved();
            }
        }
    }

    /**
     * Without a source page Save As is never allowed.
     */
    public boolean isSaveAsAllowed() {
        if (sourceEditor != null && sourceEditor.isSaveAsAllowed()) {
            return true;
        } else {
            return false;
        }
    }

    public AppDescriptor getAppDescriptor() {
        return getAppDescriptor(false);
    }

    /**
     * reparse is true only when the text may be newer than the model, such as when leaving the
     * source page.
     */
    private AppDescriptor getAppDescriptor(boolean reparse) {
        IBBTXMLDocument doc = getDocument();
        return doc == null ? null : doc.getAppDescriptor(reparse);
    }

    /**
     * Looks the document up for the current input on every call, and isDirty and the save methods
     * call it too. When the result differs from the cached one (on first use or after an input
     * change), the listeners move to the new document, and its existing descriptor is handled at
     * once because no change event will announce it.
     */
    public IBBTXMLDocument getDocument() {
        IBBTXMLDocument doc = docProvider.getBBTXMLDocument(getEditorInput());
        if (this.doc != doc) {
            if (this.doc != null) {
                this.doc.removePropertyChangeListener("appDescriptor", getAppDescriptorListener()); //$NON-NLS-1$
                this.doc.removePropertyChangeListener("dirty", getDirtyListener()); //$NON-NLS-1$
            }
            if (doc != null) {
                doc.addPropertyChangeListener("dirty", getDirtyListener()); //$NON-NLS-1$
                doc.addPropertyChangeListener("appDescriptor", getAppDescriptorListener()); //$NON-NLS-1$
                AppDescriptor app = doc.getAppDescriptor(false);
                if (app != null) {
                    handleAppDescriptorChanged(app);
                }
            }
            this.doc = doc;
        }
        return this.doc;
    }

    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class key) {
        Object result;
        if (key == IContentOutlinePage.class) {
            result = getContentOutlinePage();
        } else if (key == IGotoMarker.class) {
            result = getGotoMarker();
        } else if (key == IBlackBerryTabletXMLHelper.class) {
            result = getEditorHelper();
        } else {
            result = super.getAdapter(key);
        }
        return result;
    }

    /**
     * Lazily created; it switches to the source page before delegating, since markers are located
     * in the text.
     */
    private IGotoMarker getGotoMarker() {
        if (gotoMarker == null) {
            gotoMarker = new IGotoMarker() {

                public void gotoMarker(IMarker marker) {
                    if (getActiveEditor() != sourceEditor) {
                        setActiveEditor(sourceEditor);
                    }
                    Adaptables.adapt(sourceEditor,
                            IGotoMarker.class).gotoMarker(marker);
                }
            };
        }
        return gotoMarker;
    }

    /**
     * A single outline instance for the whole editor; pageChange swaps in the outline of the
     * active page.
     */
    private FormContentOutlinePage getContentOutlinePage() {
        if (outline == null) {
            outline = new FormContentOutlinePage();
        }
        return outline;
    }

    private IContentOutlinePage getOutline(IAdaptable adaptable) {
        return Adaptables.adapt(adaptable, IContentOutlinePage.class);
    }

    /*
     * (non-Javadoc) Method declared on FormEditor.
     */
    protected void pageChange(int newPageIndex) {
        // Captured before super.pageChange alters the current page, because the reparse decision
        // below depends on which page is being left.
        int oldIndex = getCurrentPage();
        IEditorPart oldEditor = oldIndex < 0 ? null :
            getEditor(oldIndex);

        super.pageChange(newPageIndex);

        // FormEditor can keep the old page, for example when that page refuses to be left; in that
        // case nothing is remembered, injected or refreshed.
        if (getCurrentPage() == newPageIndex) {
            rememberPage(newPageIndex);
            IFormPage page = getActivePageInstance();

            if (page != null && page != sourceEditor) {
                // One SelectionCapsule per form page, created once and cached. It tracks the
                // focused control, whose selection undo and redo restore.
                selectionCapsule = selectionCapsules.get(page);
                if (selectionCapsule == null) {
                    selectionCapsule = SelectionCapsule.on(
                            page.getManagedForm().getForm().getContent(),
                            new Block<Control>() {

                                @Override
                                public void apply(Control input) {
                                    // Focus moves keep the undo history.
                                }
                            });
                    selectionCapsules.put(page, selectionCapsule);
                }

                // The text is reparsed only when leaving the source page: source to general
                // reparses, while general to assets reuses the current model.
                injectFormInput(page, getAppDescriptor(oldEditor == sourceEditor));
                refreshPage(page);
                getContentOutlinePage().setPageActive(getOutline(page));
            } else {
                // Reached for the source page (or when there is no active page), so the text first
                // receives any edits made in the form pages.
                getDocument().updateText();
                getContentOutlinePage().setPageActive(getOutline(sourceEditor));
            }
        }
    }

    /**
     * Any failure, such as a missing property, non-numeric text or a CoreException, leaves the
     * result at 0. The value is then clamped to the valid range: a stored 7 with 5 pages becomes
     * 4, a stored -2 becomes 0, and with no pages min gives -1 and max then 0.
     */
    private int recallPage() {
        int result = 0;

        IFileEditorInput input = Reflector.tryCast(getEditorInput(), IFileEditorInput.class);
        if (input != null) {
            try {
                String remembered = input.getFile().getPersistentProperty(defaultPageKey);
                if (remembered != null) {
                    result = Integer.valueOf(remembered);
                }
            } catch (Exception e) {
                // don't care
            }
        }

        result = Math.max(0, Math.min(result, getPageCount() - 1));

        return result;
    }

    /**
     * Stored as a decimal string on the file; failures are ignored, since the only loss is that
     * the next open starts on another page.
     */
    private void rememberPage(int pageIndex) {
        IFileEditorInput input = Reflector.tryCast(getEditorInput(), IFileEditorInput.class);
        if (input != null) {
            try {
                input.getFile().setPersistentProperty(defaultPageKey, String.valueOf(pageIndex));
            } catch (CoreException e) {
                // don't care
            }
        }
    }

    /**
     * Dirty if either the document (model edits) or the source editor (text edits) reports unsaved
     * changes.
     */
    public boolean isDirty() {
        IBBTXMLDocument doc = getDocument();
        if ((doc != null && doc.isDirty())
                || (sourceEditor != null && sourceEditor.isDirty())) {
            return true;
        } else {
            return false;
        }

    }

    private PropertyChangeListener getDirtyListener() {
        if (dirtyListener == null) {
            dirtyListener = new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent event) {
                    // Signals the workbench to query isDirty again, which applies the combined
                    // rule above.
                    firePropertyChange(IEditorPart.PROP_DIRTY);
                }
            };
        }
        return dirtyListener;
    }

    private PropertyChangeListener getAppDescriptorListener() {
        if (appDescriptorListener == null) {
            appDescriptorListener = new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent event) {
                    // A null or non-descriptor new value is ignored, so the form pages keep
                    // showing the previous model.
                    AppDescriptor app = Reflector.tryCast(event.getNewValue(), AppDescriptor.class);
                    if (app != null) {
                        handleAppDescriptorChanged(app);
                    }
                }
            };
        }
        return appDescriptorListener;
    }

    /**
     * Runs for each descriptor the document announces. Only the active page receives the model
     * here; other pages get it in pageChange when shown. It also posts a validation, registers a
     * notification hook that posts validation on every model notification, and attaches undo
     * recording with selection capture.
     */
    private void handleAppDescriptorChanged(AppDescriptor app) {
        injectFormInput(getActivePageInstance(), app);

        if (validate != null) {
            validate.post();
        }

        NotificationBroker.on(app).register(new Block<Notification>() {

            @Override
            public void apply(Notification input) {
                if (validate != null) {
                    validate.post();
                }
            }
        }).register();

        // Called for each recorded change; the returned selection snapshot is stored with the
        // change, and it is null when no form page has been shown yet.
        Function<ChangeDescription, Object> onChange = new Function<ChangeDescription, Object>() {

            @Override
            public Object apply(ChangeDescription input) {
                return selectionCapsule != null ? selectionCapsule.preserveSelection() : null;
            }
        };

        // Applied on undo and redo with the stored snapshot. Several calls before the posted
        // runnable runs collapse into one: restoreTo is overwritten and only the first call posts.
        // For example, undoing three changes in one go gives three calls, one page refresh, and a
        // restore to the last snapshot.
        Block<Object> restoreSelectionBlock = new Block<Object>() {
            private Object restoreTo;
            private Runnable posted;

            @Override
            public void apply(Object input) {
                if (selectionCapsule != null) {
                    selectionCapsule.updateSelection();
                    restoreTo = input;

                    if (posted == null) {
                        posted = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    BBTFormPage page = Reflector.tryCast(getActivePageInstance(), BBTFormPage.class);
                                    if (page != null) {
                                        page.refresh();
                                    }
                                    selectionCapsule.restoreSelection(restoreTo);
                                } finally {
                                    // Cleared in finally so the next undo or redo posts again even
                                    // if refresh or restore throws.
                                    posted = null;
                                }
                            }
                        };
                        // Deferred with asyncExec, so the refresh runs after the current model
                        // changes finish rather than in the middle of them.
                        getSite().getShell().getDisplay().asyncExec(posted);
                    }
                }
            }
        };

        modelTriggers.setModel(app);
        // The recorder is attached with the capture function and restore block defined above.
        editRecorder.attach(app, onChange, restoreSelectionBlock);
    }

    /**
     * Acts on the active page instance rather than the argument; pageChange calls it right after
     * setting selectionCapsule for that page, so the capsule is not null there. The selection is
     * captured before the refresh and restored after it.
     */
    private void refreshPage(IFormPage page) {
        BBTFormPage bbtPage = Reflector.tryCast(getActivePageInstance(), BBTFormPage.class);
        if (bbtPage != null) {
            selectionCapsule.updateSelection();
            Object sel = selectionCapsule.preserveSelection();
            bbtPage.refresh();
            selectionCapsule.restoreSelection(sel);
        }
    }

    /**
     * BBTFormPage receives the model through setFormInput, and other form pages through their
     * managed form; a null page, or one whose managed form does not exist yet, is skipped.
     */
    private void injectFormInput(IFormPage page, AppDescriptor app) {
        if (page instanceof BBTFormPage) {
            ((BBTFormPage)page).setFormInput(app);
        } else if (page != null && page.getManagedForm() != null) {
            page.getManagedForm().setInput(app);
        }
    }

    public OperationExecutor getOperationExecutor() {
        return executor;
    }

    /**
     * Comes from the shared document provider, so the listener registrations in init, dispose and
     * the input-change handler all go to the same manager.
     */
    public ProblemManager getProblemManager() {
        return docProvider.getProblemManager();
    }

    /**
     * Reached through the delayed validate trigger; nothing happens while the document has no
     * parsed descriptor, or for inputs that are not files.
     */
    void validateModel() {
        AppDescriptor app = getAppDescriptor();
        if (app != null) {
            // Validation runs on the file, so the model is written into the text first.
            getDocument().updateText();

            IFileEditorInput fileInput = Reflector.tryCast(getEditorInput(), IFileEditorInput.class);
            if (fileInput != null) {
                ValidationUtil.validate(fileInput.getFile());
            }
        }
    }

    /**
     * Lazily created and kept, so the same instance can be removed later. Each problem event is
     * forwarded to every form page, and the source editor is not included.
     */
    IProblemListener getProblemListener() {
        if (problemListener == null) {
            problemListener = new IProblemListener() {

                @Override
                public void problemStateChanged(ProblemChangeEvent event) {
                    for (BBTFormPage next : formPages) {
                        next.presentProblems(event.getSource(), event.getAffectedObjects());
                    }
                }
            };
        }
        return problemListener;
    }

    private IBlackBerryTabletSDKDescriptor.IRegistryListener getSDKListener() {
        if (sdkListener == null) {
            sdkListener = new IBlackBerryTabletSDKDescriptor.IRegistryListener() {

                @Override
                public void sdkChanged(ISDKKind kind) {
                    // Only a change to the SDK kind this editor uses triggers revalidation; with
                    // no SDK there is none.
                    IBlackBerryTabletSDKDescriptor current = getSDK();
                    if (current != null && kind == current.getPlatformKind() && validate != null) {
                        validate.post();
                    }
                }
            };
        }
        return sdkListener;
    }
}

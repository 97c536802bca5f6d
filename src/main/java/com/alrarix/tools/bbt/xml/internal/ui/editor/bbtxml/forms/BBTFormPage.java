/*
 * Base class for editor form pages that show one AppDescriptor. createFormContent fixes the build
 * order: title, problem label decorator, subclass content, then toolbar actions from the helper.
 * The editor supplies the descriptor, helper, SDK supplier and problem manager through setters,
 * and several getters depend on them. On each validation pass presentProblems clears the form's
 * messages and gives each BBTSectionPart only the problems its filter accepts. It then marks the
 * page's tab with an icon for the highest severity those parts reported.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemDecorator;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager.ProblemKey;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLEditorAction;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.utils.Reflector;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessage;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.IMessagePrefixProvider;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

public abstract class BBTFormPage extends FormPage {
    private AppDescriptor app;
    private IBlackBerryTabletXMLHelper helper;
    private ProblemManager problemManager;

    private Supplier<IProject> project = new EditorProjectSupplier(this);
    private Supplier<IFile> barDescriptor = new EditorFileSupplier(this);
    private Supplier<IBlackBerryTabletSDKDescriptor> sdk;
    private MessageTracker messages;

    public BBTFormPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    /**
     * Final, so subclasses add content only through createFormContent(FormFactory). The decorator
     * is set before that content is built, and toolbar actions are added only after
     * factory.done().
     */
    @Override
    protected final void createFormContent(IManagedForm managedForm) {
        FormFactory factory = FormFactory.on(managedForm);

        factory.setFormTitle(getFormTitle());
        factory.setLabelDecorator(getProblemDecorator());

        createFormContent(factory);

        factory.done();
        createToolbarActions();
    }

    /**
     * @return The title of the form.
     */
    protected abstract String getFormTitle();

    /**
     * Populate the managed form.
     */
    protected abstract void createFormContent(FormFactory factory);

    public AppDescriptor getApp() {
        return app;
    }

    /**
     * Compared by identity: a new descriptor becomes the managed form's input, which reaches each
     * part, while the current descriptor passed again does nothing; refresh covers that case.
     */
    public void setFormInput(AppDescriptor input) {
        if (input != app) {
            this.app = input;
            getManagedForm().setInput(input);
        }
    }

    /**
     * Sends the current descriptor to the managed form again so the parts reload their values;
     * does nothing before a descriptor is set.
     */
    public void refresh() {
        if (app != null) {
            getManagedForm().setInput(app);
        }
    }

    public boolean isEditor() {
        return true;
    }

    @Override
    public void setInput(IEditorInput input) {
        super.setInput(input);
    }

    protected Supplier<IProject> getProject() {
        return project;
    }

    protected Supplier<IFile> getBARDescriptor() {
        return barDescriptor;
    }

    protected Supplier<IBlackBerryTabletSDKDescriptor> getSDK() {
        return sdk;
    }

    public void setSDK(Supplier<IBlackBerryTabletSDKDescriptor> sdk) {
        this.sdk = sdk;
    }

    /**
     * Needs setHelper to have been called first; the resolver is built for the project supplier.
     */
    protected IPathResolver getPathResolver() {
        return helper.getPathResolver(getProject());
    }

    public void setHelper(IBlackBerryTabletXMLHelper helper) {
        this.helper = helper;
    }

    protected IBlackBerryTabletXMLHelper getHelper() {
        return helper;
    }

    protected EditRecorder<?> getEditRecorder() {
        // Null until a descriptor is set.
        return (app == null) ? null : EditRecorder.getInstance(app);
    }

    public void setProblemManager(ProblemManager problemManager) {
        this.problemManager = problemManager;
    }

    public ProblemManager getProblemManager() {
        return problemManager;
    }

    protected ProblemDecorator getProblemDecorator() {
        return (problemManager == null) ? null : problemManager.getProblemDecorator();
    }

    protected IMessageManager getMessageManager() {
        // Created lazily around the form's own message manager so that the types of added messages
        // are tallied; presentProblems drops it to restart the tally.
        if (messages == null) {
            messages = new MessageTracker(getManagedForm().getMessageManager());
        }

        return messages;
    }

    public void presentProblems(ProblemManager manager, Iterable<? extends ProblemKey> problems) {
        // Dropping the tracker resets the recorded severity to NONE; the next call wraps the
        // form's manager again.
        messages = null;    // fresh one of these for each pass

        MessageTracker messages = (MessageTracker) getMessageManager();

        // clear previous messages
        messages.removeAllMessages();

        // Only BBTSectionPart parts receive problems, and each sees only the problems its
        // getProblemFilter accepts.
        for (IFormPart next : getManagedForm().getParts()) {
            BBTSectionPart bbt = Reflector.tryCast(next, BBTSectionPart.class);

            if (bbt != null) {
                bbt.presentProblems(manager, Iterables.filter(problems, bbt.getProblemFilter()));
            }
        }

        // The aggregate is the highest message type any part added in this pass; NONE clears the
        // tab's icon.
        decoratePageTab(messages.getAggregateType());
    }

    /**
     * Walks up from the page control. At each level, if the composite's parent is a CTabFolder, it
     * looks for the item whose control is that composite. It stops at the first match or at the
     * top of the parent chain, and changes nothing if no tab is found.
     */
    private void decoratePageTab(int severity) {
        // find my tab item
        CTabItem tab = null;

        for (Composite c = (Composite) getPartControl(); (tab == null) && (c != null); c = c.getParent()) {
            CTabFolder tabs = Reflector.tryCast(c.getParent(), CTabFolder.class);

            if (tabs != null) {
                for (CTabItem next : tabs.getItems()) {
                    if (next.getControl() == c) {
                        tab = next;
                        break;
                    }
                }
            }
        }

        if (tab != null) {
            ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
            Image image;

            // Any value other than the three handled types, including NONE, removes the image.
            switch (severity) {
            case IMessageProvider.INFORMATION:
                image = images.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
                break;
            case IMessageProvider.WARNING:
                image = images.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
                break;
            case IMessageProvider.ERROR:
                image = images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                break;
            default:
                image = null;
                break;
            }

            tab.setImage(image);
        }
    }

    /**
     * Collects actions from contributeToolbarActions and wraps each one marked for the toolbar in
     * a JFace Action that calls its run. The toolbar is refreshed only when at least one action
     * was contributed.
     */
    protected void createToolbarActions() {
        List<IBlackBerryTabletXMLEditorAction> actions = Lists.newArrayList();

        contributeToolbarActions(actions);

        if (!actions.isEmpty()) {
            IToolBarManager toolBar = getManagedForm().getForm().getToolBarManager();

            for (final IBlackBerryTabletXMLEditorAction action : actions) {
                if (action.isShowInToolbar()) {
                    toolBar.add(
                        new Action(action.getLabel(), action.getIcon()) {
                            @Override
                            public void run() {
                                action.run();
                            }
                        });
                }
            }

            toolBar.update(true);
        }
    }

    /**
     * By default asks the helper for GENERAL-page actions; this needs setHelper to have been
     * called.
     */
    protected void contributeToolbarActions(List<? super IBlackBerryTabletXMLEditorAction> actions) {
        Iterables.addAll(actions, getHelper().createEditorActions(getProject(), IBlackBerryTabletXMLHelper.PageKind.GENERAL));
    }

    /**
     * Passes every call through to the form's message manager and records the highest type added.
     * Removals do not lower that value, so one tracker covers only one pass.
     */
    private static class MessageTracker implements IMessageManager {
        private final IMessageManager delegate;
        private int severity = IMessageProvider.NONE;

        MessageTracker(IMessageManager delegate) {
            this.delegate = delegate;
        }

        int getAggregateType() {
            return severity;
        }

        public void addMessage(Object key, String messageText, Object data, int type) {
            delegate.addMessage(key, messageText, data, type);
            addType(type);
        }

        public void addMessage(Object key, String messageText, Object data, int type, Control control) {
            delegate.addMessage(key, messageText, data, type, control);
            addType(type);
        }

        private void addType(int type) {
            // Relies on IMessageProvider type constants rising with severity: adding INFORMATION,
            // then ERROR, then WARNING leaves ERROR.
            if (type > severity) {
                severity = type;
            }
        }

        public void removeMessage(Object key) {
            delegate.removeMessage(key);
        }

        public void removeMessages() {
            delegate.removeMessages();
        }

        public void removeMessage(Object key, Control control) {
            delegate.removeMessage(key, control);
        }

        public void removeMessages(Control control) {
            delegate.removeMessages(control);
        }

        public void removeAllMessages() {
            delegate.removeAllMessages();
        }

        public void update() {
            delegate.update();
        }

        public void setAutoUpdate(boolean enabled) {
            delegate.setAutoUpdate(enabled);
        }

        public boolean isAutoUpdate() {
            return delegate.isAutoUpdate();
        }

        public void setMessagePrefixProvider(IMessagePrefixProvider provider) {
            delegate.setMessagePrefixProvider(provider);
        }

        public IMessagePrefixProvider getMessagePrefixProvider() {
            return delegate.getMessagePrefixProvider();
        }

        public void setDecorationPosition(int position) {
            delegate.setDecorationPosition(position);
        }

        public int getDecorationPosition() {
            return delegate.getDecorationPosition();
        }

        public String createSummary(IMessage[] messages) {
            return delegate.createSummary(messages);
        }
    }
}

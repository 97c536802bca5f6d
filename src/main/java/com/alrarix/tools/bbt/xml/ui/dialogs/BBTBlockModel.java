/*
 * Wraps a shared bar-descriptor document for dialog use. setInput connects to the shared document
 * provider, reads the app descriptor, picks the SDK's helpers, reconciles configurations and
 * assets, and subscribes to model notifications and to replacement of the model. Each model
 * notification sends an empty SWT Event to the listeners, and each replacement passes the new
 * model to the change handlers. validate runs the diagnostician over the whole model or one
 * configuration and turns the worst child diagnostic into an IStatus. reset, called at the start
 * of setInput and by dispose, undoes the connections in roughly the reverse order.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.util.ConstraintFilter;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.core.validation.BBTXMLDiagnostician;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLDocumentProvider;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.IBBTXMLDocument;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.AppDescriptorSubstitutionLabelProvider;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.EditorAwareValidationContextProvider;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IConfigurationsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.ISDKEditorUIProvider;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.utils.MethodBinding;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Block;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class BBTBlockModel {

	private BBTXMLDocumentProvider docProvider;
	private IBBTXMLDocument doc;
	/**
	 * Captured once in setInput and not refreshed; validate uses it to report unsaved changes made
	 * in another editor on the same document.
	 */
	private boolean sharedModelDirty;
	private AppDescriptor app;
	private IBlackBerryTabletSDKDescriptor sdk;
	private IBlackBerryTabletXMLHelper xmlHelper;
	private IPathResolver pathResolver;
	private IConfigurationsHelper configsHelper;
	private IAssetsHelper assetsHelper;
    private Supplier<IProject> project;
    private IEditorInput input;
    private ConstraintFilter constraintFilter;
    private PropertyChangeListener appDescriptorListener;
    private NotificationBroker.Registration reg;
	
	/**
	 * Copy-on-write lists let onChange and handleAppDescriptorChanged iterate while callbacks are
	 * added or removed, and addIfAbsent keeps one entry per callback.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final CopyOnWriteArrayList<Block<? super AppDescriptor>> appDescriptorChangeHandlers = 
			new CopyOnWriteArrayList<Block<? super AppDescriptor>>();

    public void setInput(IFile bbtXML, Control context) throws CoreException {
        // Resetting first releases any document from an earlier call; with a null file the model
        // stays empty.
        reset();
        if (bbtXML != null) {
            this.docProvider = BBTXMLDocumentProvider.getInstance();
            this.input = new FileEditorInput(bbtXML);

            docProvider.connect(input);
            IStatus status = docProvider.getStatus(input);
            // An error status also undoes the connect just made, so a failed setInput leaves
            // nothing connected.
            if (status != null && status.getSeverity() >= IStatus.ERROR) {
                reset();
                throw new CoreException(status);
            }

            doc = docProvider.getBBTXMLDocument(input);
            sharedModelDirty = doc.isDirty();
            // Connects the provider's annotation model to the document; reset disconnects it
            // again.
            docProvider.getAnnotationModel(input).connect(doc.getDocument());

            this.app = doc.getAppDescriptor(false);
            this.project = Suppliers.ofInstance(bbtXML.getProject());

            // find the applicable helpers for the project's SDK
            this.sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, project.get());
            ISDKEditorUIProvider ui = Reflector.tryCast(ISDKUIProviderRegistry.INSTANCE.getProvider(sdk), ISDKEditorUIProvider.class);
            this.xmlHelper = ui.getBlackBerryTabletXMLHelper(new SameShellProvider(context));

            // All three helpers are bound to the same project supplier.
            this.pathResolver = xmlHelper.getPathResolver(project);
            this.configsHelper = xmlHelper.getConfigurationsHelper(project);
            this.assetsHelper = xmlHelper.getAssetsHelper(project);

            // Reconciliation runs only when the document exists.
            if (doc.exists())
                reconcileAll();

            // listen for replacement of the document's app descriptor model
            doc.addPropertyChangeListener("appDescriptor", getAppDescriptorListener());

            // listen for changes in the model
            registerForAppNotifications(app);
        }
    }
    
    /**
     * Also sets app, so it serves both the first subscription and re-subscription after a
     * replacement. The method is bound by the name "onChange", so renaming onChange breaks the
     * binding.
     */
    private void registerForAppNotifications(AppDescriptor app) {
		this.app = app;
    	// listen for changes in the model
        this.reg = NotificationBroker.on(app).register(
        		MethodBinding.bind(this, "onChange", Notification.class)
        		).register();
    }

    public AppDescriptor getAppDescriptor() {
        return app;
    }

    public IPathResolver getPathResolver() {
        return pathResolver;
    }

    public IBlackBerryTabletSDKDescriptor getSDK() {
        return sdk;
    }

    public IConfigurationsHelper getConfigsHelper() {
        return configsHelper;
    }

    public IAssetsHelper getAssetsHelper() {
        return assetsHelper;
    }

    public ProblemManager getProblemManager() {
        // Valid only between setInput and reset, since reset sets docProvider to null.
        return docProvider.getProblemManager();
    }

    public Supplier<IProject> getProject() {
        return project;
    }

    public ConstraintFilter getConstraintFilter() {
        return constraintFilter;
    }

    public void setConstraintFilter(ConstraintFilter constraintFilter) {
        this.constraintFilter = constraintFilter;
    }
    
    public boolean isSharedModelDirty() {
		return sharedModelDirty;
	}

	/**
	 * Configurations are reconciled first, so assets are then reconciled for each configuration in
	 * the updated list. Each operation runs only when non-null and executable, and the first
	 * ExecutionException is rethrown as a CoreException, so later steps are skipped.
	 */
	private void reconcileAll() throws CoreException {
        if (configsHelper != null) {
            IUndoableOperation op = configsHelper.reconcileConfigurations(app.getConfigurations());
            if (op != null && op.canExecute()) {
                try {
                    op.execute(new NullProgressMonitor(), null);
                } catch (ExecutionException e) {
                    throw new CoreException(BBTXMLUIPlugin.createStatus("Failed to reconcile configurations.", e));
                }
            }

            // find all assets not accounted for
            for (Configuration next : app.getConfigurations()) {
                op = assetsHelper.reconcileAssets(next);
                if (op != null && op.canExecute()) {
                    try {
                        op.execute(new NullProgressMonitor(), null);
                    } catch (ExecutionException e) {
                        throw new CoreException(BBTXMLUIPlugin.createStatus("Failed to reconcile assets.", e));
                    }
                }
            }
        }
    }

    public boolean exists() {
        if (doc != null && doc.exists()) {
            return true;
        }
        return false;
    }

    public void save() throws CoreException {
        // Writes the model into the document text before saving, so unsaved model edits are
        // included.
        doc.updateText();
        docProvider.saveDocument(new NullProgressMonitor(), input, doc.getDocument(), true);
    }

    /**
     * Does nothing once docProvider is null, so repeated calls are harmless. The sdk, helper and
     * path resolver fields are left unchanged.
     */
    private void reset() {
        if (docProvider != null) {

            if (reg != null) {
            	reg.unregister();
            	reg = null;
            }
            
            if (doc != null) {
                // The listener is created only once, so this removes the same instance that
                // setInput added.
                doc.removePropertyChangeListener("appDescriptor", getAppDescriptorListener());
            }

            if (input != null) {
                if (doc != null) {
                    IAnnotationModel annotations = docProvider.getAnnotationModel(input);
                    if (annotations != null) {
                        annotations.disconnect(doc.getDocument());
                    }
                }
                docProvider.disconnect(input);
            }


            docProvider.release();
            docProvider = null;

            app = null;
            doc = null;
            // Set to a supplier of null rather than to null, so getProject keeps returning a
            // usable supplier.
            project = Suppliers.ofInstance(null);
            input = null;
        }
    }


    public void dispose() {
        reset();
    }
	
	public void addListener(Listener listener) {
		listeners.addIfAbsent(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	String getFilename() {
		// Default name for inputs that have no path.
		String result = "bar-descriptor.xml";
		if (input instanceof IPathEditorInput) {
			result = ((IPathEditorInput) input).getPath().lastSegment();
		}
		return result;
	}
	
	/**
	 * Requires a prior setInput with a file, since doc is read without a null check. With no
	 * document it returns an error status. Otherwise the model is validated, and any warning or
	 * error is sent to the problem manager. A passing result becomes an info status when the
	 * shared document is dirty.
	 */
	public IStatus validate(String configurationName) {
		IStatus result = Status.OK_STATUS;
		
		if (!doc.exists()) {
			result = BBTXMLUIPlugin.createError(Messages.BBTBlockModel_noXML, getFilename());
		} else if (app != null) {
			doc.updateText();
				
			Map<Object, Object> context = Maps.newHashMap();
			// A fresh adapter factory for this run, disposed after validation.
			ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			
			context.put(PathResolver.class, PathResolvers.adapt(xmlHelper.getPathResolver(project)));
			context.put(EValidator.SubstitutionLabelProvider.class, 
					new AppDescriptorSubstitutionLabelProvider(
							adapterFactory
							)
					);
			if (getConstraintFilter() != null) {
				context.put(ConstraintFilter.class, getConstraintFilter());
			}

			// An unknown configuration name falls back to validating the whole app descriptor.
			Container toValidate = configurationName == null? app : app.getConfigurationByName(configurationName);
			if (toValidate == null) { toValidate = app; }

			// findMember resolves the input name against the project, so only a file at the
			// project root is found. When one is found, its entries for PathResolver and
			// SubstitutionLabelProvider replace the ones put above, and the image validator and
			// platform data are added.
			IFile f = (IFile) project.get().findMember(input.getName());
			if (f != null) {
				new EditorAwareValidationContextProvider().updateValidationContext(f, context);
			}
			Diagnostic diag = BBTXMLDiagnostician.INSTANCE.validate(toValidate, context);
			// The labels are in the diagnostic now; disposing removes the factory's adapters from the model.
			adapterFactory.dispose();
			// Greater than INFO means warning, error or cancel; an OK or INFO result keeps the OK
			// status.
			if (diag.getSeverity() > Diagnostic.INFO) {
				// send the problems to the problem manager for visualization
				getProblemManager().injectProblems(diag);
				
				// choose which status to return based on the severity of the diagnostic tree
				int sev = IStatus.OK;
				Diagnostic toReturn = null;
				// Keeps the first child with the highest severity, because the comparison is
				// strict. For example, children WARNING, ERROR, ERROR select the second; if no
				// child is above OK, the root diagnostic is used.
				for (Diagnostic next : diag.getChildren()) {
					if (next.getSeverity() > sev) {
						sev = next.getSeverity();
						toReturn = next;
					}
				}
				if (toReturn == null) { toReturn = diag; }
				
				result = BasicDiagnostic.toIStatus(toReturn);
			}
		}
		
		// Only a result below WARNING is replaced, so real problems are never hidden by the
		// unsaved-editor notice.
		if (result.getSeverity() < IStatus.WARNING && isSharedModelDirty()) {
			// the shared document has unsaved changes in another editor
			Object path;
			// Prefers the storage's full path, falling back to the tooltip text when the storage
			// cannot be read or the input has none.
			if (input instanceof IStorageEditorInput) {
				try {
					path = ((IStorageEditorInput) input).getStorage().getFullPath();
				} catch (CoreException e) {
					path = input.getToolTipText();
				}
			} else {
				path = input.getToolTipText();
			}
			result = BBTXMLUIPlugin.createStatus(IStatus.INFO, 
					NLS.bind(Messages.BBTBlockModel_unsavedEditor, path));
		}
		
		return result;
	}
	
	/**
	 * This method is used by the callback from the notification broker in a bind expression
	 */
	void onChange(Notification notification) {
		// The event carries no data; listeners learn only that the model changed.
		Event event = new Event();
		for (Listener next : listeners) {
			next.handleEvent(event);
		}
	}
	
	private PropertyChangeListener getAppDescriptorListener() {
		if (appDescriptorListener == null) {
			appDescriptorListener = new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent event) {
					// New values that are not AppDescriptors, including null, are ignored.
					AppDescriptor app = Reflector.tryCast(event.getNewValue(), AppDescriptor.class);
					if (app != null) {
						handleAppDescriptorChanged(app);
					}
				}};
		}
		return appDescriptorListener;
	}
	
	/**
	 * Adds a callback that gets executed whenever the app descriptor
	 * model is replaced.
	 * @param callback
	 */
	public void addAppDescriptorChangeHandler(Block<? super AppDescriptor> callback) {
		this.appDescriptorChangeHandlers.addIfAbsent(callback);
	}
	
	/**
	 * Removes a callback previously registered using
	 * 'addAppDescriptorChangeHandler'.
	 * @param callback
	 */
	public void removeAppDescriptorChangeHandler(Block<? super AppDescriptor> callback) {
		this.appDescriptorChangeHandlers.remove(callback);
	}
	
	/**
	 * Called when the app descriptor model is replaced. 
	 * Callbacks can be added and removed using 'addAppDescriptorChangeHandler'
	 * and 'removeAppDescriptorChangeHandler'.
	 * @param app
	 */
	private void handleAppDescriptorChanged(AppDescriptor app) {
		if (reg != null) {
			// stop listening for changes on the old app descriptor model
			reg.unregister();
			reg = null;
		}
		// Cleared here and set again by registerForAppNotifications, so app stays null if the new
		// model is null.
		this.app = null;
		if (app != null) {
			registerForAppNotifications(app);
		}
		
		// Handlers run after the new subscription is in place and receive the new model.
		for (Block<? super AppDescriptor> next : this.appDescriptorChangeHandlers) {
			next.apply(app);
		}
	}
}

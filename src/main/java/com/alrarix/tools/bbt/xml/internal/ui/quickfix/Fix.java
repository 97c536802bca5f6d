/*
 * Base resolution that finds the SDK's XML helper for the file's project, obtains the app
 * descriptor model, resolves the marker's "element" URI fragment to an EObject and hands it to the
 * subclass's doRun. Subclasses route model changes through execute, which uses the operation
 * executor of an open BBT XML editor for the file when one is found, and otherwise runs the
 * operation directly. When run had to load the model itself, it saves it and requests asynchronous
 * validation afterwards. The model reference is released in a finally block once it has been
 * obtained.
 */
package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.core.validation.ValidationUtil;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.ISDKEditorUIProvider;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.ui.core.DisplayUtil;
import com.alrarix.tools.utils.ui.editors.EditorUtility;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution2;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Abstract base class for {@link IMarkerResolution} implementations 
 * in the {@code bbt.xml} plug-in.
 */
public abstract class Fix implements IMarkerResolution2 {

	private final IFile bbtXML;
	private final String label;
	private final String description;
	
	public Fix(String label, String description, IFile bbtXML) {
		super();
		
		this.label = label;
		this.description = description;
		this.bbtXML = bbtXML;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Image getImage() {
		return null;
	}
	
	protected final IFile getBARDescriptorXML() {
		return bbtXML;
	}
	
	protected final IProject getProject() {
		return getBARDescriptorXML().getProject();
	}
	
	/**
	 * The supplier holds the project as it is at call time; it does not look it up again later.
	 */
	protected final Supplier<IProject> getProjectSupplier() {
		return Suppliers.ofInstance(getProject());
	}

	/**
	 * Each missing link (no SDK, a provider that is not an ISDKEditorUIProvider, or no helper)
	 * makes the fix do nothing, without any message.
	 */
	public void run(IMarker marker) {
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, getProject());
		if (sdk != null) {
			ISDKEditorUIProvider ui = Reflector.tryCast(
					ISDKUIProviderRegistry.INSTANCE.getProvider(sdk), ISDKEditorUIProvider.class);
			if (ui != null) {
				IBlackBerryTabletXMLHelper helper = ui.getBlackBerryTabletXMLHelper(DisplayUtil.getActiveShellProvider());
				if (helper != null) {
					run(marker, helper);
				}
			}
		}
	}
	
	/**
	 * A model reference from the manager must be released; the finally block does this even when
	 * load, doRun or save throws.
	 */
	private void run(IMarker marker, IBlackBerryTabletXMLHelper helper) {
		IAppDescriptorModelReference model = AppDescriptorModelManager.INSTANCE
				.getModel(getBARDescriptorXML());
		if (model != null) {
			try {
				if (model.exists()) {
					// Records whether the model was already loaded, so that only a model loaded
					// here is saved here and a model already in memory is left unsaved.
					boolean unloaded = !model.isLoaded();
					
					try {
						// Ensure that it is loaded
						if (unloaded) {
							model.load(Collections.EMPTY_MAP);
						}
						
						String uriFragment = marker.getAttribute(
								"element", "");
						EObject element = ((AppDescriptorResource) model.get()).getEObject(uriFragment);
						
						// If the fragment does not resolve, doRun is skipped, but a model loaded
						// here is still saved and validated.
						if (element != null) {
							doRun(marker, helper, element);
						}
						
						if (unloaded) {
							model.save();
							
							// Since the model was not loaded inside an editor, realize
							// the operations safely here
							ValidationUtil.asyncValidate(getBARDescriptorXML());
						}
					} catch (IOException e) {
						// An IOException from load or save is reported and the fix stops; release
						// still runs.
						BBTXMLUIPlugin.error("Failed to apply quick fix.", e);
					}
				}
			} finally {
				model.release();
			}
		}
	}
	
	/**
	 * Receives the element already resolved from the marker and loaded in the model; it is called
	 * only when that element is non-null.
	 */
	protected abstract void doRun(IMarker marker,
			IBlackBerryTabletXMLHelper helper, EObject element);
	
	@SuppressWarnings("deprecation")
	protected <T> T execute(IOperationWithResult<T> operation) {
		T result = null;
		
		// The editor is looked up by its file input and its editor id, so only an open
		// BBTXMLEditor on this same file is used.
		BBTXMLEditor openEditor = EditorUtility
				.findEditor(new FileEditorInput(getBARDescriptorXML()),
						"com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor",
						BBTXMLEditor.class);
		if (openEditor != null) {
			// Execute it in an editor
			result = openEditor.getOperationExecutor().execute(operation);
		} else {
			// Execute it out of band
			try {
				// A failed operation is logged and null is returned, so callers must accept null
				// as well as a real result.
				result = operation.execute(new NullProgressMonitor(), null).getResult();
			} catch (ExecutionException e) {
				BBTXMLUIPlugin.error("Execution of quick-fix operation failed.", e);
			}
		}
		
		return result;
	}
}

/*
 * Supplies the text documents behind BBT XML editors, pairing each connected editor input with a
 * text buffer, a BBT document and an app-descriptor model reference. One shared provider comes
 * from getInstance, while fork builds a separate provider with its own model manager and a shell
 * for prompts. Both are reference-counted: each factory call must be matched by one release, and
 * the last release disposes problem markers and disconnects every cached model reference.
 * createFileInfo builds the BBT document once the text buffer exists, and saves write the model
 * into the text before the buffer is stored.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.ui.core.DisplayUtil;
import com.alrarix.tools.utils.ui.core.UIExecutors;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

public class BBTXMLDocumentProvider extends TextFileDocumentProvider {
	/**
	 * File info that also holds the BBT document built for the element; createEmptyFileInfo
	 * returns this type, which is why the casts to BBTFileInfo in this class hold.
	 */
	protected class BBTFileInfo extends TextFileDocumentProvider.FileInfo {
		private IBBTXMLDocument bbtDocument;

		IBBTXMLDocument getBBTDocument() {
			return bbtDocument;
		}

		void setBBTDocument(IBBTXMLDocument bbtDocument) {
			this.bbtDocument = bbtDocument;
		}
	}

	/**
	 * Shared provider; null until getInstance first runs and set back to null when its count
	 * reaches zero, so a later getInstance builds a fresh one.
	 */
	private static BBTXMLDocumentProvider instance; 
	private final IAppDescriptorModelManager modelManager;
	private final ProblemManager problemManager;
	/**
	 * Count of outstanding retain calls; it is changed only while the class lock is held, because
	 * both static factories are synchronized and release locks the class.
	 */
	private int refcount = 0;
	/**
	 * Model reference per connected element, guarded by its own lock; filled in createBBTDocument
	 * and emptied by disposeFileInfo and release.
	 */
	private final Map<Object, IAppDescriptorModelReference> models = Maps.newHashMap();
	private final IShellProvider shellContext;

	/**
	 * Every call adds one to the count, so every caller owes one release.
	 */
	public synchronized static BBTXMLDocumentProvider getInstance() {
		if (instance == null) {
			instance = new BBTXMLDocumentProvider(IAppDescriptorModelManager.INSTANCE, null);
		}
		return instance.retain();
	}

	/**
	 * A null shell context falls back to the active shell provider, which promptToSave uses. The
	 * new model manager keeps a fork's models apart from the shared provider's.
	 */
	public synchronized static BBTXMLDocumentProvider fork(IShellProvider shellContext) {
		if (shellContext == null) {
			shellContext = DisplayUtil.getActiveShellProvider();
		}
		return new BBTXMLDocumentProvider(new AppDescriptorModelManager(), shellContext).retain();
	}

	private BBTXMLDocumentProvider(IAppDescriptorModelManager modelManager,
				  				   IShellProvider shellContext) {
		this.modelManager = modelManager;
		this.shellContext = shellContext;
		this.problemManager = new ProblemManager("com.alrarix.tools.bbt.xml.core.bbtXMLProblem", 
												 "element",
												 "feature");
		// Text read again from its file (changed outside) is the saved text, not an edit: it is
		// parsed again into the forms.
		addElementStateListener(new IElementStateListener() {
			public void elementContentReplaced(Object element) {
				IBBTXMLDocument doc = getBBTXMLDocument(element);
				if (doc != null) {
					doc.getAppDescriptor(true);
					doc.saved();
				}
			}

			public void elementDirtyStateChanged(Object element, boolean isDirty) {
			}

			public void elementContentAboutToBeReplaced(Object element) {
			}

			public void elementDeleted(Object element) {
			}

			public void elementMoved(Object originalElement, Object movedElement) {
			}
		});
	}

	/**
	 * Not synchronized itself; it relies on the lock already held by the calling factory.
	 */
	private BBTXMLDocumentProvider retain() {
		++refcount;
		return this;
	}

	/**
	 * Example: two getInstance calls leave the count at 2; the first release leaves 1, and the
	 * second reaches 0, disposes the problem manager, clears the singleton and disconnects all
	 * models. The disconnect runs outside the class lock, under the models lock only.
	 */
	public final void release() {
		boolean releaseModels = false;
		synchronized (BBTXMLDocumentProvider.class) {
			--refcount;
			if (refcount == 0) {
				problemManager.dispose();
				releaseModels = true;
				// Only the shared provider clears the field; a fork leaves the singleton in place.
				if (!isFork()) {
					instance = null; // clean up the singleton instance
				}
			}
		}

		if (releaseModels) {
			synchronized (models) {
				for (IAppDescriptorModelReference next : models.values()) {
					disconnect(next);
				}
				models.clear();
			}
		}
	}

	public final ProblemManager getProblemManager() {
		return problemManager;
	}

	@SuppressWarnings("deprecation")
	public final IBBTXMLDocument getBBTXMLDocument(Object element) {
		// Null when the element is not connected.
		BBTFileInfo info = (BBTFileInfo)getFileInfo(element);
		return (info != null) ? info.getBBTDocument() : null;
	}

	@Override
	public void connect(Object element) throws CoreException {
		super.connect(element);
		// Documents without IDocumentExtension3 get no partitioner here; the lookup keeps a second
		// BBT partitioner from being installed on a buffer that already has one.
		IDocumentExtension3 doc = Reflector.tryCast(getDocument(element), IDocumentExtension3.class);
		if (doc != null) {
			if (doc.getDocumentPartitioner("__bbtxml_partitioning") == null) {
				new BBTXMLDocumentSetupParticipant().setup((IDocument)doc);
			}
		}
	}

	/**
	 * The document's initial model reference is disconnected and replaced by the reference cached
	 * for the element, or by a new one from the model manager keyed by location. Workspace files
	 * get a platform resource URI, URI inputs keep their URI, and any other input falls back to a
	 * relative name.
	 */
	private IBBTXMLDocument createBBTDocument(IDocument document, final Object element, String encoding) throws CoreException {
		BBTXMLDocument result = new BBTXMLDocument(document);
		IAppDescriptorModelReference model = result.getModel();
		disconnect(model);

		IFile file = null;
		URI location;
		if (element instanceof IFileEditorInput) {
			file = ((IFileEditorInput)element).getFile();
			location = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		} else 	if (element instanceof IURIEditorInput) {
			location = URI.createURI(((IURIEditorInput)element).getURI().toString(), true);
		} else {
			location = URI.createURI("bar-descriptor.xml");
		}

		synchronized (models) {
			model = models.get(element);
			if (model == null) {
				model = modelManager.getModel(location);
				models.put(element, model);
			}
		}

		// Problem markers need an IFile, so only workspace inputs get them.
		if (file != null) {
			problemManager.attach(model.get(), file);
		}

		model.setExecutor(UIExecutors.adaptive(true));
		// The save handler stores the text buffer through this provider with overwrite; a failure
		// is logged rather than thrown to the model.
		model.setSaveHandler(Suppliers.<Runnable>ofInstance(new Runnable() {
			@Override
			public void run() {
				try {
					saveDocument(new NullProgressMonitor(), element, document, true);
				} catch (CoreException e) {
					BBTXMLUIPlugin.error("Failed to save BAR descriptor.", e);
				}
			}
		}));
		result.setModel(model);
		result.load();

		return result;
	}

	/**
	 * Markers are detached only while the reference still holds a model; executor and save handler
	 * are cleared so the released reference no longer calls back into this provider.
	 */
	private void disconnect(IAppDescriptorModelReference model) {
		if (model != null) {
			if (model.get() != null) {
				problemManager.detach(model.get());
			}
			model.release();
			model.setExecutor(null);
			model.setSaveHandler(null);
		}
	}

	@Override
	protected void disposeFileInfo(Object element, FileInfo info) {
		synchronized (models) {
			IAppDescriptorModelReference model = models.remove(element);
			if (model != null) {
				disconnect(model);
			}

			BBTFileInfo bbtInfo = (BBTFileInfo)info;
			IBBTXMLDocument oldDoc = bbtInfo.getBBTDocument();
			if (oldDoc != null) {
				oldDoc.dispose();
			}
			bbtInfo.setBBTDocument(null);
		}
		super.disposeFileInfo(element, info);
	}

	@Override
	protected DocumentProviderOperation createSaveOperation(Object element, IDocument document, boolean overwrite) throws CoreException {
		// The wrapper writes the model into the text before the real save and marks the document
		// saved only if that save succeeds. InvocationTargetException is unwrapped so callers
		// always get a CoreException. A Save As target is not connected, so it has no BBT document.
		DocumentProviderOperation result = super.createSaveOperation(element, document, overwrite); // using runnable from impl
		// A null operation from the superclass is returned unchanged.
		if (result != null) {
			// write the model into the document text before the real save,
			// then signal that the document is saved
			final DocumentProviderOperation realOp = result;
			// Looked up once, when the operation is created, not when it runs.
			final IBBTXMLDocument bbtDoc = getBBTXMLDocument(element);
			result = new DocumentProviderOperation() {
				protected void execute(IProgressMonitor monitor) throws CoreException {
					try {
						if (bbtDoc != null) bbtDoc.updateText();
						realOp.run(monitor);
					} catch (InvocationTargetException e) {
						if (e.getTargetException() instanceof CoreException) {
							throw (CoreException)e.getTargetException();
						}
						throw new CoreException(BBTXMLUIPlugin.createStatus(Messages.BBTXMLDocumentProvider_saveFailed, e.getTargetException()));
					} catch (InterruptedException e) {
						throw new CoreException(BBTXMLUIPlugin.createStatus(Messages.BBTXMLDocumentProvider_saveInterrupted, e));
					}
					if (bbtDoc != null) bbtDoc.saved();
				}				
			};
		}
		return result;
	}

	/**
	 * True for any provider other than the current singleton, including a former singleton after
	 * release has set the field to null.
	 */
	private boolean isFork() {
		if (instance != this) {
			return true;
		}
		return false;
	}

	@Override
	protected FileInfo createEmptyFileInfo() {
		return new BBTFileInfo();
	}

	@Override
	protected FileInfo createFileInfo(Object element) throws CoreException {
		// For a fork, under the class lock, a dirty shared document for the same element must be
		// saved first: declining the prompt throws a CANCEL CoreException, accepting saves it
		// through the shared provider with overwrite.
		if (isFork()) {
			synchronized (BBTXMLDocumentProvider.class) {
				if (instance != null) {
					// unsaved changes in the shared document must be saved before forking
					IBBTXMLDocument shared = instance.getBBTXMLDocument(element);
					if (shared != null && shared.isDirty()) {
						if (!promptToSave(shared)) {
							throw new CoreException(BBTXMLUIPlugin.createStatus(IStatus.CANCEL, NLS.bind(Messages.BBTXMLDocumentProvider_unsavedChanges, getFilePath(shared))));
						}
						instance.saveDocument(null, element, shared.getDocument(), true);
					}
				}
			}
		}
		BBTFileInfo result = (BBTFileInfo)super.createFileInfo(element);
		// The BBT document can only be built here, after the superclass has connected the text
		// buffer.
		result.setBBTDocument(createBBTDocument(result.fTextFileBuffer.getDocument(), element, result.fTextFileBuffer.getEncoding()));
		return result;
	}

	/**
	 * Example: platform:/resource/proj/bar-descriptor.xml has path
	 * /resource/proj/bar-descriptor.xml; dropping the first segment gives
	 * /proj/bar-descriptor.xml. Non-platform URIs return their path as is.
	 */
	private String getFilePath(IBBTXMLDocument document) {
		URI uri = EcoreUtil.getURI(document.getAppDescriptor(false)).trimFragment();
		if (uri.isPlatform()) {
			return new Path(uri.path()).removeFirstSegments(1).makeAbsolute().toString();
		}
		return uri.path();
	}

	/**
	 * Yes/No question on the shell context's shell; true only when the user answers yes.
	 */
	private boolean promptToSave(IBBTXMLDocument document) {
		return MessageDialog.openQuestion(shellContext.getShell(), Messages.BBTXMLDocumentProvider_saveDlgTitle, NLS.bind(Messages.BBTXMLDocumentProvider_saveDlgMsg, getFilePath(document)));
	}
}

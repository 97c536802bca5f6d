/*
 * Supplies per-file validation inputs for app descriptor files, caching one context per file. When
 * the BBTXML editor has the file open, an editor-backed context gives the live model, the editor's
 * document as text locator, an image validator and an executor that drops tasks once the editor is
 * disposed. Otherwise a file-only context gives just a path resolver and the SDK kind.
 * updateValidationContext copies these, plus SDK platform data, into a validator's context map. A
 * shared part listener disposes editor contexts when their editors close and drops them from the
 * cache.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.util.ImageValidator;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.ISDKKind;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProvider;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.model.AssetBasedPathResolver;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.core.model.ProjectRelativePathResolver;
import com.alrarix.tools.bbt.xml.core.validation.IValidationContextProvider;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.EditorProjectSupplier;
import com.alrarix.tools.bbt.xml.internal.ui.util.SWTImageValidator;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.ISDKEditorUIProvider;
import com.alrarix.tools.utils.concurrent.Executors2;
import com.alrarix.tools.utils.ui.core.DisplayUtil;
import com.alrarix.tools.utils.ui.core.UIExecutors;
import com.alrarix.tools.utils.ui.editors.EditorUtility;
import com.alrarix.tools.utils.ui.views.PartListenerAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class EditorAwareValidationContextProvider
		implements IValidationContextProvider {
	
	/**
	 * A BiMap so CloseListener can remove an entry by its context through inverse(); each context
	 * is a fresh instance, so the unique-value rule of BiMap is never hit.
	 */
	private final BiMap<IFile, EditorAwareValidationContextProvider.ValidationContext> validationContexts = HashBiMap
			.create();

	/** One adapter factory for all runs, so the model objects get their item providers once. */
	private final ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(
			ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

	public EditorAwareValidationContextProvider() {
		super();
	}

	/**
	 * Each call looks the context up again, which may rebuild it, so the entries reflect whether
	 * an editor is open right now.
	 */
	public void updateValidationContext(IFile resource, Map<Object, Object> context) {
		ValidationContext vctx = getValidationContext(resource);
		context.put(PathResolver.class, PathResolvers.adapt(vctx.getPathResolver()));
		context.put(EValidator.SubstitutionLabelProvider.class, new AppDescriptorSubstitutionLabelProvider(
				adapterFactory));
		// Only editor contexts return an image validator, so for a file-only context the key is
		// left out rather than mapped to null.
		if (vctx.getImageValidator() != null) {
			context.put(ImageValidator.class, vctx.getImageValidator());
		}
		ISDKKind kind = vctx.getSDKKind();
		// Lists.transform gives a lazy view that reapplies toString on every read, so the strings
		// are copied once into an immutable list.
		context.put("com.alrarix.tools.bbt.appdescriptor:valid_platform_versions", ImmutableList.copyOf(Lists.transform(
				BlackberryTabletSDKUtils.getAvailableTargetPlatformVersions(kind), Functions.toStringFunction())));
		context.put("com.alrarix.tools.bbt.appdescriptor:platform_version", BlackberryTabletSDKUtils
				.getTargetPlatformVersion(kind, resource));
		context.put("com.alrarix.tools.bbt.appdescriptor:platform_permissions", BlackberryTabletSDKUtils
				.getSDKPermissions(kind, resource));
	}

	@Override
	public EObject provideValidationInput(IFile resource) {
		// Returns null when no editor is open on the file, because SimpleValidationContext has no
		// model.
		return getValidationContext(resource).getModel();
	}

	@Override
	public TextLocationResolver getTextLocationResolver(IFile resource) {
		return getValidationContext(resource).getTextLocator();
	}

	@Override
	public Executor getValidationExecutor(IFile resource) {
		return getValidationContext(resource).getExecutor();
	}

	/**
	 * Returns the cached context, disposing and replacing it when stale. A file-only context is always stale, so
	 * it is rebuilt on every call and an editor opened since then is picked up.
	 */
	private ValidationContext getValidationContext(IFile resource) {
		// A stale context is removed from the map and disposed before a new one is made; for
		// example, after its editor closes an editor context reports stale and is swapped for a
		// file-only one.
		ValidationContext result = validationContexts.get(resource);
		if (result != null && result.isStale()) {
			validationContexts.remove(resource).dispose();
			result = null;
		}
		if (result == null) {
			// Editors are looked up only while the workbench runs, since none can be open
			// otherwise.
			BBTXMLEditor editor = PlatformUI.isWorkbenchRunning() ? findEditor(resource) : null;
			if (editor != null) {
				result = new EditorValidationContext(editor);
				// Only editor contexts need the close listener; file-only contexts are replaced on
				// the next lookup instead.
				hookCloseListener(editor, result);
			} else {
				result = new SimpleValidationContext(resource);
			}
			validationContexts.put(resource, result);
		}
		return result;
	}
	
	private BBTXMLEditor findEditor(IFile resource) {
		// Matches an open editor by a FileEditorInput for this file and the BBTXML editor id,
		// returning it typed as BBTXMLEditor.
		return EditorUtility.findEditor(
				new FileEditorInput(resource), 
				"com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor",
				BBTXMLEditor.class
				);
	}
	
	// listens for editor parts closed and removes their validation context, disposing it in the process
	private CloseListener closeListener;
	/**
	 * One listener is created lazily and shared by all editor contexts.
	 */
	private final void hookCloseListener(IEditorPart editor, ValidationContext vctx) {
		if (closeListener == null) {
			closeListener = new CloseListener();
		}
		closeListener.hook(editor, vctx);
	}
	
	class CloseListener extends PartListenerAdapter {
		
		private final Map<IEditorPart, ValidationContext> contexts = Maps.newHashMap();
		/**
		 * A live inverse view, so removing a context here also removes its file's entry from
		 * validationContexts.
		 */
		private final Map<ValidationContext, IFile> resources = validationContexts.inverse();
		/**
		 * Remembers each page the listener was added to, so it is added once per page and can
		 * later be removed from all of them.
		 */
		private final Set<IWorkbenchPage> pages = Sets.newHashSet();
				
		CloseListener() {
			super();
		}
		
		@Override
		public void partClosed(IWorkbenchPart part) {
			// Parts with no hooked context remove nothing but still reach the empty check below.
			ValidationContext vctx = contexts.remove(part);
			if (vctx != null) {
				vctx.dispose();
				resources.remove(vctx);
			}
			// Once no hooked editor remains, the listener detaches from every page; clearing pages
			// lets a later hook add it again.
			if (contexts.isEmpty()) {
				// stop listening for close events
				for (IWorkbenchPage next : pages) {
					next.removePartListener(this);
				}
				pages.clear();
			}
		}
		
		void hook(IEditorPart editor, ValidationContext vctx) {
			contexts.put(editor, vctx);
			IWorkbenchPage page = editor.getSite().getPage();
			if (page != null) {
				if (pages.add(page)) {
					page.addPartListener(this);
				}
			}
		}
	}
	
	/**
	 * Base for both context kinds: dispose does nothing and no image validator is supplied unless
	 * a subclass overrides them.
	 */
	private static abstract class ValidationContext {
		
		ValidationContext() {
			super();
		}
		
		abstract AppDescriptor getModel();
		abstract IPathResolver getPathResolver();
		abstract TextLocationResolver getTextLocator();
		abstract Executor getExecutor();
		abstract ISDKKind getSDKKind();
		
		ImageValidator getImageValidator() {
			return null;
		}
		
		void dispose() {
			
		}
		
		/**
		 * When true, getValidationContext disposes this context and builds a new one.
		 */
		abstract boolean isStale();
	}
	
	private static class SimpleValidationContext extends ValidationContext {
		private IBlackBerryTabletSDKDescriptor sdk;
		private IPathResolver pathResolver;
		
		/**
		 * The path resolver comes from the SDK's XML helper only if the project has an SDK, its UI
		 * provider is an ISDKEditorUIProvider and the helper is non-null; in every other case a
		 * project-relative resolver is used.
		 */
		SimpleValidationContext(IFile resource) {
			super();
			Supplier<IProject> project = Suppliers.ofInstance(resource.getProject());
			sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, resource.getProject());
			if (sdk != null) {
				// query the SDK for the best matching path resolver
				ISDKUIProvider ui = ISDKUIProviderRegistry.INSTANCE.getProvider(sdk);
				if (ui instanceof ISDKEditorUIProvider) {
					IBlackBerryTabletXMLHelper helper = ((ISDKEditorUIProvider) ui).getBlackBerryTabletXMLHelper(DisplayUtil.getActiveShellProvider());
					if (helper != null) {
						pathResolver = helper.getPathResolver(project);
					}
				}
			}
			if (pathResolver == null) {
				pathResolver = new ProjectRelativePathResolver(project);
			}
		}
		
		@Override
		IPathResolver getPathResolver() {
			return pathResolver;
		}
		
		@Override
		AppDescriptor getModel() {
			return null;
		}
		
		@Override
		TextLocationResolver getTextLocator() {
			return null;
		}
		
		@Override
		Executor getExecutor() {
			return null;
		}
		
		@Override
		ISDKKind getSDKKind() {
			return sdk == null? null : sdk.getPlatformKind();
		}
		
		@Override
		boolean isStale() {
			// Because the context is rebuilt on every lookup, the SDK registry and UI provider
			// lookups in the constructor are repeated each time too.
			return true;
		}
	}

	/**
	 * Reads everything from a live editor; the model supplier asks the editor on each call, so a
	 * model the editor has replaced is seen at once.
	 */
	static class EditorValidationContext extends ValidationContext {
		final BBTXMLEditor editor;
		private Supplier<AppDescriptor> model;
		private Supplier<IProject> project;
		private IPathResolver pathResolver;
		private SWTImageValidator imageValidator;
		
		ProblemManager problemManager;
		
		
		EditorValidationContext(BBTXMLEditor editor) {
			super();
			if (editor == null) { throw new IllegalArgumentException("editor cannot be null"); }
			this.editor = editor;
			this.project = new EditorProjectSupplier(editor);
			// supplies the editor's current app descriptor model
			this.model = new Supplier<AppDescriptor>() {
				@Override
				public AppDescriptor get() {
					return EditorValidationContext.this.editor.getAppDescriptor();
				}
			};
			this.pathResolver = editor.getEditorHelper().getPathResolver(project);
			// Images are validated on the editor's display, with paths resolved through a
			// composition of the helper's resolver and an asset-based resolver over the live
			// model.
			this.imageValidator = new SWTImageValidator(
					editor.getSite().getShell().getDisplay(), 
					PathResolvers.compose(
							pathResolver, 
							new AssetBasedPathResolver(model))
					);
			this.problemManager = editor.getProblemManager();
		}

		@Override
		void dispose() {
			// Runs when this context is found stale or its editor closes.
			imageValidator.dispose();
		}
		
		@Override
		AppDescriptor getModel() {
			return model.get();
		}

		@Override
		IPathResolver getPathResolver() {
			return pathResolver;
		}

		@Override
		TextLocationResolver getTextLocator() {
			return editor.getDocument();
		}

		@Override
		ImageValidator getImageValidator() {
			return imageValidator;
		}
		
		@Override
		Executor getExecutor() {
			// A new wrapper executor is built on each call; every task it receives is wrapped
			// before being passed to the adaptive UI executor.
			return Executors2.wrap(
					UIExecutors.adaptive(), 
					// skips validation tasks once the editor is gone
					new Function<Runnable, Runnable>() {
						@Override
						public Runnable apply(final Runnable task) {
							return new Runnable() {
								@Override
								public void run() {
									// The check is made when the task runs, not when it is queued,
									// because a task queued before the editor closed may run
									// after.
									if (!editor.isDisposed()) {
										task.run();
									}
								}
							};
						}
					}
					);
		}

		@Override
		boolean isStale() {
			// Stale when the editor is disposed, when it has no model, or when the model is an
			// unresolved EMF proxy; for example, a live editor whose model is null still counts as
			// stale.
			boolean isStale = editor.isDisposed();
			if (!isStale) {
				AppDescriptor appDescriptor = model.get();
				isStale = appDescriptor != null? appDescriptor.eIsProxy() : true;
			}
			return isStale;
		}
		
		@Override
		ISDKKind getSDKKind() {
			return editor.getSDK().getPlatformKind();
		}
	}
}

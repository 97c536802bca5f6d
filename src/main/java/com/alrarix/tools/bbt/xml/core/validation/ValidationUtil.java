/*
 * Runs descriptor validation for a workspace file and replaces the file's problem markers with the
 * result. A contributed IValidationContextProvider is found once through the extension registry
 * and then cached. It supplies the model to validate, the validation context, a text location
 * resolver and an optional executor. Without a contribution, a default provider validates the
 * saved file with paths relative to its project. prepare asks the provider on the calling thread
 * and returns a task; validate runs that task at once, and asyncValidate runs it in a workspace
 * job.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.core.model.ProjectRelativePathResolver;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;

/**
 * Validates descriptor files and replaces their problem markers.
 */
public final class ValidationUtil {

    /** The extension point of the {@link IValidationContextProvider} (element with a "class"). */
    private static final String EXTENSION_POINT = "com.alrarix.tools.bbt.xml.core.validationContextProviders"; //$NON-NLS-1$

    /**
     * Set by getProvider on first use and kept for the life of the class; read and written only
     * under that method's class lock.
     */
    private static IValidationContextProvider provider;

    private ValidationUtil() {
        // not instantiable
    }

    /** Validates the file now (or through the provider's executor). */
    public static void validate(IFile file) {
        // The provider is queried here on the caller's thread; the returned task then validates
        // directly or hands the work to the provider's executor.
        prepare(file).run();
    }

    /** Validates the file in a workspace job; the provider is asked at once, on this thread. */
    public static void asyncValidate(IFile file) {
        // Prepared before the job exists, so every provider query happens on the calling thread
        // and only the validation itself runs in the job.
        final Runnable task = prepare(file);
        new WorkspaceJob(NLS.bind(Messages.ValidationUtil_job, file.getFullPath())) {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) {
                task.run();
                // Validation failures are logged inside the task, so the job always reports
                // success.
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    /**
     * Takes the input, context, text resolver and executor from the provider; the returned task
     * validates the input, or else the file's saved text, and replaces the file's markers.
     */
    private static Runnable prepare(final IFile file) {
        // All four provider queries happen now, before the task is built, so they reflect the file
        // at call time rather than when the task later runs.
        IValidationContextProvider contextProvider = getProvider();
        final EObject input = contextProvider.provideValidationInput(file);
        // A fresh context for each call, which the provider fills in; the default provider adds a
        // PathResolver for the file's project.
        final Map<Object, Object> context = new HashMap<Object, Object>();
        contextProvider.updateValidationContext(file, context);
        final TextLocationResolver text = contextProvider.getTextLocationResolver(file);
        final Executor executor = contextProvider.getValidationExecutor(file);
        final Runnable validation = new Runnable() {
            @Override
            public void run() {
                try {
                    // A provider-supplied model takes precedence, and its diagnostics are placed
                    // with the provider's text resolver, which may be null.
                    if (input != null) {
                        ValidationProblemMarker.replaceMarkers(file,
                                BBTXMLDiagnostician.INSTANCE.validate(input, context), text);
                    } else if (file.exists()) {
                        validateSaved(file, context);
                    }
                } catch (CoreException | IOException e) {
                    ILog.of(ValidationUtil.class).error(e.getMessage(), e);
                }
            }
        };
        return new Runnable() {
            @Override
            public void run() {
                // A null executor, as the default provider returns, means validating on whichever
                // thread runs this task.
                if (executor == null) {
                    validation.run();
                } else {
                    executor.execute(validation);
                }
            }
        };
    }

    /** Loads the file's text into a private model, with text ranges, and validates that. */
    private static void validateSaved(IFile file, Map<Object, Object> context) throws CoreException, IOException {
        // The text is read once and used both for parsing and for the line-to-offset document, so
        // marker positions match exactly what was parsed.
        String content = file.readString();
        SavedText text = new SavedText(new Document(content));
        Map<Object, Object> options = new HashMap<Object, Object>();
        // The same SavedText object goes under both option keys and is also the resolver passed to
        // replaceMarkers.
        options.put("com.alrarix.tools.bbt.apdescriptor:text_location_resolver", text); //$NON-NLS-1$
        options.put("com.alrarix.tools.bbt.apdescriptor:range_factory", text); //$NON-NLS-1$
        // A new manager for each call, so this model is private to the call and shares no state
        // with other models of the same file.
        IAppDescriptorModelReference model = new AppDescriptorModelManager().getModel(file);
        try {
            // With a source, the load drops any earlier contents first; since no executor is set
            // on this reference, it runs here, and failures that are not parse errors are thrown
            // to this method.
            model.reload(new InputSource(new StringReader(content)), options);
            EObject root = model.getAppDescriptor();
            // When the loaded contents hold no AppDescriptor, nothing is validated and the file's
            // markers are left as they were.
            if (root != null) {
                ValidationProblemMarker.replaceMarkers(file, BBTXMLDiagnostician.INSTANCE.validate(root, context), text);
            }
        } finally {
            // This is the model's only reference, so releasing it unloads the resource and removes
            // it from the manager's resource set.
            model.release();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one provider. The first contribution
     * that instantiates wins; one whose class fails to load is logged, and the next is tried.
     */
    private static synchronized IValidationContextProvider getProvider() {
        if (provider == null) {
            IExtensionRegistry registry = RegistryFactory.getRegistry();
            // With no registry available, no contribution is searched for and the default provider
            // is used.
            if (registry != null) {
                for (IConfigurationElement next : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
                    try {
                        provider = (IValidationContextProvider) next.createExecutableExtension("class"); //$NON-NLS-1$
                        break;
                    } catch (CoreException e) {
                        ILog.of(ValidationUtil.class).log(e.getStatus());
                    }
                }
            }
            if (provider == null) {
                // The default is cached as well, so the registry is never consulted again, even if
                // a contribution appears later.
                provider = new DefaultProvider();
            }
        }
        return provider;
    }

    /** Used when none is contributed: the saved file, with paths relative to its project. */
    private static final class DefaultProvider implements IValidationContextProvider {
        @Override
        public EObject provideValidationInput(IFile resource) {
            return null;
        }

        @Override
        public TextLocationResolver getTextLocationResolver(IFile resource) {
            return null;
        }

        @Override
        public Executor getValidationExecutor(IFile resource) {
            return null;
        }

        @Override
        public void updateValidationContext(IFile resource, Map<Object, Object> context) {
            // A new resolver on each call, bound to the project of the file being validated, so
            // relative paths resolve against that file's own project.
            context.put(PathResolver.class, PathResolvers.adapt(
                    new ProjectRelativePathResolver(Suppliers.ofInstance(resource.getProject()))));
        }
    }

    /** Text locations and ranges in a file's saved text. */
    static final class SavedText implements TextLocationResolver, LocationAdapter.Range.Factory {
        /**
         * IDocument numbers lines from zero, so line arguments are taken in that form.
         */
        private final IDocument document;

        SavedText(IDocument document) {
            this.document = document;
        }

        @Override
        public int getOffsetOf(int line, int column) {
            try {
                return document.getLineOffset(line) + column;
            } catch (BadLocationException e) {
                return 0;
            }
        }

        @Override
        public int getLengthOfLine(int line) {
            try {
                // The length leaves out the line delimiter; an unknown line gives 0.
                return document.getLineInformation(line).getLength();
            } catch (BadLocationException e) {
                return 0;
            }
        }

        @Override
        public LocationAdapter.Range createRange(EObject target) {
            // Each request gets a new, empty position; the target and the feature are not used.
            return new TextRange();
        }

        @Override
        public LocationAdapter.Range createRange(EObject target, EStructuralFeature property) {
            return new TextRange();
        }
    }

    /** A range that is not kept up to date: the saved text does not change. */
    static final class TextRange extends Position implements LocationAdapter.Range {
    }
}

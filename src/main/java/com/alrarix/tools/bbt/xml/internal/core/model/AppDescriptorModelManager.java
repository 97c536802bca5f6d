/*
 * Shares one loaded descriptor model per URI among any number of clients, each holding its own
 * Reference. getModel creates a SharedModel on the first request and adds its resource to one
 * resource set; the last release unloads it and forgets the URI. Loads and saves go through a
 * Reference, which runs them on its optional executor. The SharedModel records parse diagnostics
 * and sends LOADED, RELOADED and DIRTY_CHANGED events to every reference, and each reference
 * delivers them to its own listeners on its own executor. The models lock guards membership, and
 * each SharedModel's own lock serializes its loads.
 */
package com.alrarix.tools.bbt.xml.internal.core.model;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorResourceFactoryImpl;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorModelEvent;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelListener;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ILog;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.xml.sax.InputSource;

/**
 * Keeps one model per URI in its own resource set, as long as references to it are held. The
 * resource tracks modification, so edits to the model make it dirty.
 */
public class AppDescriptorModelManager implements IAppDescriptorModelManager {
    /**
     * Shared by all models of this manager; resources are added and removed only under the models
     * lock.
     */
    private final ResourceSet resourceSet = new ResourceSetImpl();
    /** Guards itself, the resource set and the references of every model. */
    private final Map<URI, SharedModel> models = new HashMap<URI, SharedModel>();

    public AppDescriptorModelManager() {
        super();
    }

    @Override
    public IAppDescriptorModelReference getModel(URI uri) {
        // Lookup, creation and adding the reference happen under one lock, so a concurrent last
        // release cannot remove the model in between.
        synchronized (models) {
            SharedModel model = models.get(uri);
            if (model == null) {
                model = new SharedModel(uri);
                models.put(uri, model);
            }
            // Every call gives a new handle, even for a URI already open, and each handle must be
            // released on its own.
            Reference result = new Reference(model);
            model.references.add(result);
            return result;
        }
    }

    @Override
    public IAppDescriptorModelReference getModel(IFile file) {
        // Built from the encoded workspace path, so the same file always maps to the same key.
        return getModel(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
    }

    /** A model with its references; as an adapter on the resource it reports dirty changes. */
    private final class SharedModel extends AdapterImpl {
        final AppDescriptorResource resource;
        /**
         * Copy-on-write, so fire and save can iterate without the models lock while references
         * come and go.
         */
        final List<Reference> references = new CopyOnWriteArrayList<Reference>();
        /**
         * Starts as OK and is replaced after every load attempt, including one that failed with
         * parse errors.
         */
        Diagnostic parseDiagnostic = Diagnostic.OK_INSTANCE;
        /**
         * Decides whether a finished load is reported as LOADED, the first time, or as RELOADED
         * afterwards.
         */
        boolean loadedBefore;
        /** Set while (re)loading, which changes the modified flag on its own. */
        boolean loading;

        SharedModel(URI uri) {
            // Called under the models lock from getModel, so adding to the shared resource set is
            // guarded.
            resource = (AppDescriptorResource) new AppDescriptorResourceFactoryImpl().createResource(uri);
            resourceSet.getResources().add(resource);
            resource.setTrackingModification(true);
            // Attaching itself as an adapter lets notifyChanged see every flip of the resource's
            // modified flag.
            resource.eAdapters().add(this);
        }

        @Override
        public void notifyChanged(Notification msg) {
            // Only real flips outside a load count; load works out and reports its own net change.
            if (!loading && msg.getFeatureID(Resource.class) == Resource.RESOURCE__IS_MODIFIED
                    && msg.getOldBooleanValue() != msg.getNewBooleanValue()) {
                fire(AppDescriptorModelEvent.DIRTY_CHANGED);
            }
        }

        /**
         * Loads the resource, from the source if given, else from its URI. Parse errors are kept
         * for the diagnostic; other failures are thrown. Listeners are told afterwards.
         */
        void load(InputSource source, Map<?, ?> options) throws IOException {
            int type;
            boolean dirty;
            synchronized (this) {
                boolean wasDirty = resource.isModified();
                loading = true;
                try {
                    // With a source, the old contents are unloaded first so the given text
                    // replaces them; without one, the resource loads from its URI.
                    if (source != null) {
                        resource.unload();
                        resource.load(source, options);
                    } else {
                        resource.load(options);
                    }
                } catch (IOException e) {
                    if (resource.getErrors().isEmpty()) {
                        throw e;
                    }
                } finally {
                    // After a load from text, the modified flag is put back to its earlier value,
                    // so replacing the contents does not change the dirty state by itself.
                    if (source != null) {
                        resource.setModified(wasDirty);
                    }
                    loading = false;
                }
                // Built from the resource's errors and also its warnings, since the second
                // argument is true.
                parseDiagnostic = EcoreUtil.computeDiagnostic(resource, true);
                type = loadedBefore ? AppDescriptorModelEvent.RELOADED : AppDescriptorModelEvent.LOADED;
                loadedBefore = true;
                // The flag is compared with its value before loading, because notifyChanged
                // ignored every change while loading was set.
                dirty = resource.isModified() != wasDirty;
            }
            // Events are fired after leaving this model's lock, so listeners run without holding
            // it.
            fire(type);
            if (dirty) {
                fire(AppDescriptorModelEvent.DIRTY_CHANGED);
            }
        }

        void save() throws IOException {
            // The first reference with a save handler takes over the save entirely; the resource
            // is written directly only when no reference has one.
            for (Reference next : references) {
                Supplier<? extends Runnable> handler = next.saveHandler;
                if (handler != null) {
                    handler.get().run();
                    return;
                }
            }
            resource.save(null);
        }

        void fire(int type) {
            for (Reference next : references) {
                next.tell(type);
            }
        }
    }

    /** One client's handle; it tells its own listeners, through its own executor. */
    private final class Reference implements IAppDescriptorModelReference {
        private final SharedModel model;
        private final List<IAppDescriptorModelListener> listeners = new CopyOnWriteArrayList<IAppDescriptorModelListener>();
        private volatile Executor executor;
        volatile Supplier<? extends Runnable> saveHandler;
        /**
         * Read and written only under the models lock, so a second release does nothing.
         */
        private boolean released;

        Reference(SharedModel model) {
            this.model = model;
        }

        @Override
        public Resource get() {
            return model.resource;
        }

        @Override
        public void release() {
            synchronized (models) {
                if (!released) {
                    released = true;
                    // Listeners are cleared first, so no further events are handed to this client
                    // even while other references keep the model.
                    listeners.clear();
                    model.references.remove(this);
                    // Last reference: the model is forgotten, its adapter is removed before
                    // unloading so the unload fires no events, and the resource leaves the set; a
                    // later getModel starts afresh.
                    if (model.references.isEmpty()) {
                        models.remove(model.resource.getURI());
                        model.resource.eAdapters().remove(model);
                        model.resource.unload();
                        resourceSet.getResources().remove(model.resource);
                    }
                }
            }
        }

        @Override
        public void setExecutor(Executor executor) {
            // Null means listener calls and load or save tasks run on the calling thread.
            this.executor = executor;
        }

        @Override
        public void setSaveHandler(Supplier<? extends Runnable> saveHandler) {
            // Read by SharedModel.save, which looks across all references of the model.
            this.saveHandler = saveHandler;
        }

        @Override
        public void addAppDescriptorModelListener(IAppDescriptorModelListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeAppDescriptorModelListener(IAppDescriptorModelListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void reload(final InputSource source, final Map<?, ?> options) throws IOException {
            perform(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    model.load(source, options);
                    return null;
                }
            });
        }

        @Override
        public void load(final Map<?, ?> options) throws IOException {
            perform(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    // Only the first load through any reference reads the URI; later calls do
                    // nothing.
                    if (!model.resource.isLoaded()) {
                        model.load(null, options);
                    }
                    return null;
                }
            });
        }

        @Override
        public void save() throws IOException {
            perform(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    model.save();
                    return null;
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return model.resource.isLoaded();
        }

        @Override
        public boolean exists() {
            // Asks the resource set's URI converter about the URI's target, whether or not the
            // model is loaded.
            return resourceSet.getURIConverter().exists(model.resource.getURI(), null);
        }

        @Override
        public void markDirty() {
            // If the flag was off, this flip reaches notifyChanged and DIRTY_CHANGED goes to every
            // reference.
            model.resource.setModified(true);
        }

        @Override
        public boolean isDirty() {
            return model.resource.isModified();
        }

        @Override
        public AppDescriptor getAppDescriptor() {
            // Returns the first AppDescriptor among the root contents, or null when nothing is
            // loaded or no root has that type.
            for (EObject next : model.resource.getContents()) {
                if (next instanceof AppDescriptor) {
                    return (AppDescriptor) next;
                }
            }
            return null;
        }

        @Override
        public Diagnostic getParseDiagnostic() {
            return model.parseDiagnostic;
        }

        /** Tells the listeners through the executor. */
        void tell(int type) {
            // With no listeners, no event is built and nothing goes to the executor.
            if (!listeners.isEmpty()) {
                final AppDescriptorModelEvent event = new AppDescriptorModelEvent(this, type);
                run(new Runnable() {
                    @Override
                    public void run() {
                        for (IAppDescriptorModelListener next : listeners) {
                            next.appDescriptorModelChanged(event);
                        }
                    }
                });
            }
        }

        private void run(Runnable task) {
            // Read once into a local, so a concurrent setExecutor cannot change it between the
            // null check and its use.
            Executor current = executor;
            if (current == null) {
                task.run();
            } else {
                current.execute(task);
            }
        }

        /**
         * Runs the task through the executor. A failure is thrown if the task ran at once, and
         * logged if it runs later.
         */
        private void perform(Callable<Void> task) throws IOException {
            // Wrapping the task in a future shows afterwards whether the executor ran it before
            // returning.
            ListenableFutureTask<Void> future = ListenableFutureTask.create(task);
            run(future);
            // If the task already finished, its failure reaches the caller: an IOException as it
            // is, unchecked exceptions and errors rethrown, and anything else wrapped in
            // IllegalStateException.
            if (future.isDone()) {
                try {
                    Futures.getDone(future);
                } catch (ExecutionException e) {
                    Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
                    Throwables.throwIfUnchecked(e.getCause());
                    throw new IllegalStateException(e.getCause());
                }
            } else {
                // Otherwise this method returns before the task runs, so a later failure can only
                // be logged.
                Futures.addCallback(future, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // nothing to do
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ILog.of(AppDescriptorModelManager.class).error(t.getMessage(), t);
                    }
                }, MoreExecutors.directExecutor());
            }
        }
    }
}

package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.xml.core.validation.ValidationProblemMarker;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.utils.elements.Pair;
import com.alrarix.tools.utils.ui.core.DisplayUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * A problem manager interfaces problems associated with a validation result
 * with what the {@link ProblemDecorator} expects.
 *
 */
public class ProblemManager {

	private static final Integer WARNING = Integer.valueOf(IMarker.SEVERITY_WARNING);
	private static final Integer ERROR = Integer.valueOf(IMarker.SEVERITY_ERROR);

	private final Map<IFile, Multimap<ProblemKey, Pair<Integer, String>>> cache
		= Maps.newHashMap();
	/**
	 * A one-to-one map between resources and files, used in both directions. Guava's HashBiMap
	 * rejects a put that binds a file already bound to another resource.
	 */
	private final BiMap<Resource, IFile> resources
		= HashBiMap.create();
	private final Multimap<IFile, IProblemListener> listeners
		= ArrayListMultimap.create();
	private final ProblemDecorator decorator = new ProblemDecorator();

	private Multimap<IFile, ProblemKey> transaction;

	private final IResourceChangeListener listener = new IResourceChangeListener() {
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			processChanges(event);
		}
	};

	private final String markerType;
	private final String markerElementAttribute;
	private final String markerFeatureAttribute;

	/**
	 * This is a shared mutable lookup key, reused to avoid allocation. Its fields may only be set
	 * and read while holding the cache lock.
	 */
	private final ProblemKey searchKey = new ProblemKey(null, null);

	/**
	 * Initializes me with parameters specific to where we find validation
	 * problems for (transformations of) instances of a certain type of model.
	 *
	 * @param markerType the marker type to search
	 * @param markerElementAttribute the marker attribute holding the fragment
	 *     relative URI of the problematic object
	 * @param markerFeatureAttribute the marker attribute holding the name of the
	 *     problematic feature on the object
	 */
	public ProblemManager(String markerType, String markerElementAttribute, String markerFeatureAttribute) {
		super();

		this.markerType = markerType;
		this.markerElementAttribute = markerElementAttribute;
		this.markerFeatureAttribute = markerFeatureAttribute;
	}

	/**
	 * Disposes me.
	 */
	public void dispose() {
		decorator.dispose();
	}

	/**
	 * Obtains the problem decorator.
	 *
	 * @return the problem decorator
	 */
	public ProblemDecorator getProblemDecorator() {
		return decorator;
	}

	/**
	 * Gets the highest severity of problem recorded against the specified
	 * {@code feature} of an {@code object} or {@code -1} if no problems are
	 * known.
	 *
	 * @param object the object of interest
	 * @param feature the object's feature of interest
	 *
	 * @return the highest severity of problem for the {@code object}'s
	 *       {@code feature} or {@code -1} for none
	 */
	public int getProblemSeverity(EObject object, EStructuralFeature feature) {
		int result;

		// The cache lock also guards searchKey. A nested lock on cache by the same thread is
		// allowed because monitors are reentrant.
		synchronized (cache) {
			searchKey.object = object;
			searchKey.feature = feature;
			result = getProblemSeverity(searchKey);
		}

		return result;
	}

	/**
	 * Gets the highest severity of problem recorded against the specified
	 * {@code key} or {@code -1} if no problems are known.
	 *
	 * @param key the problem key of interest
	 *
	 * @return the highest severity of problem for the {@code object}'s
	 *       {@code feature} or {@code -1} for none
	 */
	public int getProblemSeverity(ProblemKey key) {
		int result = -1;

		Resource res = key.getObject().eResource();

		synchronized (cache) {
			IFile file = resources.get(res);

			if (file != null) {
				final Multimap<ProblemKey, Pair<Integer, String>> severities = cache.get(file);

				if (severities != null) {
					for (Pair<Integer, String> next : severities.get(key)) {
						result = Math.max(result, next.getFirst());
					}
				}
			}
		}

		return result;
	}

	public Collection<Integer> getAllSeverities(EObject object, EStructuralFeature feature) {
		Collection<Integer> result = Collections.emptySet();

		Resource res = object.eResource();

		synchronized (cache) {
			IFile file = resources.get(res);

			if (file != null) {
				final Multimap<ProblemKey, Pair<Integer, String>> severities = cache.get(file);

				if (severities != null) {
					searchKey.object = object;
					searchKey.feature = feature;

					result = Sets.newHashSet();

					for (Pair<Integer, String> next : severities.get(searchKey)) {
						result.add(next.getFirst());
					}
				}
			}
		}

		return result;
	}

	/**
	 * Obtains the list of problems detected on the specified {@code object}'s
	 * {@code feature}.
	 *
	 * @param object the object of interest
	 * @param feature the object's feature of interest
	 *
	 * @return the {@code object}'s {@code feature}'s problems
	 */
	public Collection<Pair<Integer, String>> getProblems(EObject object, EStructuralFeature feature) {
		Collection<Pair<Integer, String>> result;

		synchronized (cache) {
			searchKey.object = object;
			searchKey.feature = feature;
			result = getProblems(searchKey);
		}

		return result;
	}

	/**
	 * Obtains the list of problems detected on the specified {@code key} object
	 * and feature.
	 *
	 * @param key the key of interest
	 *
	 * @return the problems
	 */
	public Collection<Pair<Integer, String>> getProblems(ProblemKey key) {
		Collection<Pair<Integer, String>> result = Collections.emptyList();

		Resource res = key.getObject().eResource();

		synchronized (cache) {
			IFile file = resources.get(res);

			if (file != null) {
				final Multimap<ProblemKey, Pair<Integer, String>> severities = cache.get(file);

				if (severities != null) {
					// A copy: the multimap's view of a key follows the key, and searchKey is reused.
					result = ImmutableList.copyOf(severities.get(key));
					if (result == null) {
						result = Collections.emptyList();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the highest severity, or -1 for an empty collection. It stops at the first error;
	 * for example, [1, 2, 1] yields 2 after two elements.
	 */
	static int max(Collection<Integer> severities) {
		int result = -1;

		for (Integer next : severities) {
			if (result >= next) {
				// Already have a more severe problem
				continue;
			}

			result = next;

			if (result >= IMarker.SEVERITY_ERROR) {
				// there is none more severe than an error
				break;
			}
		}

		return result;
	}

	/**
	 * Attaches to a resource so that I can process its problem markers.
	 *
	 * @param resource the resource of interest
	 * @param file the resource's underlying file
	 *
	 * @throws CoreException if unable to read problem markers
	 */
	public void attach(Resource resource, IFile file) throws CoreException {
		synchronized (cache) {
			Object displaced = resources.put(resource, file);

			// Re-attaching replaces any earlier problems for the file with a fresh, empty
			// multimap.
			cache.put(file, ArrayListMultimap.<ProblemKey, Pair<Integer, String>>create());
			if (file.exists()) {
				addNew(resource, file);
			}

			// The workspace listener is registered only when the first resource is attached. Files
			// that only have injected problems do not count. When the resource was already attached,
			// the listener is already registered.
			if ((displaced == null) && (resources.size() == 1)) {
				// This is the first entry.  Make sure we are registered for resource changes
				file.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
			}
		}
	}

	/**
	 * Detaches from a resource, no longer tracking its problem markers.
	 *
	 * @param resource the resource of interest
	 */
	public void detach(Resource resource) {
		synchronized (cache) {
			IFile file = resources.remove(resource);
			if (file != null) {
				Object removed = cache.remove(file);
				// The listener is unregistered only when the last attached file is removed.
				if ((removed != null) && resources.isEmpty()) {
					// This is the last entry.  Unregister for resource changes
					file.getWorkspace().removeResourceChangeListener(listener);
				}
			}
		}
	}

	private void addNew(Resource res, IFile file)
			throws CoreException {
		// Only this file's own markers are read (DEPTH_ZERO), including subtypes of markerType.
		IMarker[] markers = file.findMarkers(markerType, true, IResource.DEPTH_ZERO);
		final Multimap<ProblemKey, Pair<Integer, String>> severities = cache.get(file);

		for (IMarker next : markers) {
			String uriFragment = next.getAttribute(markerElementAttribute, null);
			if (uriFragment != null) {
				int severity = next.getAttribute(IMarker.SEVERITY, 0);
				// Markers with severity 0 or lower (such as info), a missing element attribute, or
				// an unresolved fragment are ignored.
				if (severity > 0) {
					EObject object = res.getEObject(uriFragment);
					if (object != null) {
						EStructuralFeature feature = null;

						String featureName = next.getAttribute(markerFeatureAttribute, null);
						if (featureName != null) {
							// A missing or unknown feature name leaves feature null, which records
							// the problem against the whole object.
							feature = object.eClass().getEStructuralFeature(featureName);
						}

						severities.put(new ProblemKey(object, feature), Pair.of(severity, next.getAttribute(IMarker.MESSAGE, "")));
					}
				}
			}
		}
	}

	/**
	 * Begins a series of problem updates as a transaction.  Notifications of
	 * problem changes are deferred until the transaction is closed.
	 */
	public void openTransaction() {
		synchronized (cache) {
			if (transaction != null) {
				throw new IllegalStateException("Transaction already open."); //$NON-NLS-1$
			}

			transaction = HashMultimap.create();
		}
	}

	/**
	 * Completes a transaction of changed problems and posts notifications of
	 * those changes.
	 */
	public void closeTransaction() {
		Multimap<IFile, ProblemKey> affectedObjects;
		synchronized (cache) {
			if (transaction == null) {
				throw new IllegalStateException("Transaction not open."); //$NON-NLS-1$
			}

			affectedObjects = transaction;
			transaction = null;
		}

		maybePostProblemChanges(affectedObjects);
	}

	/**
	 * Processes a {@code resource} change by updating my cache of problems on
	 * resources that I recognize and posting a problem state change event to
	 * problem state listeners.
	 *
	 * @param event a resource change event that may include problem marker
	 *     changes for one or more resources
	 */
	void processChanges(final IResourceChangeEvent event) {
		final boolean isTransaction;
		final Multimap<IFile, ProblemKey> affectedObjects;

		synchronized (cache) {
			isTransaction = transaction != null;
			// Inside a transaction, changes accumulate in the transaction map and are posted by
			// closeTransaction(). Otherwise they are posted right after the lock is released.
			affectedObjects = isTransaction ? transaction : HashMultimap.<IFile, ProblemKey>create();

			try {
				event.getDelta().accept(new IResourceDeltaVisitor() {
					@Override
					public boolean visit(IResourceDelta delta) throws CoreException {
						boolean result = true;

						IResource ires = delta.getResource();
						// Only attached files whose marker set changed are rescanned. Every other
						// delta is still visited so that child resources are reached.
						if ((ires.getType() == IResource.FILE) && (delta.getMarkerDeltas().length > 0)) {
							IFile file = (IFile) ires;
							Resource res = resources.inverse().get(ires);
							if (res != null) {
								if (cache.containsKey(ires)) {
									// All previously cached keys are reported as affected before
									// the cache is cleared. Objects whose problems disappeared
									// then still get a refresh.
									affectedObjects.putAll(file, cache.get(ires).keys());
									cache.get(ires).clear();
								}
								for (IMarker next : ires.findMarkers(markerType, true, IResource.DEPTH_ZERO)) {
									String uriFragment = next.getAttribute(markerElementAttribute, null);
									if (uriFragment != null) {
										// Only warning and error severities are kept.
										// getSeverityInstance returns null for any other value.
										Integer severity = getSeverityInstance(next.getAttribute(IMarker.SEVERITY, 0));
										if (severity != null) {
											EObject object = res.getEObject(uriFragment);
											if (object != null) {
												EStructuralFeature feature = null;

												String featureName = next.getAttribute(markerFeatureAttribute, null);
												if (featureName != null) {
													feature = object.eClass().getEStructuralFeature(featureName);
												}

												ProblemKey key = new ProblemKey(object, feature);
												affectedObjects.put(file, key);

												cache.get(ires).put(key, Pair.of(severity, next.getAttribute(IMarker.MESSAGE, "")));
											}
										}
									}
								}
								result = true;
							}
						}

						return result;
					}
				});
			} catch (CoreException e) {
				BBTXMLUIPlugin.log(e.getStatus());
			}
		}

		if (!isTransaction) {
			maybePostProblemChanges(affectedObjects);
		}
	}

	/**
	 * Injects problems detected from a validation diagnostic into my problem cache, recording
	 * them against the appropriate resources.
	 *
	 * @param diagnostic the diagnostic whose problems to inject
	 */
	public void injectProblems(Diagnostic diagnostic) {
		final boolean isTransaction;
		final Multimap<IFile, ProblemKey> affectedObjects;

		synchronized (cache) {
			isTransaction = transaction != null;
			affectedObjects = isTransaction ? transaction : HashMultimap.<IFile, ProblemKey>create();

			// Files whose previous problems were already cleared by this injection
			final Set<IFile> cleared = Sets.newHashSet();

			for (Diagnostic problem : diagnostic.getChildren()) {
				if (problem.getSeverity() > Diagnostic.OK) {
					ProblemKey key = getProblemKey(problem);

					if (key != null) {
						IFile ires = ValidationProblemMarker.toIFile(key.getObject().eResource().getURI());
						if (ires != null) {
							// A file's previous problems are cleared once per injection, when its
							// first problem is met. Files with no problems in this diagnostic keep
							// their cached problems.
							if (cleared.add(ires)) {
								if (cache.containsKey(ires)) {
									affectedObjects.putAll(ires, cache.get(ires).keys());
									cache.get(ires).clear();
								} else {
									// A file not yet in the cache gets an entry here even when it
									// is not attached. This does not register the workspace
									// listener.
									cache.put(ires, ArrayListMultimap.<ProblemKey, Pair<Integer, String>>create());
								}
							}

							Integer severity = getSeverityInstance(ValidationProblemMarker.toMarkerSeverity(problem.getSeverity()));
							if (severity != null)
							{
								affectedObjects.put(ires, key);
								cache.get(ires).put(key, Pair.of(severity, problem.getMessage()));
							}
						}
					}
				}
			}
		}

		if (!isTransaction) {
			maybePostProblemChanges(affectedObjects);
		}
	}

	public static ProblemKey getProblemKey(Diagnostic problem) {
		ProblemKey result = null;

		// Only the first Setting or EObject in the data is considered. If it is a proxy, the
		// result is null and later data is not examined.
		for (Object next : problem.getData()) {
			if (next instanceof EStructuralFeature.Setting) {
				EStructuralFeature.Setting setting = (EStructuralFeature.Setting) next;
				if (!setting.getEObject().eIsProxy()) {
					result = new ProblemKey(setting.getEObject(), setting.getEStructuralFeature());
				}
				break;
			} else if (next instanceof EObject) {
				EObject object = (EObject) next;
				if (!object.eIsProxy()) {
					result = new ProblemKey(object, null);
				}
				break;
			}
		}
		return result;
	}

	private void maybePostProblemChanges(final Multimap<IFile, ? extends ProblemKey> affectedObjects) {
		if (!affectedObjects.isEmpty()) {
			// Notification runs outside the cache lock, one event per affected file.
			DisplayUtil.run(new Runnable() {
				@Override
                public void run() {
					for (IFile next : affectedObjects.keySet()) {
						fireProblemChange(next, affectedObjects.get(next));
					}
				}
			});
		}
	}

	static Integer getSeverityInstance(int severity) {
		Integer result = null;

		switch (severity) {
		case IMarker.SEVERITY_WARNING:
			result = WARNING;
			break;
		case IMarker.SEVERITY_ERROR:
			result = ERROR;
			break;
		}

		return result;
	}

	/**
	 * Adds a listener to problem state changes of a file, as recorded in
	 * resource problem markers.
	 *
	 * @param file the file of which to listen for changes in problems
	 * @param listener the listener to add
	 */
	public void addProblemListener(IFile file, IProblemListener listener) {
		synchronized (listeners) {
			// The check is needed because ArrayListMultimap allows duplicates. Without it, a
			// listener added twice would receive every event twice.
			if (!listeners.containsEntry(file, listener)) {
				listeners.put(file, listener);
			}
		}
	}

	/**
	 * Removes a listener of problem state changes.
	 *
	 * @param file the file for which to remove the {@code listener}
	 * @param listener the listener to remove
	 */
	public void removeProblemListener(IFile file, IProblemListener listener) {
		synchronized (listeners) {
			listeners.remove(file, listener);
		}
	}

	/**
	 * Fires a problem change event for the {@code file} concerning
	 * {@code affectedObjects}.
	 *
	 * @param file the file of the objects whose problem states changed
	 * @param affectedObjects the problem objects that changed
	 */
	protected void fireProblemChange(IFile file, Iterable<? extends ProblemKey> affectedObjects) {
		final ProblemChangeEvent event = new ProblemChangeEvent(this, affectedObjects);

		// We have an internal listener that decorates my labels
		decorator.problemStateChanged(event);

		final List<IProblemListener> listeners;
		synchronized (this.listeners) {
			// The listeners are copied under the lock so they may add or remove listeners during
			// dispatch. A failing listener is logged, and the others are still called.
			listeners = ImmutableList.copyOf(this.listeners.get(file));
		}

		for (IProblemListener next : listeners) {
			try {
				next.problemStateChanged(event);
			} catch (Exception e) {
				BBTXMLUIPlugin.error(
						"Uncaught exception in problem state listener.", e);
			}
		}
	}

	//
	// Nested types
	//

	/**
	 * A hashCode and equals-safe key for problems in a cache, consisting of an
	 * {@link EObject} and an optional {@link EStructuralFeature} in that EObject.
	 *
	 */
	public static final class ProblemKey {
		EObject object;
		EStructuralFeature feature;

		ProblemKey(EObject object, EStructuralFeature feature) {
			super();

			this.object = object;
			this.feature = feature;
		}

		public EObject getObject() {
			return object;
		}

		public EStructuralFeature getFeature() {
			return feature;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = (o instanceof ProblemKey);

			if (result) {
				ProblemKey other = (ProblemKey) o;
				// Equality is by identity of both the object and the feature. A null feature
				// stands for the object as a whole and never equals a feature-specific key.
				return (other.object == object) && (other.feature == feature);
			}

			return result;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(object, feature);
		}

		/**
		 * This function maps keys to their objects, for example to turn affected keys into the
		 * elements to refresh.
		 */
		public static Function<ProblemKey, EObject> targetFunction() {
			return new Function<ProblemKey, EObject>() {
				@Override
                public EObject apply(ProblemKey input) {
					return input.object;
				}
			};
		}
	}
}

package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.elements.Pair;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Label decorator that decorates problem markers on the tooltip and
 * icon of the label provider it decorates. I effectively provide UI for validation
 * results.
 *
 */
public class ProblemDecorator implements ILabelDecorator, IProblemListener {

	/**
	 * Holds only the problems from the latest ProblemChangeEvent, keyed by the adapted EObject.
	 * Each value pairs a marker severity (1 warning, 2 error) with its message.
	 */
	private final Multimap<EObject, Pair<Integer, String>> problems
		= ArrayListMultimap.create();

	private final ISharedImages images;
	private final ResourceManager resources;
	private final CopyOnWriteArrayList<IAdapterFactory> adapterFactories
        = new CopyOnWriteArrayList<IAdapterFactory>();

	final ListenerList listeners = new ListenerList();

	/**
	 * Initializes me.
	 */
	public ProblemDecorator() {
		super();

		resources = new LocalResourceManager(JFaceResources.getResources());

		images = PlatformUI.getWorkbench().getSharedImages();
	}

	/**
	 * Does not decorate the label text.
	 *
	 * @return the {@code text}
	 *
	 * @see ILabelDecorator#decorateText(String, Object)
	 */
	@Override
    public String decorateText(String text, Object element) {
		return text;
	}

	/**
	 * Decorates the {@code image} with a problem marker if the {@code element}
	 * is in an invalid state.
	 */
	@Override
    public Image decorateImage(Image image, Object element) {
		Image result = image;

		if (result != null) {
			EObject object = adapt(element, EObject.class);

			ImageDescriptor overlayDesc = null;

			if (object != null) {
				switch (getSeverity(object)) {
				case IMarker.SEVERITY_WARNING:
					overlayDesc = images.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_WARNING);
					break;
				case IMarker.SEVERITY_ERROR:
					overlayDesc = images.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_ERROR);
					break;
				}
			}

			if (overlayDesc != null) {
				DecorationOverlayIcon overlay = new DecorationOverlayIcon(
						result, overlayDesc, IDecoration.BOTTOM_LEFT);

				// The overlay image is created and cached by the local resource manager and
				// released in dispose(). Callers must not dispose the returned image.
				result = resources.get(overlay);
			}
		}

		return result;
	}

    public String getTooltipText(Object element) {
		String result = null;

		EObject object = adapt(element, EObject.class);
		if (object != null) {
			result = getProblemMessages(object);
		}

		return result;
	}

	/**
	 * Returns the highest severity recorded for the object, or -1 when there is none. -1 matches
	 * neither overlay case.
	 */
	private int getSeverity(EObject object) {
		int result = -1;

		if (problems.containsKey(object)) {
			for (Pair<Integer, String> problem : problems.get(object)) {
				result = Math.max(result, problem.getFirst());
			}
		}

		return result;
	}

	private String getProblemMessages(EObject object) {
		String result = null;

		if (problems.containsKey(object)) {
			final Collection<Pair<Integer, String>> problems = this.problems.get(object);
			// containsKey guarantees at least one entry here, so this branch means two or more.
			// For messages "a" and "b" the result is the count header, then a new line with " -
			// a", then a new line with " - b".
			if (problems.size() != 1) {
				StringBuilder buf = new StringBuilder();

				buf.append(NLS.bind(Messages.ProblemDecorator_tooltipCount, problems.size()));

				for (Pair<Integer, String> next : problems) {
					buf.append(StringUtil.NEWLINE).append(" - ").append(next.getSecond()); //$NON-NLS-1$
				}

				result = buf.toString();
			} else {
				// Not a list if there's just one
				result = problems.iterator().next().getSecond();
			}
		}

		return result;
	}

	/**
	 * Indicates that no property affects the decoration.
	 *
	 * @return {@code false}
	 *
	 * @see ILabelDecorator#isLabelProperty(Object, String)
	 */
	@Override
    public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/**
	 * Adds a listener on decorations.
	 *
	 * @param listener the listener to add
	 */
	@Override
    public void addListener(ILabelProviderListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener on decorations.
	 *
	 * @param listener the listener to remove
	 */
	@Override
    public void removeListener(ILabelProviderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies the listeners that the labels of the {@code elements} changed, or of all elements
	 * when {@code elements} is {@code null}.
	 */
	void fireLabelProviderChanged(Iterable<? extends EObject> elements) {
		LabelProviderChangedEvent event =
			new LabelProviderChangedEvent(
				this,
				(elements == null) ? null : Iterables.toArray(Iterables.transform(elements, unadapt()), Object.class));

		for (Object next : listeners.getListeners()) {
			// A failing listener is logged so the rest are still notified.
			try {
				((ILabelProviderListener) next).labelProviderChanged(event);
			} catch (Exception e) {
				BBTXMLUIPlugin.error(
						"Uncaught exception in label provider listener.", e);
			}
		}
	}

	/**
	 * Adds an adapter factory for adaptation of label provider elements.
	 *
	 * @param adapterFactory the factory to add
	 */
	public void addAdapterFactory(IAdapterFactory adapterFactory) {
		// The copy-on-write list lets adapt() iterate while factories are added or removed.
		// addIfAbsent keeps a factory from being consulted twice.
		adapterFactories.addIfAbsent(adapterFactory);
	}

	/**
	 * Removes an adapter factory for adaptation of label provider elements.
	 *
	 * @param adapterFactory the factory to remove
	 */
	public void removeAdapterFactory(IAdapterFactory adapterFactory) {
		adapterFactories.remove(adapterFactory);
	}

	/**
	 * Adapt a label provider element if it is not already of the requested
	 * {@code type}, using any additional adapter factories registered
	 * with this label decorator.
	 *
	 * @param o the element to adapt
	 * @param type the type to adapt as
	 *
	 * @return the adapted element
	 */
	private <T> T adapt(Object o, Class<T> type) {
		// A direct cast wins. Otherwise the factories are asked in registration order and the
		// first non-null adapter is used. Null means the element has no EObject form, and it is
		// left undecorated.
		T result = Reflector.tryCast(o, type);

		if ((result == null) && !adapterFactories.isEmpty()) {
			Iterator<IAdapterFactory> iter = adapterFactories.iterator();
			// Run until the object is adapted
			while ((result == null) && iter.hasNext()) {
				result = iter.next().getAdapter(o, type);
			}
		}

		return result;
	}

	private Object unadapt(Object o) {
		Object result = o;

		if (!adapterFactories.isEmpty()) {
			// Only factories that also implement IUnadapterFactory take part, and the first
			// non-null result wins. With no match, the object itself is returned.
			for (IUnadapterFactory next : Iterables.filter(adapterFactories, IUnadapterFactory.class)) {
				Object unadapter = next.getUnadapter(o);
				if (unadapter != null) {
					result = unadapter;
					break;
				}
			}
		}

		return result;
	}

	private Function<Object, Object> unadapt() {
		return new Function<Object, Object>() {
			@Override
            public Object apply(Object input) {
				return unadapt(input);
			}
		};
	}

	/**
	 * Handles changes in problem states.
	 */
	@Override
    public void problemStateChanged(ProblemChangeEvent event) {
		// The map is rebuilt from this event alone. Objects not named in the event lose their
		// decoration, even if they had problems before.
		problems.clear();

		ProblemManager manager = event.getSource();
		for (ProblemManager.ProblemKey next : event.getAffectedObjects()) {
			if (!next.getObject().eIsProxy()) {
				// Unresolved proxies are skipped
				problems.putAll(next.getObject(), manager.getProblems(next));
			}
		}

		// All listeners must be notified
		fireLabelProviderChanged(event.getTargetObjects());
	}

	@Override
    public void dispose() {
		resources.dispose();
	}

	//
	//  Nested types
	//

	/**
	 * A label provider delegator is designed to be a label decorator
	 * satisfying the label provider's structural requirements but for
	 * which the actual implementation is supplied dynamically.  This is
	 * useful for label providers that are composed of multiple smaller
	 * decorator implementations the selection of which changes depending
	 * on context.
	 *
	 */
	public static class Delegator extends ProblemDecorator {
		private ProblemDecorator delegate = null;

		/**
		 * Initializes me.
		 */
		public Delegator() {
			super();
		}

		/**
		 * Sets the delegate label provider.
		 *
		 * @param decorator the actual decorator or {@code null} to decorate nothing
		 */
		public void setDelegate(ProblemDecorator decorator) {
			// Listeners registered on this delegator follow the current delegate only. They are
			// removed from the old one before being added to the new one, so no listener hears
			// both.
			if (delegate != null) {
				// Syphon the listeners from the current delegate
				for (Object next : listeners.getListeners()) {
					delegate.removeListener((ILabelProviderListener) next);
				}
			}

			delegate = decorator;

			if (delegate != null) {
				// Confer our listeners to the new delegate
				for (Object next : listeners.getListeners()) {
					delegate.addListener((ILabelProviderListener) next);
				}
			}

			// The delegator fires a change of all elements so that views refresh with the new
			// delegate's decorations.
			fireLabelProviderChanged(null);
		}

		/**
		 * Decorates the {@code text} using the decorator delegate, if any.
		 *
		 * @param text the text to decorate
		 * @param element the element context of the decoration
		 *
		 * @see ProblemDecorator#decorateText(String, Object)
		 */
		@Override
		public String decorateText(String text, Object element) {
			return (delegate == null) ? text : delegate.decorateText(text, element);
		}

		/**
		 * Decorates the {@code image} using the decorator delegate, if any.
		 *
		 * @param image the image to decorate
		 * @param element the element context of the decoration
		 *
		 * @see ProblemDecorator#decorateImage(Image, Object)
		 */
		@Override
		public Image decorateImage(Image image, Object element) {
			return (delegate == null) ? image : delegate.decorateImage(image, element);
		}

		/**
		 * Gets the tooltip text for the {@code element} via the decorator delegate,
		 * if any.
		 *
		 * @param element the element for which to get a tooltip
		 *
		 * @see ProblemDecorator#getTooltipText(Object)
		 */
		@Override
		public String getTooltipText(Object element) {
			return (delegate == null) ? null : delegate.getTooltipText(element);
		}

		/**
		 * Adds a listener both to myself and my delegate.
		 *
		 * @param listener the listener to add
		 */
		@Override
		public void addListener(ILabelProviderListener listener) {
			super.addListener(listener);

			if (delegate != null) {
				delegate.addListener(listener);
			}
		}

		/**
		 * Removes a listener from both myself and my delegate.
		 *
		 * @param listener the listener to remove
		 */
		@Override
		public void removeListener(ILabelProviderListener listener) {
			super.removeListener(listener);

			if (delegate != null) {
				delegate.removeListener(listener);
			}
		}

		/**
		 * Determines whether a {@code property} affects the label
		 * of an {@code element} using the decorator delegate, if any.
		 *
		 * @param element the element of the interrogation
		 * @param property the property in question
		 *
		 * @return whether the {@code property} affects the {@code element}'s
		 *     label
		 *
		 * @see ProblemDecorator#isLabelProperty(Object, String)
		 */
		@Override
		public boolean isLabelProperty(Object element, String property) {
			// With no delegate, every property is reported as affecting the label.
			return (delegate == null) ? true : delegate.isLabelProperty(element, property);
		}
	}

	/**
	 * An adapter factory that supports un-adaptation of an object that it has previously
	 * adapted.
	 *
	 */
	public static interface IUnadapterFactory extends IAdapterFactory {
		Object getUnadapter(Object adaptee);
	}
}

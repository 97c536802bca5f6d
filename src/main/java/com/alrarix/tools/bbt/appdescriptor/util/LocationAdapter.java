/*
 * Attaches to a model object a range for its whole element and one for each feature value, held as
 * Range objects that follow edits to the text. get finds an existing adapter by its type, adapt
 * attaches one on first use, and setting a feature's range to null removes it from the map.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Remembers where an object and its features lie in the text it was loaded from.
 */
public class LocationAdapter extends AdapterImpl {

	private Range range;

	/**
	 * Holds only features that currently have a range, so getRange returns null for the rest.
	 */
	private final Map<EStructuralFeature, Range> featureRanges = new HashMap<>();

	/** @return the adapter of the object, or {@code null} if it has none */
	public static LocationAdapter get(EObject object) {
		// Looks the adapter up by type, which isAdapterForType answers only for this class, so
		// adapt never attaches a second one to the same object.
		return (LocationAdapter) EcoreUtil.getExistingAdapter(object, LocationAdapter.class);
	}

	/** @return the adapter of the object, attached first if it has none */
	public static LocationAdapter adapt(EObject object) {
		LocationAdapter result = get(object);
		if (result == null) {
			result = new LocationAdapter();
			object.eAdapters().add(result);
		}
		return result;
	}

	@Override
	public boolean isAdapterForType(Object type) {
		// Matching the class exactly lets get and adapt pick this adapter out among others on the
		// same object.
		return type == LocationAdapter.class;
	}

	/** @return the range of the whole element, or {@code null} */
	public Range getRange() {
		return range;
	}

	/**
	 * Replaces the reference without deleting the previous range; IncrementalTextUpdater deletes
	 * the old one first when it must stop tracking.
	 */
	public void setRange(Range range) {
		this.range = range;
	}

	/** @return the range of a feature's value, or {@code null} */
	public Range getRange(EStructuralFeature feature) {
		return featureRanges.get(feature);
	}

	/** @param range the range of the feature's value, or {@code null} to forget it */
	public void setRange(EStructuralFeature feature, Range range) {
		if (range == null) {
			featureRanges.remove(feature);
		} else {
			featureRanges.put(feature, range);
		}
	}

	/**
	 * A stretch of text, kept up to date as the text changes.
	 */
	public interface Range {
		int getOffset();

		int getLength();

		void setOffset(int offset);

		void setLength(int length);

		boolean isDeleted();

		/** Stops tracking the text. */
		void delete();

		/**
		 * Makes ranges in a text.
		 */
		interface Factory {
			/** @return a new range for the whole element of the target */
			Range createRange(EObject target);

			/** @return a new range for the value of one feature of the target */
			Range createRange(EObject target, EStructuralFeature property);
		}
	}
}

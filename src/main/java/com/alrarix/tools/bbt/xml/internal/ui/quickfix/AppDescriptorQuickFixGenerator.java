/*
 * Maps a problem marker's integer "code" attribute to quick-fix factory classes, creates each
 * factory through Reflector and asks it to build a resolution for the marker's file.
 * getResolutions first checks that the marker sits on an IFile recognized as BBT XML; if not, it
 * returns an empty array. hasResolutions reads only the factory table and does not check the file,
 * so it can report true where getResolutions then yields nothing. Subclasses can swap the table by
 * overriding getFactories.
 */
package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraints;
import com.alrarix.tools.bbt.internal.core.packaging.BBTXMLContentType;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.utils.Reflector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

/**
 * Provides instances of {@link IMarkerResolution} for problem markers in an
 * app descriptor file to correct them.
 */
public class AppDescriptorQuickFixGenerator implements
		IMarkerResolutionGenerator2 {
	
	/**
	 * Shared empty result, returned when the marker's resource is not a BBT XML file or no
	 * resolution is produced.
	 */
	private static final IMarkerResolution[] NO_RESOLUTIONS = new IMarkerResolution[0];
	
	/**
	 * Quick fixes, keyed by problem code.
	 */
	private static final Multimap<Integer, Class<? extends IQuickFixFactory>> FACTORIES = ImmutableMultimap
		.<Integer, Class<? extends IQuickFixFactory>>builder()
			.put(10, MissingAssetDependencyFix.class)
			.put(SimpleConstraints.getInstance().getConstraintCode(AppDescriptorPackage.Literals.APP_DESCRIPTOR, "validPackageID"), GeneratePackageIDFix.class)
			.build();
	
	/**
	 * Both getResolutions and hasResolutions read the table through this method, so an override
	 * changes both together.
	 */
	protected Multimap<Integer, Class<? extends IQuickFixFactory>> getFactories() {
		return FACTORIES;
	}

	public IMarkerResolution[] getResolutions(final IMarker marker) {
		IMarkerResolution[] result = NO_RESOLUTIONS;
		
		// Null when the resource is not an IFile, is not BBT XML, or the content check threw.
		final IFile bbtXML = getBARDescriptorXML(marker);
		if (bbtXML != null) {
			// A marker without a "code" attribute gets -1, which has no table entry, so the result
			// is an empty array; the transforms are lazy views.
			@SuppressWarnings({ "rawtypes", "unchecked" })
			final Iterable<? extends IQuickFixFactory> factories =
				Iterables.transform(
						getFactories().get(marker.getAttribute("code", -1)),
						new Function<Class<? extends IQuickFixFactory>, IQuickFixFactory>() {
							public IQuickFixFactory apply(Class<? extends IQuickFixFactory> input) {
								return Reflector.INSTANCE.create(input);
							}});
			
			@SuppressWarnings("unchecked")
			final Iterable<? extends IMarkerResolution> fixes = Iterables
					.transform(
						factories,
						new Function<IQuickFixFactory, IMarkerResolution>() {
							public IMarkerResolution apply(IQuickFixFactory input) {
								// A null factory yields a null resolution rather than a failure.
								return (input == null) ? null
									: input.create(bbtXML, marker);
							}});
			
			// Converting to an array forces the lazy views, so factories are instantiated anew on
			// every call; null resolutions from either step are dropped here.
			result = Iterables.toArray(Iterables.filter(fixes, Predicates.notNull()),
					IMarkerResolution.class);
		}
		
		return result;
	}

	public boolean hasResolutions(IMarker marker) {
		return !getFactories().get(marker.getAttribute("code", -1))
				.isEmpty();
	}
	
	private IFile getBARDescriptorXML(IMarker marker) {
		IFile result = null;
		
		IFile owner = Reflector.tryCast(marker.getResource(), IFile.class);
		try {
			if ((owner != null) && BBTXMLContentType.isBBTXMLFile(owner)) {
				result = owner;
			}
		} catch (CoreException e) {
			// The status is logged and null is returned, so a failed content check shows no fixes
			// instead of propagating.
			BBTXMLUIPlugin.log(e.getStatus());
		}
		
		return result;
	}

}

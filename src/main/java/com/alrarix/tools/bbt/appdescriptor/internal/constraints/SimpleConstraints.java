/*
 * Checks application descriptor objects against a fixed set of named rules and reports each broken
 * rule as an EMF diagnostic. validate picks the rule groups by the object's interfaces and runs
 * them on a fresh Checker. Each rule asks the optional ConstraintFilter, reads its inputs (path
 * resolver, known and current platform versions, permissions, image validator) from the context
 * map, and on failure clears the Checker's valid flag and adds a diagnostic on the offending
 * feature. A rule whose input is missing from the context is skipped without a report. The ELF
 * reader at the end lists the shared libraries that a binary asset needs, so that libraries built
 * beside it but not packaged can be warned about.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.Literals.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.impl.LocalTextImpl;
import com.alrarix.tools.bbt.appdescriptor.util.ConstraintFilter;
import com.alrarix.tools.bbt.appdescriptor.util.ImageValidator;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.google.common.collect.ImmutableMap;

/**
 * The named constraints of the application descriptor model, and the validator of its package.
 * Each constraint is checked only if the context's {@link ConstraintFilter} (if any) agrees, and
 * reads its inputs from the validation context.
 */
public final class SimpleConstraints implements EValidator {

	/** Source of my diagnostics. */
	private static final String DIAGNOSTIC_SOURCE = "com.alrarix.tools.bbt.appdescriptor"; //$NON-NLS-1$

	/**
	 * Context keys: the accepted platform versions (a Collection whose elements are parsed through
	 * toString), the current platform version (any object, parsed through toString) and the
	 * platform's permissions (a Collection of action IDs).
	 */
	private static final String VALID_PLATFORM_VERSIONS = "com.alrarix.tools.bbt.appdescriptor:valid_platform_versions"; //$NON-NLS-1$
	private static final String PLATFORM_VERSION = "com.alrarix.tools.bbt.appdescriptor:platform_version"; //$NON-NLS-1$
	private static final String PLATFORM_PERMISSIONS = "com.alrarix.tools.bbt.appdescriptor:platform_permissions"; //$NON-NLS-1$

	/** Diagnostic codes, by owner class and constraint name; 10 is what the missing-dependency quick fix repairs. */
	private static final Map<String, Integer> CODES = ImmutableMap.<String, Integer> builder()
			.put("Asset.requiredDependencies", 10) //$NON-NLS-1$
			.put("AppDescriptor.validPackageID", 100) //$NON-NLS-1$
			.put("AppDescriptor.validBuildIDFile", 101) //$NON-NLS-1$
			.put("Container.validPlatformVersion", 102) //$NON-NLS-1$
			.put("Asset.validSourcePath", 103) //$NON-NLS-1$
			.put("Action.validPermission", 104) //$NON-NLS-1$
			.build();

	/**
	 * Holds no state of its own, because every validation builds its own Checker, so one instance
	 * serves all callers.
	 */
	private static final SimpleConstraints INSTANCE = new SimpleConstraints();

	private SimpleConstraints() {
	}

	public static SimpleConstraints getInstance() {
		return INSTANCE;
	}

	/** @return the code of the diagnostics of a constraint, or -1 if there is no such constraint */
	public int getConstraintCode(EClass constraintOwner, String constraintName) {
		// The key joins the owner's EClass name and the constraint name with a dot. For example,
		// an owner named Asset with "requiredDependencies" gives "Asset.requiredDependencies" and
		// so 10, while "Localized.validImage" is not listed and gives -1.
		Integer result = CODES.get(constraintOwner.getName() + "." + constraintName); //$NON-NLS-1$
		return (result == null) ? -1 : result;
	}

	@Override
	public boolean validate(EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		return validate(eObject.eClass(), eObject, diagnostics, context);
	}

	@Override
	public boolean validate(EDataType eDataType, Object value, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// Data values carry no constraints here, so every value passes.
		return true;
	}

	@Override
	public boolean validate(EClass eClass, EObject object, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// The groups do not exclude each other: an object that implements several of these
		// interfaces runs every matching group, and the result is false if any rule in any group
		// failed.
		Checker checker = new Checker(object, diagnostics, context);
		if (object instanceof AppDescriptor) {
			checker.validPackageID((AppDescriptor) object);
			checker.validBuildIDFile((AppDescriptor) object);
		}
		if (object instanceof Container) {
			checker.validPlatformVersion((Container) object);
		}
		if (object instanceof Asset) {
			checker.validSourcePath((Asset) object);
			checker.requiredDependencies((Asset) object);
		}
		if (object instanceof Action) {
			checker.validPermission((Action) object);
		}
		if (object instanceof Localized) {
			checker.validImage((Localized) object);
		}
		// Only fail and the image checks clear this flag, so an object that matches none of the
		// interfaces is valid.
		return checker.valid;
	}

	/** Checks the constraints on one object. */
	private final class Checker {
		private final EObject object;
		private final DiagnosticChain diagnostics;
		private final Map<Object, Object> context;
		private final PathResolver resolver;
		/**
		 * Starts true and can only become false; validate returns it.
		 */
		boolean valid = true;

		Checker(EObject object, DiagnosticChain diagnostics, Map<Object, Object> context) {
			this.object = object;
			this.diagnostics = diagnostics;
			this.context = context;
			// Resolved once per object. The rules that touch files (build ID file, source path,
			// dependencies) skip themselves when it is null.
			this.resolver = (context == null) ? null : (PathResolver) context.get(PathResolver.class);
		}

		/**
		 * A null context behaves like an empty one, so every optional input reads as absent.
		 */
		private Object get(Object key) {
			return (context == null) ? null : context.get(key);
		}

		/** @return whether the filter in the context lets me check a constraint */
		private boolean shouldCheck(EClass owner, String constraint) {
			ConstraintFilter filter = (ConstraintFilter) get(ConstraintFilter.class);
			// When the context holds no filter, every constraint is checked.
			return filter == null || filter.shouldCheck(object, owner, constraint);
		}

		/** Reports a failed constraint on a feature of my object. */
		private void fail(int severity, EClass owner, String constraint, EStructuralFeature feature, String message,
				Object... bindings) {
			// The flag is cleared even when there is no diagnostic chain, so a caller that passes
			// null still gets false.
			valid = false;
			if (diagnostics != null) {
				// The code comes from CODES, so it is -1 for an unlisted constraint. The data
				// holds the object's setting for the feature and then the feature itself.
				diagnostics.add(new BasicDiagnostic(severity, DIAGNOSTIC_SOURCE, getConstraintCode(owner, constraint),
						NLS.bind(message, bindings),
						new Object[] { ((InternalEObject) object).eSetting(feature), feature }));
			}
		}

		void validPackageID(AppDescriptor app) {
			String id = app.getPackageID();
			// A null ID is not checked. Otherwise the ID must be one or more ASCII letters,
			// digits, underscores or hyphens, so "my_app-2" passes, "my.app" fails on the dot, and
			// an empty ID fails too. The filter is asked last, and only about IDs that would fail.
			if (id != null && !id.matches("[A-Za-z0-9_-]+") && shouldCheck(APP_DESCRIPTOR, "validPackageID")) { //$NON-NLS-1$ //$NON-NLS-2$
				fail(Diagnostic.ERROR, APP_DESCRIPTOR, "validPackageID", APP_DESCRIPTOR__PACKAGE_ID, //$NON-NLS-1$
						Messages.SimpleConstraints_packageID, id);
			}
		}

		void validBuildIDFile(AppDescriptor app) {
			// Runs only when a build ID file is set and a resolver exists. Any IO or runtime
			// failure while reading the build ID through the resolver counts as an invalid file.
			if (app.isSetBuildIDFile() && resolver != null && shouldCheck(APP_DESCRIPTOR, "validBuildIDFile")) { //$NON-NLS-1$
				try {
					app.getBuildID(resolver);
				} catch (IOException | RuntimeException e) {
					fail(Diagnostic.ERROR, APP_DESCRIPTOR, "validBuildIDFile", APP_DESCRIPTOR__BUILD_ID_FILE, //$NON-NLS-1$
							Messages.SimpleConstraints_buildIDFile, app.getBuildIDFile());
				}
			}
		}

		void validPlatformVersion(Container container) {
			String text = container.getPlatformVersion();
			// A missing or blank version is not checked, so blank text is never reported as a
			// syntax error.
			if (text == null || text.isBlank() || !shouldCheck(CONTAINER, "validPlatformVersion")) { //$NON-NLS-1$
				return;
			}
			Version version = parse(text);
			// Inside this method this local list hides the Checker's valid flag, but fail still
			// clears the field. Context entries that do not parse are added as null, and a parsed
			// version never equals them.
			List<Version> valid = new ArrayList<>();
			if (get(VALID_PLATFORM_VERSIONS) instanceof Collection<?>) {
				for (Object next : (Collection<?>) get(VALID_PLATFORM_VERSIONS)) {
					valid.add(parse(next.toString()));
				}
			}
			Version current = (get(PLATFORM_VERSION) == null) ? null : parse(get(PLATFORM_VERSION).toString());
			String message = null;
			// The first matching message wins: syntax, then membership in the known list (skipped
			// when the list is absent or empty), then comparison with the current version, which
			// is skipped when that version is absent or does not parse. For example, with known
			// versions 10.2 and 10.3 and current 10.2, "10.3" is a known version but newer, and
			// "10.4" is unknown. OSGi parsing fills in missing parts, so "10.2" equals "10.2.0".
			if (version == null) {
				message = Messages.SimpleConstraints_platformVersionSyntax;
			} else if (!valid.isEmpty() && !valid.contains(version)) {
				message = Messages.SimpleConstraints_platformVersionUnknown;
			} else if (current != null && version.compareTo(current) > 0) {
				message = Messages.SimpleConstraints_platformVersionNewer;
			}
			if (message != null) {
				// The message gets the version text as its first binding and the raw
				// current-version context value, which may be null, as its second.
				fail(Diagnostic.ERROR, CONTAINER, "validPlatformVersion", CONTAINER__PLATFORM_VERSION, message, text, //$NON-NLS-1$
						get(PLATFORM_VERSION));
			}
		}

		private Version parse(String text) {
			try {
				// White space around the text is ignored. Any text the OSGi parser rejects gives
				// null instead of an exception, and the caller reports null as a syntax error.
				return Version.parseVersion(text.trim());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		void validSourcePath(Asset asset) {
			String path = asset.getSourcePath();
			// The path is resolved against the asset's container before the test. Only existence
			// is tested, so a path to a directory also passes.
			if (resolver != null && path != null && shouldCheck(ASSET, "validSourcePath") //$NON-NLS-1$
					&& !new File(resolver.resolve(asset.getContainer(), path)).exists()) {
				fail(Diagnostic.ERROR, ASSET, "validSourcePath", ASSET__SOURCE_PATH, Messages.SimpleConstraints_sourcePath, //$NON-NLS-1$
						path);
			}
		}

		/** Warns of the shared libraries that an ELF asset needs and that its container does not package. */
		void requiredDependencies(Asset asset) {
			// A resolver, a source path and a container are all needed, because
			// getMissingDependencies resolves the path relative to that container.
			if (resolver == null || asset.getSourcePath() == null || asset.getContainer() == null
					|| !shouldCheck(ASSET, "requiredDependencies")) { //$NON-NLS-1$
				return;
			}
			List<String> missing = getMissingDependencies(asset, resolver);
			if (!missing.isEmpty()) {
				// Only a warning. The missing names are joined as "libfoo.so, libbar.so" and
				// reported against the source path feature.
				fail(Diagnostic.WARNING, ASSET, "requiredDependencies", ASSET__SOURCE_PATH, //$NON-NLS-1$
						Messages.SimpleConstraints_dependencies, asset.getSourcePath(), String.join(", ", missing)); //$NON-NLS-1$
			}
		}

		void validPermission(Action action) {
			Object permissions = get(PLATFORM_PERMISSIONS);
			// Skipped when the context holds no permission collection or an empty one, so this
			// warning never appears without a known permission list. IDs are matched against the
			// collection's elements with equals.
			if (action.getId() != null && permissions instanceof Collection<?> && !((Collection<?>) permissions).isEmpty()
					&& !((Collection<?>) permissions).contains(action.getId())
					&& shouldCheck(ACTION, "validPermission")) { //$NON-NLS-1$
				fail(Diagnostic.WARNING, ACTION, "validPermission", ACTION__ID, Messages.SimpleConstraints_permission, //$NON-NLS-1$
						action.getId());
			}
		}

		/** Images (icons and splash screens) must load, in every language. */
		void validImage(Localized image) {
			ImageValidator images = (ImageValidator) get(ImageValidator.class);
			EStructuralFeature feature = image.eContainingFeature();
			// Only values held directly in an image list or in the container's splash screen
			// feature count as images; other Localized texts are ignored.
			if (images == null || (feature != IMAGE_LIST__IMAGES && feature != BASE_CONTAINER__SPLASH_SCREEN)
					|| !shouldCheck(LOCALIZED, "validImage")) { //$NON-NLS-1$
				return;
			}
			// In the splash screen feature each language may hold several paths; in an image list
			// each holds one.
			boolean several = feature == BASE_CONTAINER__SPLASH_SCREEN;
			// The default value and every per-language value are checked without stopping at the
			// first failure, so every bad image is reported. The diagnostics come from the
			// ImageValidator, and those for a language point at that language's entry.
			valid &= validImage(images, image, LOCALIZED__DEFAULT_VALUE, image.getDefaultValue(), several);
			for (Map.Entry<String, String> next : image.getValues()) {
				valid &= validImage(images, (LocalTextImpl) next, LOCAL_TEXT__VALUE, next.getValue(), several);
			}
		}

		/** Validates an image path, or (legacy splash screens) several separated by colons. */
		private boolean validImage(ImageValidator images, EObject owner, EStructuralFeature feature, String paths,
				boolean several) {
			boolean result = true;
			if (paths != null) {
				// For example, "a.png: b.png:" in the splash screen feature checks "a.png" and
				// "b.png", and blank pieces are skipped. In an image list the whole text is one
				// path, colons included.
				for (String next : several ? paths.split(":") : new String[] { paths }) { //$NON-NLS-1$
					if (!next.isBlank()) {
						result &= images.validateImage(owner, feature, next.trim(), diagnostics);
					}
				}
			}
			return result;
		}
	}

	/**
	 * @return the names of the shared libraries that an ELF asset needs, built next to it but packaged
	 *         by no asset of its container (or of the application, for a configuration)
	 */
	public static List<String> getMissingDependencies(Asset asset, PathResolver resolver) {
		// Gives an empty list when the asset has no source path or no container.
		List<String> missing = new ArrayList<>();
		String path = asset.getSourcePath();
		Container container = asset.getContainer();
		if (path == null || container == null) {
			return missing;
		}
		File file = new File(resolver.resolve(container, path));
		List<String> packaged = new ArrayList<>();
		// The copy means that adding the application's assets never changes the container's own
		// list.
		List<Asset> assets = new ArrayList<>(container.getAssets());
		if (container instanceof Configuration && ((Configuration) container).getApp() != null) {
			assets.addAll(((Configuration) container).getApp().getAssets());
		}
		for (Asset next : assets) {
			String target = next.getTargetPath();
			// Only the file name after the last slash of a target path counts, so "lib/libfoo.so"
			// gives "libfoo.so". A target with no slash is used whole, and an asset with no target
			// adds null, which matches no library name.
			packaged.add((target == null) ? null : target.substring(target.lastIndexOf('/') + 1));
		}
		for (String next : neededLibraries(file)) {
			// A needed library is reported only when a regular file of that name is in the asset's
			// source directory; libraries that are not there are not reported.
			if (!packaged.contains(next) && new File(file.getParentFile(), next).isFile()) {
				missing.add(next);
			}
		}
		return missing;
	}

	/** @return the names of the shared libraries that an ELF file needs; none if it is no ELF file */
	static List<String> neededLibraries(File file) {
		List<String> result = new ArrayList<>();
		// A missing file or a non-regular file gives an empty list, and nothing is opened.
		if (!file.isFile()) {
			return result;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); FileChannel channel = in.getChannel()) { //$NON-NLS-1$
			// The whole file is mapped read-only. Every later read gives an absolute index, so the
			// buffer's position never matters.
			ByteBuffer elf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			// A file too short to hold a header, or without the ELF magic number, gives an empty
			// list.
			if (elf.limit() < 52 || elf.getInt(0) != 0x7f454c46) {
				return result;
			}
			// The class byte selects the 64-bit layout (wider words and other header offsets), and
			// the data byte selects little-endian byte order for all later multi-byte reads; any
			// other value means big-endian.
			boolean wide = elf.get(4) == 2;
			elf.order((elf.get(5) == 1) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			// The section header table's offset, entry size and entry count; header i starts at
			// offset plus i times size.
			long sections = word(elf, wide ? 0x28 : 0x20, wide);
			int size = elf.getShort(wide ? 0x3a : 0x2e);
			int count = elf.getShort(wide ? 0x3c : 0x30);
			for (int i = 0; i < count; i++) {
				int header = (int) (sections + i * size);
				// Only dynamic sections list needed libraries.
				if (elf.getInt(header + 4) != 6) { // SHT_DYNAMIC
					continue;
				}
				// The section's offset and size bound its entries. The section header that this
				// header links to is the string table, and the file offset of that string table is
				// where the names are found.
				long dynamic = word(elf, header + (wide ? 0x18 : 0x10), wide);
				long end = dynamic + word(elf, header + (wide ? 0x20 : 0x14), wide);
				int strings = (int) (sections + elf.getInt(header + (wide ? 0x28 : 0x18)) * size);
				long table = word(elf, strings + (wide ? 0x18 : 0x10), wide);
				// Each entry is a tag word followed by a value word, so entries are 16 bytes in
				// 64-bit files and 8 in 32-bit ones. A zero tag ends the list before the section's
				// end.
				for (long entry = dynamic; entry < end; entry += wide ? 16 : 8) {
					long tag = word(elf, (int) entry, wide);
					if (tag == 1) { // DT_NEEDED
						// The value is an offset into the string table. The name runs to the next
						// zero byte and is decoded as UTF-8.
						int start = (int) (table + word(elf, (int) entry + (wide ? 8 : 4), wide));
						int stop = start;
						while (elf.get(stop) != 0) {
							stop++;
						}
						byte[] name = new byte[stop - start];
						elf.get(start, name);
						result.add(new String(name, StandardCharsets.UTF_8));
					} else if (tag == 0) {
						break;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// Not a readable ELF file
		}
		// A read error or an out-of-range offset in a malformed file stops parsing, and the names
		// found up to that point are kept.
		return result;
	}

	private static long word(ByteBuffer buffer, int offset, boolean wide) {
		// 32-bit words are masked so they stay unsigned: 0xFFFFFFFF becomes 4294967295, not -1.
		return wide ? buffer.getLong(offset) : (buffer.getInt(offset) & 0xffffffffL);
	}
}

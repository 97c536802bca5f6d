/*
 * Checks the descriptor's constraints by running the EMF Diagnostician with a context map. Tests
 * place a path resolver, permission sets, version lists, filters and an image validator in that
 * map under class or string keys. problems reduces each reported diagnostic to "Class.feature
 * code", so a test compares one list of strings. elf writes a minimal ELF binary into the
 * temporary directory, so the library checks can read what an executable needs.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.Literals;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.util.BARBase64;
import com.alrarix.tools.bbt.appdescriptor.util.ConstraintFilter;
import com.alrarix.tools.bbt.appdescriptor.util.ImageValidator;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

public class SimpleConstraintsTest {

	private static final AppDescriptorFactory FACTORY = AppDescriptorFactory.eINSTANCE;

	/**
	 * A fresh directory for each test; every relative path in the descriptor resolves inside it.
	 */
	@TempDir
	Path dir;

	/**
	 * Shared by all validations within one test, so an entry put mid-test applies to every later
	 * call of problems.
	 */
	private final Map<Object, Object> context = new HashMap<>();

	/** @return the features of the problems found in the app, as "Class.feature code" */
	private List<String> problems(AppDescriptor app) {
		// Only direct children of the root diagnostic are read, in the order the validator reports
		// them.
		List<String> result = new ArrayList<>();
		for (Diagnostic next : Diagnostician.INSTANCE.validate(app, context).getChildren()) {
			// Every diagnostic must carry the failing setting first and its feature second; the
			// assertion checks that the two agree.
			EStructuralFeature.Setting setting = (EStructuralFeature.Setting) next.getData().get(0);
			assertEquals(setting.getEStructuralFeature(), next.getData().get(1));
			result.add(setting.getEObject().eClass().getName() + "." + setting.getEStructuralFeature().getName() + " "
					+ next.getCode());
		}
		return result;
	}

	/** @return a 32-bit ELF file whose dynamic section needs the libraries */
	public static byte[] elf(String... needed) {
		// 512 zeroed little-endian bytes; everything not written stays zero.
		ByteBuffer elf = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		// After the identification bytes, bytes 4 and 5 select the 32-bit class and little-endian
		// data of the ELF standard.
		elf.putInt(0, 0x464c457f).put(4, (byte) 1).put(5, (byte) 1);
		// The header places a table of three 40-byte section headers at offset 256; section 0
		// stays all zero.
		elf.putInt(0x20, 256).putShort(0x2e, (short) 40).putShort(0x30, (short) 3);
		int strings = 64;
		int dynamic = 128;
		// Names go into the string area from offset 65, so offset 0 is the empty string. With
		// ("libfoo.so", "libc.so"), the first name lands at 65 and its entry at 128 holds tag 1
		// and value 1. The second lands at 75, and its entry at 136 holds value 11. Zero words
		// after the last entry end the dynamic array.
		for (int i = 0, at = strings + 1; i < needed.length; at += needed[i++].length() + 1) {
			elf.put(at, needed[i].getBytes(StandardCharsets.US_ASCII));
			elf.putInt(dynamic + 8 * i, 1).putInt(dynamic + 8 * i + 4, at - strings);
		}
		// Section 1 has type 3, a string table at offset 64, 64 bytes long, so all names must fit
		// in 63 bytes.
		elf.putInt(256 + 40 + 4, 3).putInt(256 + 40 + 0x10, strings).putInt(256 + 40 + 0x14, 64);
		// Section 2 has type 6, the dynamic section at offset 128, 64 bytes long, which holds up
		// to eight entries. Its link names section 1 as its string table.
		elf.putInt(256 + 80 + 4, 6).putInt(256 + 80 + 0x10, dynamic).putInt(256 + 80 + 0x14, 64).putInt(256 + 80 + 0x18, 1);
		return elf.array();
	}

	@Test
	void constraintsFailAndPass() throws IOException {
		PathResolver resolver = (container, path) -> dir.resolve(path).toString();
		context.put(PathResolver.class, resolver);
		AppDescriptor app = FACTORY.createAppDescriptor();
		// An empty descriptor breaks no constraint.
		assertEquals(List.of(), problems(app));

		app.setPackageID("not valid!");
		app.setBuildIDFile("buildnum");
		app.setPlatformVersion("x.y");
		Configuration configuration = FACTORY.createConfiguration();
		app.getConfigurations().add(configuration);
		Asset executable = FACTORY.createAsset();
		executable.setSourcePath("app");
		configuration.getAssets().add(executable);
		// The executable needs libfoo.so, which exists as a file but is not yet packaged, and
		// libc.so.
		Files.write(dir.resolve("app"), elf("libfoo.so", "libc.so"));
		Files.writeString(dir.resolve("libfoo.so"), "");
		Asset missing = FACTORY.createAsset();
		missing.setSourcePath("missing.png");
		app.getAssets().add(missing);
		Action action = FACTORY.createAction();
		action.setId("use_camera");
		app.getActions().add(action);
		// Only this permission is allowed, so the action "use_camera" is reported.
		context.put("com.alrarix.tools.bbt.appdescriptor:platform_permissions", Set.of("access_internet"));
		SimpleConstraints constraints = SimpleConstraints.getInstance();
		// The package ID code is read by constraint name instead of written out; it must differ
		// from 10 so the expected list has no duplicate code.
		int packageID = constraints.getConstraintCode(Literals.APP_DESCRIPTOR, "validPackageID");
		assertNotEquals(10, packageID);
		// The buildnum file does not exist yet (101), "x.y" is no valid version (102), and
		// use_camera is not permitted (104). missing.png is absent (103), and the executable gets
		// 10, which goes away once libfoo.so is packaged under lib/. libc.so never needs an asset.
		assertEquals(List.of("AppDescriptor.packageID " + packageID, "AppDescriptor.buildIDFile 101",
				"AppDescriptor.platformVersion 102", "Action.id 104", "Asset.sourcePath 103", "Asset.sourcePath 10"),
				problems(app));

		// The platform version against the SDK's versions and the project's
		context.put("com.alrarix.tools.bbt.appdescriptor:valid_platform_versions", List.of("2.0.0", "2.1.0"));
		context.put("com.alrarix.tools.bbt.appdescriptor:platform_version", "2.0.0");
		// 2.2.0 is not among the listed versions, and 2.1.0, though listed, is still reported with
		// the project at 2.0.0.
		for (String version : new String[] { "2.2.0", "2.1.0" }) {
			app.setPlatformVersion(version);
			assertTrue(problems(app).contains("AppDescriptor.platformVersion 102"));
		}

		// Every earlier problem is now removed one by one, so the descriptor must pass.
		app.setPackageID(BARBase64.generateRandomEcoID());
		Files.writeString(dir.resolve("buildnum"), "12\n");
		app.setPlatformVersion("2.0.0");
		Files.writeString(dir.resolve("missing.png"), "");
		action.setId("access_internet");
		Asset library = FACTORY.createAsset();
		library.setTargetPath("lib/libfoo.so");
		library.setSourcePath("libfoo.so");
		configuration.getAssets().add(library);
		assertEquals(List.of(), problems(app));

		// The filter in the context decides which constraints are checked
		app.setPackageID("not valid!");
		// A filter rejecting every constraint suppresses all reports, even for the invalid package
		// ID.
		context.put(ConstraintFilter.class, (ConstraintFilter) (object, owner, constraint) -> false);
		assertEquals(List.of(), problems(app));
	}

	@Test
	void imagesAreCheckedInEveryLanguage() {
		List<String> checked = new ArrayList<>();
		// Records every path it is asked about and reports those starting with "bad".
		context.put(ImageValidator.class, new ImageValidator() {
			public boolean validateImage(EObject owner, EStructuralFeature feature, String path,
					DiagnosticChain diagnostics) {
				checked.add(path);
				boolean valid = !path.startsWith("bad");
				if (!valid) {
					// The data has the same shape problems expects: the setting, then its feature.
					diagnostics.add(new BasicDiagnostic(Diagnostic.WARNING, ImageValidator.class.getName(), 2, path,
							new Object[] { ((InternalEObject) owner).eSetting(feature), feature }));
				}
				return valid;
			}

			public Size getSize(EObject owner, EStructuralFeature feature, String path) {
				return null;
			}
		});
		AppDescriptor app = FACTORY.createAppDescriptor();
		IconList icons = FACTORY.createIconList();
		icons.addImage(null, "icon.png");
		icons.addImage("fr", "bad_fr.png");
		app.setIconList(icons);
		app.setSplashScreens(null, new org.eclipse.emf.common.util.BasicEList<>(List.of("a.png", "bad.png")));

		// bad_fr.png is a translation, so it is reported on a LocalText value. bad.png is part of
		// the splash screen's colon-joined default value.
		assertEquals(List.of("LocalText.value 2", "Localized.defaultValue 2"), problems(app));
		// Icons are checked before splash screens, default before translation, and each path of a
		// joined value separately.
		assertEquals(List.of("icon.png", "bad_fr.png", "a.png", "bad.png"), checked);
	}
}

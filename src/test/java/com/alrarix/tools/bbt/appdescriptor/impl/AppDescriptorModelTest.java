/*
 * Exercises the generated descriptor model directly, without loading files. The tests pin the
 * classifier and feature IDs that editor forms switch on, and check how containment moves assets
 * and configurations. They also cover reading a build number from a resolved file, splash screen
 * paths stored per language, and image lists whose translations are model objects inside a map.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.Literals.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Localized;

class AppDescriptorModelTest {

	/**
	 * The package's factory singleton, shared by all tests.
	 */
	private static final AppDescriptorFactory FACTORY = AppDescriptorFactory.eINSTANCE;

	/** The editor forms switch on these numbers. */
	@Test
	void idsTheFormsRelyOn() {
		// Compared as lists so one failure reports all three IDs at once.
		assertEquals(List.of(1, 3, 7), List.of(CONTAINER.getClassifierID(), APP_DESCRIPTOR.getClassifierID(),
				INITIAL_WINDOW.getClassifierID()));
		assertEquals(List.of(0, 1, 2), List.of(INITIAL_WINDOW__ORIENTATION.getFeatureID(),
				INITIAL_WINDOW__AUTO_ORIENTS.getFeatureID(), INITIAL_WINDOW__SYSTEM_CHROME.getFeatureID()));
		assertEquals(List.of(11, 12, 14), List.of(CONTAINER__APP_DESCRIPTION.getFeatureID(),
				CONTAINER__PLATFORM_VERSION.getFeatureID(), CONTAINER__CATEGORY.getFeatureID()));
		// AppDescriptor's own features are numbered after the Container features it inherits.
		assertEquals(List.of(18, 20, 23, 24, 25, 26), List.of(APP_DESCRIPTOR__PACKAGE_NAME.getFeatureID(),
				APP_DESCRIPTOR__PACKAGE_VERSION.getFeatureID(), APP_DESCRIPTOR__BUILD_ID.getFeatureID(),
				APP_DESCRIPTOR__BUILD_ID_FILE.getFeatureID(), APP_DESCRIPTOR__AUTHOR_NAME.getFeatureID(),
				APP_DESCRIPTOR__AUTHOR_ID.getFeatureID()));
		// an AppDescriptor sees the inherited features under the same IDs
		assertSame(CONTAINER__PLATFORM_VERSION, APP_DESCRIPTOR.getEStructuralFeature(12));
	}

	@Test
	void containersOfAssetsAndConfigurations() {
		AppDescriptor app = FACTORY.createAppDescriptor();
		Configuration debug = FACTORY.createConfiguration();
		debug.setName("Device-Debug"); //$NON-NLS-1$
		Configuration release = FACTORY.createConfiguration();
		release.setName("Device-Release"); //$NON-NLS-1$
		app.getConfigurations().addAll(List.of(debug, release));
		Asset asset = FACTORY.createAsset();
		app.getAssets().add(asset);

		// getApp gives the configuration's container.
		assertSame(app, debug.getApp());
		assertSame(app, asset.getContainer());
		assertSame(CONTAINER__ASSETS, asset.eContainmentFeature());

		// A contained object has one container, so adding the asset to another list takes it out
		// of the app's list.
		release.getAssets().add(asset);
		assertSame(release, asset.getContainer());
		assertTrue(app.getAssets().isEmpty());

		// Detaches release from its container, which clears getApp and leaves only debug in the
		// list.
		EcoreUtil.remove(release);
		assertNull(release.getApp());
		assertEquals(List.of(debug), app.getConfigurations());

		// Name lookup is exact and case sensitive; the removed configuration and a lower-cased
		// name both give null.
		assertSame(debug, app.getConfigurationByName("Device-Debug")); //$NON-NLS-1$
		assertNull(app.getConfigurationByName("Device-Release")); //$NON-NLS-1$
		assertNull(app.getConfigurationByName("device-debug")); //$NON-NLS-1$
	}

	@Test
	void buildIDFromTheFileOrTheDescriptor(@TempDir Path dir) throws IOException {
		AppDescriptor app = FACTORY.createAppDescriptor();
		app.setBuildID(5);
		// With no build ID file set, the stored number is returned, and the null resolver is never
		// used.
		assertEquals(5, app.getBuildID(null));

		// The leading space and trailing newline are dropped before parsing, giving 42.
		Files.writeString(dir.resolve("buildnum"), " 42\n"); //$NON-NLS-1$ //$NON-NLS-2$
		app.setBuildIDFile("buildnum"); //$NON-NLS-1$
		// The resolver receives the app as container and the file name as written, and returns the
		// path to read.
		assertEquals(42, app.getBuildID((container, path) -> {
			assertSame(app, container);
			return dir.resolve(path).toString();
		}));

		Files.writeString(dir.resolve("buildnum"), "none"); //$NON-NLS-1$ //$NON-NLS-2$
		// Non-numeric content surfaces as NumberFormatException rather than a default number.
		assertThrows(NumberFormatException.class, () -> app.getBuildID((c, path) -> dir.resolve(path).toString()));
		app.setBuildIDFile("missing"); //$NON-NLS-1$
		// A file that does not exist surfaces as IOException.
		assertThrows(IOException.class, () -> app.getBuildID((c, path) -> dir.resolve(path).toString()));
	}

	@Test
	void splashScreenPathsPerLanguage() {
		AppDescriptor app = FACTORY.createAppDescriptor();
		// With nothing set, the list is empty rather than null.
		assertTrue(app.getSplashScreens(null).isEmpty());

		// A null language means the default value, which stores the paths joined by ':'.
		app.setSplashScreens(null, new BasicEList<>(List.of("a.png", "b.png"))); //$NON-NLS-1$ //$NON-NLS-2$
		app.setSplashScreens("fr", new BasicEList<>(List.of("c.png"))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("a.png:b.png", app.getSplashScreen().getDefaultValue()); //$NON-NLS-1$
		assertEquals(List.of("a.png", "b.png"), app.getSplashScreens(null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of("c.png"), app.getSplashScreens("fr")); //$NON-NLS-1$ //$NON-NLS-2$

		// Spaces around names and separators are dropped when the value is split back into paths.
		app.getSplashScreen().setDefaultValue(" a.png : b.png "); //$NON-NLS-1$
		assertEquals(List.of("a.png", "b.png"), app.getSplashScreens(null)); //$NON-NLS-1$ //$NON-NLS-2$

		app.setSplashScreens("fr", new BasicEList<>()); //$NON-NLS-1$
		// Emptying both languages leaves a null default value, not "", and no translations.
		app.setSplashScreens(null, new BasicEList<>());
		assertNull(app.getSplashScreen().getDefaultValue());
		assertTrue(app.getSplashScreen().getValues().isEmpty());
	}

	@Test
	void imagesAndTheirTranslations() {
		// addImage returns the Localized created for that image; a null language sets its default
		// value.
		Localized icon = FACTORY.createIconList().addImage(null, "icon.png"); //$NON-NLS-1$
		assertEquals("icon.png", icon.getDefaultValue()); //$NON-NLS-1$

		// An image with only a translation has no default value.
		Localized frIcon = FACTORY.createSplashScreenList().addImage("fr", "fr.png"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(frIcon.getDefaultValue());
		// The image is contained through the list's images feature.
		assertSame(IMAGE_LIST__IMAGES, frIcon.eContainmentFeature());
		Map.Entry<String, String> entry = frIcon.getValues().get(0);
		// Each map entry is a LocalTextImpl owned by the image, with the language in its key
		// feature.
		assertTrue(entry instanceof LocalTextImpl);
		assertSame(frIcon, ((LocalTextImpl) entry).eContainer());
		assertEquals("fr", ((EObject) entry).eGet(LOCAL_TEXT__KEY)); //$NON-NLS-1$
		assertEquals("fr.png", frIcon.getValues().get("fr")); //$NON-NLS-1$ //$NON-NLS-2$

		// put on an existing key updates that same entry object instead of adding another.
		frIcon.getValues().put("fr", "fr2.png"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("fr2.png", ((LocalTextImpl) entry).getValue()); //$NON-NLS-1$
		frIcon.getValues().remove("fr"); //$NON-NLS-1$
		assertTrue(frIcon.getValues().isEmpty());
	}
}

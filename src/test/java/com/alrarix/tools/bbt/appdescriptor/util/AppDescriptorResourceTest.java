/*
 * Loads, edits, saves and reloads bar-descriptor XML through AppDescriptorResourceImpl. load wires
 * a line and column resolver, a range factory and an optional text store into the options, so the
 * resource can record where each object and value sits in the text. Store and Range are minimal
 * in-memory implementations of those interfaces. The tests check the element-to-feature mapping,
 * recorded ranges, incremental rewriting of only edited parts, full save round trips, and error
 * reporting for bad input.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.Literals;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;

class AppDescriptorResourceTest {

	/**
	 * Holds every element the forms show, plus an entity, a comment and an unknown element. A save
	 * must reproduce all of these unchanged apart from edited values.
	 */
	private static final String FULL = """
			<?xml version="1.0" encoding="utf-8" standalone="no"?>
			<qnx xmlns="http://www.qnx.com/schemas/application/1.0">
			    <id>com.example.app</id>
			    <packageId>abc_DEF-1</packageId>
			    <name>My App<text xml:lang="fr">Mon app</text></name>
			    <versionNumber>1.2.3</versionNumber>
			    <buildId>7</buildId>
			    <buildIdFile>buildnum</buildIdFile>
			    <description>An &amp; app</description>
			    <author>Example</author>
			    <authorId>gYAAgF</authorId>
			    <category>core.games</category>
			    <platformVersion>2.1.0</platformVersion>
			    <cascadesTheme>dark</cascadesTheme>
			    <packageLocale>fr, de</packageLocale>
			    <icon><image>icon.png</image><image><text xml:lang="fr">icon_fr.png</text></image></icon>
			    <splashScreens><image>splash.png</image></splashScreens>
			    <splashscreen>a.png:b.png</splashscreen>
			    <initialWindow>
			        <aspectRatio>landscape</aspectRatio>
			        <autoOrients>false</autoOrients>
			        <systemChrome>none</systemChrome>
			    </initialWindow>
			    <env var="CASCADES_THEME" value="dark"/>
			    <action system="true">run_native</action>
			    <permission>access_internet</permission>
			    <configuration name="Device-Debug">
			        <asset path="arm/app" entry="true" type="Qnx/Elf">app</asset>
			    </configuration>
			    <entryPoint><name>Headless</name></entryPoint>
			    <asset path="icon.png" public="true">icon.png</asset>
			    <!-- a comment -->
			    <unknown a="1">kept</unknown>
			</qnx>
			""";

	/**
	 * A small descriptor with a comment and an unknown element that incremental updates must leave
	 * in place.
	 */
	private static final String SMALL = """
			<?xml version="1.0" encoding="utf-8" standalone="no"?>
			<qnx xmlns="http://www.qnx.com/schemas/application/1.0">
			    <!-- kept -->
			    <id>com.example.app</id>
			    <name>My App</name>
			    <action system="true">run_native</action>
			    <asset path="icon.png">icon.png</asset>
			    <other/>
			</qnx>
			""";

	/** Test stand-in for a document: a text that counts its replacements. */
	static final class Store implements IncrementalTextUpdater.TextStore {
		final StringBuilder text;
		/**
		 * Counts calls to replace, so a test can assert that an update made no edits.
		 */
		int replacements;

		Store(String text) {
			this.text = new StringBuilder(text);
		}

		public String getLineDelimiter() {
			return "\n";
		}

		public String get() {
			return text.toString();
		}

		public String get(int offset, int length) {
			return text.substring(offset, offset + length);
		}

		public void replace(int offset, int length, String replacement) {
			replacements++;
			text.replace(offset, offset + length, replacement);
		}

		/**
		 * The line queries throw, so a test passes only if the code under test never calls them.
		 */
		public int getLineOffset(int line) {
			throw new UnsupportedOperationException();
		}

		public int getLineLength(int line) {
			throw new UnsupportedOperationException();
		}

		public int getLineOfOffset(int offset) {
			throw new UnsupportedOperationException();
		}

		public int getChar(int offset) {
			return text.charAt(offset);
		}
	}

	/** Test stand-in for a document's ranges. */
	static final class Range implements LocationAdapter.Range, LocationAdapter.Range.Factory {
		/**
		 * -1 until the loader sets it; delete sets -2, which a test reads after unload.
		 */
		int offset = -1;
		int length;

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public boolean isDeleted() {
			return false;
		}

		public void delete() {
			offset = -2;
		}

		/**
		 * Also serves as its own factory, returning a fresh range whatever the target or feature.
		 */
		public LocationAdapter.Range createRange(EObject target) {
			return new Range();
		}

		public LocationAdapter.Range createRange(EObject target, EStructuralFeature property) {
			return new Range();
		}
	}

	private static AppDescriptorResourceImpl load(String text, Store store) throws IOException {
		// Resolves in the current text, as a document does
		TextLocationResolver resolver = new TextLocationResolver() {
			public int getOffsetOf(int line, int column) {
				int result = column;
				for (String next : lines()) {
					result += (line-- > 0) ? next.length() + 1 : 0;
				}
				return result;
			}

			public int getLengthOfLine(int line) {
				return lines()[line].length();
			}

			private String[] lines() {
				// Reads the store's current text when there is one, so offsets follow later
				// replacements. The -1 limit keeps trailing empty lines, so a line index after a
				// final newline still exists.
				return ((store == null) ? text : store.get()).split("\n", -1);
			}
		};
		Map<Object, Object> options = new HashMap<>();
		// Option keys are spelled as the resource reads them.
		options.put("com.alrarix.tools.bbt.apdescriptor:text_location_resolver", resolver);
		options.put("com.alrarix.tools.bbt.apdescriptor:range_factory", new Range());
		// Without a store, the resource is loaded for reading only and no updater text is
		// attached.
		if (store != null) {
			options.put("com.alrarix.tools.bbt.apdescriptor:text_store", store);
		}
		AppDescriptorResourceImpl result = new AppDescriptorResourceImpl(URI.createURI("bar-descriptor.xml"));
		result.load(new InputSource(new StringReader(text)), options);
		return result;
	}

	private static String range(String text, LocationAdapter.Range range) {
		// The text a recorded range covers, by its offset and length.
		return text.substring(range.getOffset(), range.getOffset() + range.getLength());
	}

	@Test
	void loadsEveryElementTheFormsShow() throws IOException {
		// Loaded from text with the resolver and range factory but no store.
		Resource resource = load(FULL, null);
		assertTrue(resource.getErrors().isEmpty());
		AppDescriptor app = (AppDescriptor) resource.getContents().get(0);
		// <id> holds the package name and <packageId> the package ID.
		assertEquals("com.example.app", app.getPackageName());
		assertEquals("abc_DEF-1", app.getPackageID());
		assertEquals("My App", app.getAppName().getDefaultValue());
		assertEquals("Mon app", app.getAppName().getValues().get("fr"));
		assertEquals("1.2.3", app.getPackageVersion());
		assertEquals(7, app.getBuildID());
		assertEquals("buildnum", app.getBuildIDFile());
		assertEquals("An & app", app.getAppDescription().getDefaultValue());
		assertEquals("Example", app.getAuthorName());
		assertEquals("gYAAgF", app.getAuthorID());
		assertEquals("core.games", app.getCategory());
		assertEquals("2.1.0", app.getPlatformVersion());
		assertEquals("dark", app.getCascadesTheme());
		// The comma list "fr, de" is split and trimmed.
		assertEquals(List.of("fr", "de"), app.getPackageLocale());
		assertEquals("icon.png", app.getIconList().getImages().get(0).getDefaultValue());
		assertEquals("icon_fr.png", app.getIconList().getImages().get(1).getValues().get("fr"));
		assertEquals("splash.png", app.getSplashScreenList().getImages().get(0).getDefaultValue());
		assertEquals(List.of("a.png", "b.png"), app.getSplashScreens(null));
		assertEquals(OrientationKind.LANDSCAPE, app.getInitialWindow().getOrientation());
		// An explicit false is kept as set, distinct from an absent element.
		assertTrue(app.getInitialWindow().isSetAutoOrients());
		assertFalse(app.getInitialWindow().isAutoOrients());
		assertEquals("none", app.getInitialWindow().getSystemChrome());
		assertEquals("CASCADES_THEME", app.getEnvironment().get(0).getName());
		assertEquals("dark", app.getEnvironment().get(0).getValue());
		assertTrue(app.getActions().get(0).isSystem());
		// The <permission> element loads as a second action.
		assertEquals("access_internet", app.getActions().get(1).getId());
		Configuration configuration = app.getConfigurations().get(0);
		assertEquals("Device-Debug", configuration.getName());
		Asset entry = configuration.getAssets().get(0);
		// On an asset, the path attribute is the source path and the element text the target path.
		assertEquals(List.of("arm/app", "app", "Qnx/Elf", true), List.of(entry.getSourcePath(), entry.getTargetPath(),
				entry.getType(), entry.isEntry()));
		assertEquals("Headless", app.getEntryPoints().get(0).getAppName().getDefaultValue());
		assertTrue(app.getAssets().get(0).isPublic());
		// URI fragments resolve back to the same object.
		assertEquals(entry, resource.getEObject(resource.getURIFragment(entry)));

		// Ranges: the element of an object, the text of its values
		assertEquals(FULL.substring(FULL.indexOf("<qnx"), FULL.indexOf("</qnx>") + 6),
				range(FULL, LocationAdapter.get(app).getRange()));
		// The package name's range covers its whole element, while the asset's path ranges below
		// cover only the value text.
		assertEquals("<id>com.example.app</id>",
				range(FULL, LocationAdapter.get(app).getRange(Literals.APP_DESCRIPTOR__PACKAGE_NAME)));
		assertEquals("arm/app", range(FULL, LocationAdapter.get(entry).getRange(Literals.ASSET__SOURCE_PATH)));
		assertEquals("app", range(FULL, LocationAdapter.get(entry).getRange(Literals.ASSET__TARGET_PATH)));
		LocationAdapter.Range range = LocationAdapter.get(entry).getRange();
		// Unloading deletes the recorded ranges, which sets this Range's offset to -2.
		resource.unload();
		assertEquals(-2, range.getOffset());
	}

	@Test
	void updateTextWritesFormEditsOnly() throws IOException {
		Store store = new Store(SMALL);
		AppDescriptorResourceImpl resource = load(SMALL, store);
		AppDescriptor app = (AppDescriptor) resource.getContents().get(0);
		// With nothing edited, the update makes no replacement at all.
		resource.getIncrementalTextUpdater().updateText();
		assertEquals(0, store.replacements);

		AppDescriptorFactory factory = AppDescriptorFactory.eINSTANCE;
		// Each change below is one kind of form edit. The package ID is added, the <id> element is
		// removed by null, and the name gets a new value and a French text. An asset and a
		// configuration are added, an action loses its system flag, and a permission is added as
		// another action.
		app.setPackageID("Zm9v");
		app.setPackageName(null);
		app.getAppName().setDefaultValue("App");
		app.getAppName().getValues().put("fr", "Appli");
		Asset asset = factory.createAsset();
		asset.setSourcePath("a.png");
		asset.setTargetPath("a.png");
		app.getAssets().add(asset);
		Configuration configuration = factory.createConfiguration();
		configuration.setName("Simulator");
		Asset entry = factory.createAsset();
		entry.setSourcePath("x86/app");
		entry.setTargetPath("app");
		entry.setEntry(true);
		configuration.getAssets().add(entry);
		app.getConfigurations().add(configuration);
		app.getActions().get(0).setSystem(false);
		Action permission = factory.createAction();
		permission.setId("access_internet");
		app.getActions().add(permission);
		resource.getIncrementalTextUpdater().updateText();

		// The comment and <other/> stay in place, and the added asset follows the existing one.
		// The permission is written as an action element, and the unset system flag drops its
		// attribute.
		assertEquals("""
				<?xml version="1.0" encoding="utf-8" standalone="no"?>
				<qnx xmlns="http://www.qnx.com/schemas/application/1.0">
				    <!-- kept -->
				    <name>App<text xml:lang="fr">Appli</text></name>
				    <action>run_native</action>
				    <action>access_internet</action>
				    <asset path="icon.png">icon.png</asset>
				    <asset path="a.png">a.png</asset>
				    <other/>
				    <configuration name="Simulator">
				        <asset path="x86/app" entry="true">app</asset>
				    </configuration>
				    <packageId>Zm9v</packageId>
				</qnx>
				""", store.get());
		// The rewritten text must reload into an equal model with the same fragment for the new
		// entry.
		EObject reread = load(store.get(), null).getContents().get(0);
		assertTrue(EcoreUtil.equals(app, reread));
		assertEquals(resource.getURIFragment(entry), reread.eResource().getURIFragment(
				((AppDescriptor) reread).getConfigurations().get(0).getAssets().get(0)));
		// Ranges of newly written elements point into the updated text.
		assertEquals("x86/app", range(store.get(), LocationAdapter.get(entry).getRange(Literals.ASSET__SOURCE_PATH)));

		// A second round, after the text was rewritten
		int replacements = store.replacements;
		// A second update with no edits again makes no replacement.
		resource.getIncrementalTextUpdater().updateText();
		assertEquals(replacements, store.replacements);
		app.getConfigurations().clear();
		app.getAppName().getValues().clear();
		resource.getIncrementalTextUpdater().updateText();
		assertFalse(store.get().contains("configuration"));
		// Removing the French text collapses the name to one element, and removing the
		// configuration leaves no blank line behind.
		assertTrue(store.get().contains("    <name>App</name>\n    <action>run_native</action>"));
		assertTrue(EcoreUtil.equals(app, load(store.get(), null).getContents().get(0)));

		// Text edited behind the model keeps its edits
		store.replace(store.get().indexOf("<qnx"), 0, "<!-- new -->\n");
		app.setPackageVersion("1.0");
		resource.getIncrementalTextUpdater().updateText();
		assertTrue(store.get().contains("?>\n<!-- new -->\n<qnx"));
		// The version element did not exist, so it is added just before </qnx>.
		assertTrue(store.get().endsWith("    <versionNumber>1.0</versionNumber>\n</qnx>\n"));
	}

	@Test
	void saveAndReloadKeepsWhatTheModelDoesNotHold() throws IOException {
		AppDescriptorResourceImpl resource = new AppDescriptorResourceImpl(URI.createURI("bar-descriptor.xml"));
		// Loaded from bytes with no options, so no ranges or text store are involved.
		resource.load(new ByteArrayInputStream(FULL.getBytes(StandardCharsets.UTF_8)), Collections.emptyMap());
		AppDescriptor app = (AppDescriptor) resource.getContents().get(0);
		app.setPackageVersion("2.0.0");
		// The angle brackets in this value must be escaped on save.
		app.getIconList().getImages().get(0).setDefaultValue("icon<2>.png");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resource.save(out, null);
		String saved = out.toString(StandardCharsets.UTF_8);

		// Apart from the two edited values, the saved text equals the input byte for byte,
		// including the comment, unknown element, entity and indentation.
		assertEquals(FULL.replace("1.2.3", "2.0.0").replace("<image>icon.png", "<image>icon&lt;2&gt;.png"), saved);
		AppDescriptorResourceImpl reloaded = new AppDescriptorResourceImpl(URI.createURI("bar-descriptor.xml"));
		// A null options map is accepted on load.
		reloaded.load(new ByteArrayInputStream(out.toByteArray()), null);
		assertTrue(EcoreUtil.equals(app, reloaded.getContents().get(0)));

		// A resource saved without a load is written into an empty descriptor
		AppDescriptorResourceImpl created = new AppDescriptorResourceImpl(URI.createURI("bar-descriptor.xml"));
		AppDescriptor fresh = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
		fresh.setPackageName("com.example.new");
		created.getContents().add(fresh);
		out.reset();
		created.save(out, null);
		// With no loaded text, the package name is written as an indented <id> into a descriptor
		// with only the root element.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("\n    <id>com.example.new</id>\n</qnx>"));
	}

	@Test
	void malformedXmlGivesErrors() throws IOException {
		// The mismatched closing tag on the second line is reported with that line number, and no
		// model is produced.
		Resource resource = load("<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n<id>x</qnx>", null);
		assertEquals(2, ((Resource.Diagnostic) resource.getErrors().get(0)).getLine());
		assertTrue(resource.getContents().isEmpty());

		// A root other than the descriptor element also yields errors and no contents, and a
		// fragment lookup then finds nothing.
		resource = load("<other/>", null);
		assertFalse(resource.getErrors().isEmpty());
		assertTrue(resource.getContents().isEmpty());
		assertNull(resource.getEObject("/"));
	}
}

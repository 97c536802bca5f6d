/*
 * Decodes a descriptor's bytes to text, checks that the text is well-formed with a SAX parser, and
 * then scans the text itself into Element and Attr records that keep character offsets. read
 * builds model objects from that tree using the XML table, which maps each feature to an
 * attribute, to the element's own text or to child elements, and it records in an identity map
 * which element each object came from. The text, the root and the map go to an
 * IncrementalTextUpdater; a save asks it to update the text, then writes the text in the encoding
 * that its declaration names. A save with no earlier load starts from a minimal qnx document.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.Literals.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

/**
 * Reads and writes {@code bar-descriptor.xml} files (root {@code qnx} in the {@link #NAMESPACE}).
 * Text the model does not hold (unknown elements and attributes, comments, layout) survives a
 * load and save, because saving writes only the model's changes into the loaded text.
 */
public class AppDescriptorResourceImpl extends XMLResourceImpl implements AppDescriptorResource {

	/** Namespace of the descriptor format. */
	static final String NAMESPACE = "http://www.qnx.com/schemas/application/1.0"; //$NON-NLS-1$

	/**
	 * A load produces a model only when the root element has this local name and also declares
	 * NAMESPACE.
	 */
	static final String ROOT = "qnx"; //$NON-NLS-1$

	/**
	 * Load option keys for a text location resolver, a range factory and a text store, all passed
	 * to the IncrementalTextUpdater. A factory given without a resolver is dropped.
	 */
	private static final String OPTION_RESOLVER = "com.alrarix.tools.bbt.apdescriptor:text_location_resolver"; //$NON-NLS-1$
	private static final String OPTION_FACTORY = "com.alrarix.tools.bbt.apdescriptor:range_factory"; //$NON-NLS-1$
	private static final String OPTION_STORE = "com.alrarix.tools.bbt.apdescriptor:text_store"; //$NON-NLS-1$

	/** Text of a resource saved without a load. */
	private static final String EMPTY = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n<qnx xmlns=\"" //$NON-NLS-1$
			+ NAMESPACE + "\">\n</qnx>\n"; //$NON-NLS-1$

	/**
	 * Matches an encoding named in an XML declaration at the very start of the text; group 1 holds
	 * the name, such as ISO-8859-1.
	 */
	private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)"); //$NON-NLS-1$

	/**
	 * XML form of each feature: {@code "@a"} the attribute {@code a}; {@code ""} the element's own
	 * text; {@code "e"} child elements {@code e} (names after the first are also read);
	 * {@code "e,"} one child element {@code e} holding a comma-separated list.
	 */
	static final Map<EStructuralFeature, String> XML = new HashMap<>();

	static {
		// The mapping and features arrays pair up by index, so an entry added to or removed from
		// one must be matched at the same place in the other. For example, ASSET__SOURCE_PATH
		// pairs with "@path" and ASSET__TARGET_PATH with "", so an asset element with path a/b.so
		// and text lib/b.so reads source path a/b.so and target path lib/b.so.
		// BASE_CONTAINER__ACTIONS pairs with "action permission", so elements with either name are
		// read.
		String[] mapping = { "name", "icon", "splashscreen", "splashScreens", "initialWindow", "env", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"action permission", "arg", "cascadesTheme", "entryPointType", "publisher", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"description", "platformVersion", "platformArchitecture", "category", "asset", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"@name", //$NON-NLS-1$
				"configuration", "entryPoint", "id", "packageId", "versionNumber", "packageLocale,", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"copyright", "buildId", "buildIdFile", "author", "authorId", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"@path", "", "@type", "@entry", "@public", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"", "@system", //$NON-NLS-1$ //$NON-NLS-2$
				"aspectRatio", "autoOrients", "systemChrome", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"@var", "@value", //$NON-NLS-1$ //$NON-NLS-2$
				"", "text", //$NON-NLS-1$ //$NON-NLS-2$
				"@xml:lang", "", //$NON-NLS-1$ //$NON-NLS-2$
				"image" }; //$NON-NLS-1$
		EStructuralFeature[] features = { BASE_CONTAINER__APP_NAME, BASE_CONTAINER__ICON_LIST,
				BASE_CONTAINER__SPLASH_SCREEN, BASE_CONTAINER__SPLASH_SCREEN_LIST, BASE_CONTAINER__INITIAL_WINDOW,
				BASE_CONTAINER__ENVIRONMENT, BASE_CONTAINER__ACTIONS, BASE_CONTAINER__ARGUMENTS,
				BASE_CONTAINER__CASCADES_THEME, BASE_CONTAINER__ENTRY_POINT_TYPE, BASE_CONTAINER__PUBLISHER,
				CONTAINER__APP_DESCRIPTION, CONTAINER__PLATFORM_VERSION, CONTAINER__PLATFORM_ARCHITECTURE,
				CONTAINER__CATEGORY, CONTAINER__ASSETS, CONFIGURATION__NAME, APP_DESCRIPTOR__CONFIGURATIONS,
				APP_DESCRIPTOR__ENTRY_POINTS, APP_DESCRIPTOR__PACKAGE_NAME, APP_DESCRIPTOR__PACKAGE_ID,
				APP_DESCRIPTOR__PACKAGE_VERSION, APP_DESCRIPTOR__PACKAGE_LOCALE, APP_DESCRIPTOR__COPYRIGHT,
				APP_DESCRIPTOR__BUILD_ID, APP_DESCRIPTOR__BUILD_ID_FILE, APP_DESCRIPTOR__AUTHOR_NAME,
				APP_DESCRIPTOR__AUTHOR_ID, ASSET__SOURCE_PATH, ASSET__TARGET_PATH, ASSET__TYPE, ASSET__ENTRY,
				ASSET__PUBLIC, ACTION__ID, ACTION__SYSTEM, INITIAL_WINDOW__ORIENTATION, INITIAL_WINDOW__AUTO_ORIENTS,
				INITIAL_WINDOW__SYSTEM_CHROME, VARIABLE__NAME, VARIABLE__VALUE, LOCALIZED__DEFAULT_VALUE,
				LOCALIZED__VALUES, LOCAL_TEXT__KEY, LOCAL_TEXT__VALUE, IMAGE_LIST__IMAGES };
		for (int i = 0; i < features.length; i++) {
			XML.put(features[i], mapping[i]);
		}
	}

	/**
	 * Set by every load, or by the first save without a load, and cleared by unload. It holds the
	 * loaded text and the links from objects to elements.
	 */
	private IncrementalTextUpdater updater;

	public AppDescriptorResourceImpl(URI uri) {
		super(uri);
	}

	@Override
	public IncrementalTextUpdater getIncrementalTextUpdater() {
		return updater;
	}

	@Override
	public void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
		// The whole stream is read into memory and decoded before parsing, because the updater
		// needs the complete text.
		load(decode(ByteStreams.toByteArray(inputStream)), options);
	}

	@Override
	public void doLoad(InputSource inputSource, Map<?, ?> options) throws IOException {
		// A character stream is taken as it is; otherwise the byte stream is decoded as in a plain
		// load.
		load((inputSource.getCharacterStream() != null) ? CharStreams.toString(inputSource.getCharacterStream())
				: decode(ByteStreams.toByteArray(inputSource.getByteStream())), options);
	}

	private void load(String text, Map<?, ?> options) {
		TextLocationResolver resolver = (options == null) ? null : (TextLocationResolver) options.get(OPTION_RESOLVER);
		LocationAdapter.Range.Factory factory = (options == null) ? null
				: (LocationAdapter.Range.Factory) options.get(OPTION_FACTORY);
		IncrementalTextUpdater.TextStore store = (options == null) ? null
				: (IncrementalTextUpdater.TextStore) options.get(OPTION_STORE);
		// The updater is created before parsing, so even a failed load leaves one behind. The
		// range factory reaches it only together with a resolver.
		updater = new IncrementalTextUpdater(this, store, (resolver == null) ? null : factory, resolver);

		Element root = null;
		try {
			root = parse(text);
			// A well-formed document whose root is not qnx in the descriptor namespace is reported
			// at the start of the document and adds no contents.
			if (!ROOT.equals(root.localName()) || !NAMESPACE.equals(root.namespace())) {
				getErrors().add(new XMIException(Messages.AppDescriptorResource_notDescriptor, getLocation(), 1, 1));
				root = null;
			}
		} catch (SAXParseException e) {
			// Parser errors keep their line and column; other failures are reported at the start
			// of the document.
			getErrors().add(new XMIException(e.getMessage(), getLocation(), e.getLineNumber(), e.getColumnNumber()));
		} catch (SAXException | ParserConfigurationException | IOException e) {
			getErrors().add(new XMIException(e, getLocation(), 1, 1));
		}
		// Keyed by identity, so each object maps to its own element however equals is defined.
		Map<EObject, Element> nodes = new IdentityHashMap<>();
		if (root != null) {
			getContents().add(read(root, nodes, text));
		}
		// Bound even after a failed parse, with a null root and an empty map.
		updater.bind(text, root, nodes);
	}

	/**
	 * Location used in error reports; null when the resource has no URI.
	 */
	private String getLocation() {
		return (getURI() == null) ? null : getURI().toString();
	}

	@Override
	public void doSave(OutputStream outputStream, Map<?, ?> options) throws IOException {
		// A resource that was never loaded gets the minimal document, and its single root object,
		// if there is one, is linked to the qnx element before the update.
		if (updater == null) {
			Element root = scan(EMPTY);
			updater = new IncrementalTextUpdater(this, null, null, null);
			updater.bind(EMPTY, root, getContents().isEmpty() ? new IdentityHashMap<>()
					: new IdentityHashMap<>(Map.of(getContents().get(0), root)));
		}
		updater.updateText();
		String text = updater.getText();
		Matcher m = ENCODING.matcher(text);
		// Written in the encoding that the updated text's declaration names, or UTF-8 when there
		// is none; an unknown name makes Charset.forName throw.
		outputStream.write(text.getBytes(m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8));
	}

	@Override
	protected void doUnload() {
		if (updater != null) {
			// The ranges are deleted before the updater is dropped, and a save after unload starts
			// again from the minimal document.
			updater.deleteRanges();
			updater = null;
		}
		super.doUnload();
	}

	/** @return the text of the bytes, in the encoding that their BOM or XML declaration names */
	private static String decode(byte[] bytes) throws IOException {
		Charset charset = StandardCharsets.UTF_8;
		int skip = 0;
		// A UTF-16 byte-order mark in either byte order, or the UTF-8 mark, decides the charset
		// and is skipped, and any declaration is then ignored.
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
			charset = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
			charset = StandardCharsets.UTF_16LE;
			skip = 2;
		} else if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb) {
			skip = 3;
		} else {
			// With no mark, the first 200 bytes are read as Latin-1, which maps each byte to one
			// char, so an ASCII declaration is found whatever the real encoding is. Without a
			// declaration UTF-8 is used.
			Matcher m = ENCODING.matcher(new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1));
			if (m.find()) {
				charset = Charset.forName(m.group(1));
			}
		}
		return CharStreams.toString(new InputStreamReader(
				new ByteArrayInputStream(bytes, skip, bytes.length - skip), charset));
	}

	// Reading the model

	/**
	 * Makes the model object of an element, recording which element each object came from.
	 */
	static EObject read(Element root, Map<EObject, Element> nodes, String text) {
		// The root element always becomes an AppDescriptor and is read in depth.
		EObject result = create(APP_DESCRIPTOR);
		read(result, root, nodes, text, true);
		return result;
	}

	private static EObject create(EClass eClass) {
		// Created through the package's factory so that the model's own implementation classes are
		// used.
		return eClass.getEPackage().getEFactoryInstance().create(eClass);
	}

	/** Reads the features of an object (contained objects too if {@code deep}) from its element. */
	@SuppressWarnings("unchecked")
	static void read(EObject object, Element element, Map<EObject, Element> nodes, String text, boolean deep) {
		// Each object is recorded before its features, so a parent's link exists before its
		// children's. A null map means no links are kept.
		if (nodes != null) {
			nodes.put(object, element);
		}
		for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
			String xml = XML.get(feature);
			// Features with no XML form are skipped. A shallow read sets only attribute values and
			// leaves contained objects as they are.
			if (xml == null || (!deep && feature instanceof EReference)) {
				continue;
			}
			if (feature instanceof EReference) {
				EClass type = ((EReference) feature).getEReferenceType();
				// Each matching child becomes a new object that is read in depth. A single-valued
				// reference takes the first child and ignores the others.
				for (Element child : element.children(xml)) {
					EObject value = create(type);
					read(value, child, nodes, text, true);
					if (!feature.isMany()) {
						object.eSet(feature, value);
						break;
					}
					// Map entries with no key, or with a key already present, are dropped along
					// with their element link. So for two text elements with xml:lang fr, the
					// first one wins.
					if (value instanceof Map.Entry && (((Map.Entry<?, ?>) value).getKey() == null
							|| ((EMap<?, ?>) object.eGet(feature)).containsKey(((Map.Entry<?, ?>) value).getKey()))) {
						if (nodes != null) {
							nodes.remove(value);
						}
					} else {
						((List<Object>) object.eGet(feature)).add(value);
					}
				}
			} else if (xml.startsWith("@")) { //$NON-NLS-1$
				Attr attr = element.attr(xml.substring(1));
				set(object, feature, (attr == null) ? null : unescape(attr.raw));
			} else if (xml.isEmpty()) {
				set(object, feature, Strings.emptyToNull(element.text(text)));
			} else {
				// The trailing comma is removed to get the element name. For "packageLocale," each
				// child's text is split on commas, trimmed and cleared of empty parts, so "en,
				// fr,,de" adds en, fr and de. Other child elements give one value each, and a
				// single-valued feature takes only the first.
				for (Element child : element.children(xml.replace(",", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
					if (xml.endsWith(",")) { //$NON-NLS-1$
						for (String next : Splitter.on(',').trimResults().omitEmptyStrings().split(child.text(text))) {
							set(object, feature, next);
						}
					} else {
						set(object, feature, child.text(text));
						if (!feature.isMany()) {
							break;
						}
					}
				}
			}
		}
	}

	/** Sets (or for a many-valued feature adds) a value read from text; an unreadable value is left out. */
	@SuppressWarnings("unchecked")
	private static void set(EObject object, EStructuralFeature feature, String value) {
		// Null means absent and leaves the feature untouched. Text the type cannot convert, such
		// as an unknown enum literal, throws IllegalArgumentException and is left out.
		if (value != null) {
			try {
				Object converted = fromString((EDataType) feature.getEType(), value);
				if (feature.isMany()) {
					((List<Object>) object.eGet(feature)).add(converted);
				} else {
					object.eSet(feature, converted);
				}
			} catch (IllegalArgumentException e) {
				// Its text stays as it is
			}
		}
	}

	static Object fromString(EDataType type, String value) {
		// Enums are matched by the literal written in the file, not by name; an unknown literal
		// throws so that set can skip it.
		if (type instanceof EEnum) {
			EEnumLiteral literal = ((EEnum) type).getEEnumLiteralByLiteral(value);
			if (literal == null) {
				throw new IllegalArgumentException(value);
			}
			return literal.getInstance();
		}
		return EcoreUtil.createFromString(type, value);
	}

	static String format(EStructuralFeature feature, Object value) {
		// Enum values are written as their literal, matching fromString. A list is joined with
		// commas and no spaces, so [en, fr] gives "en,fr".
		if (value instanceof Enumerator) {
			return ((Enumerator) value).getLiteral();
		}
		if (value instanceof List<?>) {
			return Joiner.on(',').join((List<?>) value);
		}
		return EcoreUtil.convertToString((EDataType) feature.getEType(), value);
	}

	// The text structure

	/** @return the root element of an XML text, once a parser found it well-formed */
	static Element parse(String text) throws SAXException, ParserConfigurationException, IOException {
		// The SAX pass only proves that the text is well-formed, throwing with a line and column
		// when it is not. Its events are discarded, and scan, which depends on that check, builds
		// the tree.
		SAXParserFactory sax = SAXParserFactory.newInstance();
		sax.setNamespaceAware(true);
		sax.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		sax.newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler());
		return scan(text);
	}

	/** Parses well-formed XML text into its elements. */
	static Element scan(String s) {
		// Assumes text already proven well-formed and does no error checking of its own.
		Element root = null;
		Element current = null;
		int i = 0;
		int n = s.length();
		while (i < n) {
			// Text before the next markup belongs to the open element; text outside the root is
			// dropped.
			int lt = s.indexOf('<', i);
			if (lt < 0) {
				lt = n;
			}
			if (lt > i && current != null) {
				// Stored as offsets, with 0 meaning ordinary text to be unescaped when read.
				current.texts.add(new int[] { i, lt, 0 });
			}
			if (lt >= n) {
				break;
			}
			if (s.startsWith("<!--", lt)) { //$NON-NLS-1$
				// Comments and processing instructions, the XML declaration among them, leave no
				// trace in the tree but stay in the text.
				i = s.indexOf("-->", lt + 4) + 3; //$NON-NLS-1$
			} else if (s.startsWith("<![CDATA[", lt)) { //$NON-NLS-1$
				int end = s.indexOf("]]>", lt); //$NON-NLS-1$
				if (current != null) {
					// The offsets exclude the nine-character opening marker and the closing
					// marker, and flag 1 keeps the content from being unescaped.
					current.texts.add(new int[] { lt + 9, end, 1 });
				}
				i = end + 3;
			} else if (s.startsWith("<?", lt)) { //$NON-NLS-1$
				i = s.indexOf("?>", lt) + 2; //$NON-NLS-1$
			} else if (s.startsWith("<!", lt)) { //$NON-NLS-1$
				// Declarations such as DOCTYPE may hold an internal subset in square brackets.
				i = skipDeclaration(s, lt);
			} else if (s.startsWith("</", lt)) { //$NON-NLS-1$
				// An end tag closes the current element; the nesting was already checked by the
				// SAX pass.
				current.endStart = lt;
				current.end = s.indexOf('>', lt) + 1;
				i = current.end;
				current = current.parent;
			} else {
				// Start tag: the name runs until white space, an equals sign, a slash or a closing
				// angle bracket.
				int j = nameEnd(s, lt + 1);
				Element element = new Element(s.substring(lt + 1, j), lt, current);
				// Each pass reads one attribute. ws holds the offset where the white space before
				// it begins, so an attribute's start includes its leading space, and attrEnd ends
				// up just after the last value's closing quote, or just after the name when there
				// are no attributes.
				while (true) {
					int ws = j;
					while (Character.isWhitespace(s.charAt(j))) {
						j++;
					}
					if (s.charAt(j) == '/' || s.charAt(j) == '>') {
						element.attrEnd = ws;
						break;
					}
					int nameEnd = nameEnd(s, j);
					Attr attr = new Attr(s.substring(j, nameEnd), ws);
					j = s.indexOf('=', nameEnd) + 1;
					while (Character.isWhitespace(s.charAt(j))) {
						j++;
					}
					attr.valueStart = j + 1;
					// The value ends at the next copy of its opening quote, so either quote style
					// works and the other quote may appear inside. raw keeps entities as they are
					// written.
					attr.valueEnd = s.indexOf(s.charAt(j), j + 1);
					attr.raw = s.substring(attr.valueStart, attr.valueEnd);
					element.attrs.add(attr);
					j = attr.valueEnd + 1;
				}
				// Only the first top-level element becomes the root.
				if (current != null) {
					current.children.add(element);
				} else if (root == null) {
					root = element;
				}
				// Self-closing tag: endStart is the slash's offset, and startEnd and end both
				// point past the closing bracket, so isEmpty is true.
				if (s.charAt(j) == '/') {
					element.endStart = j;
					element.startEnd = element.end = j + 2;
				} else {
					element.startEnd = j + 1;
					// Otherwise the element stays open and collects the text and children that
					// follow.
					current = element;
				}
				i = j + 1;
			}
		}
		return root;
	}

	/**
	 * Finds the bracket that closes a declaration, ignoring closing brackets inside quotes or
	 * inside square brackets. For example, in a DOCTYPE whose internal subset declares an entity
	 * with a quoted value holding a closing bracket, the scan passes that value and the subset and
	 * stops at the final bracket.
	 */
	private static int skipDeclaration(String s, int start) {
		int depth = 0;
		char quote = 0;
		for (int j = start + 2;; j++) {
			char c = s.charAt(j);
			if (quote != 0) {
				quote = (c == quote) ? 0 : quote;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '>' && depth == 0) {
				return j + 1;
			}
		}
	}

	/**
	 * A name ends at white space, an equals sign, a slash or a closing angle bracket, and one of
	 * these must follow start.
	 */
	private static int nameEnd(String s, int start) {
		int j = start;
		while ("=/>".indexOf(s.charAt(j)) < 0 && !Character.isWhitespace(s.charAt(j))) { //$NON-NLS-1$
			j++;
		}
		return j;
	}

	/** @return the text with entity and character references replaced */
	static String unescape(String s) {
		// Only the five predefined entities and numeric references are replaced; any other named
		// reference stays as written. For example, "a&lt;b&x;" becomes "a<b&x;", "&#x41;" becomes
		// "A", and "&amp;lt;" becomes "&lt;" because the replacement is not scanned again.
		StringBuilder result = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int semi = (c == '&') ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				result.append(c);
				continue;
			}
			String ref = s.substring(i + 1, semi);
			String[] known = { "lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			String replacement = null;
			for (int k = 0; k < known.length; k += 2) {
				replacement = ref.equals(known[k]) ? known[k + 1] : replacement;
			}
			if (ref.startsWith("#")) { //$NON-NLS-1$
				boolean hex = ref.startsWith("#x"); //$NON-NLS-1$
				replacement = new String(Character.toChars(Integer.parseInt(ref.substring(hex ? 2 : 1), hex ? 16 : 10)));
			}
			result.append((replacement == null) ? "&" + ref + ";" : replacement); //$NON-NLS-1$ //$NON-NLS-2$
			i = semi;
		}
		return result.toString();
	}

	/** @return the text with the characters that XML reserves escaped, {@code "} too */
	static String escape(String s) {
		// The ampersand is replaced first so the ampersands added by the other replacements are
		// not escaped again. Apostrophes stay as they are, so the result fits inside double-quoted
		// attribute values.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/** An element of the text and the offsets of its parts. */
	static final class Element {
		final String name;
		final Element parent;
		/** Offsets: {@code <}, end of the attributes, after the start tag, end tag (or {@code />}), after the element. */
		final int start;
		/**
		 * attrEnd is just after the last attribute value; endStart is where the end tag begins, or
		 * the slash of a self-closing tag; end is just past the final bracket.
		 */
		int attrEnd;
		int startEnd;
		int endStart;
		int end;
		final List<Attr> attrs = new ArrayList<>();
		final List<Element> children = new ArrayList<>();
		/** Direct text: {start, end, 1 if CDATA}. */
		final List<int[]> texts = new ArrayList<>();

		Element(String name, int start, Element parent) {
			this.name = name;
			this.start = start;
			this.parent = parent;
		}

		/**
		 * True only for a self-closing tag; an element written as a start tag and an end tag with
		 * nothing between them is not empty here.
		 */
		boolean isEmpty() {
			return startEnd == end;
		}

		/**
		 * The prefix keeps its colon, so "x:asset" gives "x:", and an unprefixed name gives the
		 * empty string.
		 */
		String prefix() {
			int colon = name.indexOf(':');
			return (colon < 0) ? "" : name.substring(0, colon + 1); //$NON-NLS-1$
		}

		String localName() {
			return name.substring(prefix().length());
		}

		/**
		 * Looks for the declaration that matches the prefix on this element and then on each
		 * ancestor, and returns the first raw value found, or the empty string when there is none.
		 * So an unprefixed child takes the default namespace declared on qnx.
		 */
		String namespace() {
			String declaration = prefix().isEmpty() ? "xmlns" : "xmlns:" + prefix().substring(0, prefix().length() - 1); //$NON-NLS-1$ //$NON-NLS-2$
			for (Element next = this; next != null; next = next.parent) {
				Attr attr = next.attr(declaration);
				if (attr != null) {
					return attr.raw;
				}
			}
			return ""; //$NON-NLS-1$
		}

		Attr attr(String attrName) {
			for (Attr next : attrs) {
				if (next.name.equals(attrName)) {
					return next;
				}
			}
			return null;
		}

		/** @return my child elements of the descriptor namespace with any of the space-separated names */
		List<Element> children(String names) {
			List<Element> result = new ArrayList<>();
			for (Element next : children) {
				// Padding with spaces means "action" matches only the whole word in "action
				// permission", never part of a longer name. A child must carry the same prefix as
				// this element; its declared namespace is not compared.
				if ((" " + names + " ").contains(" " + next.localName() + " ") && next.prefix().equals(prefix())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					result.add(next);
				}
			}
			return result;
		}

		/** @return my own text, trimmed */
		String text(String s) {
			StringBuilder result = new StringBuilder();
			// CDATA parts are taken literally and other parts are unescaped, then the joined text
			// is trimmed. Text split by a comment is joined up, so x, a comment, then y gives
			// "xy".
			for (int[] next : texts) {
				String part = s.substring(next[0], next[1]);
				result.append((next[2] == 1) ? part : unescape(part));
			}
			return result.toString().trim();
		}
	}

	/** An attribute and the offsets of its value. */
	static final class Attr {
		final String name;
		/** Offset of the white space before the attribute. */
		final int start;
		/**
		 * valueStart is just after the opening quote and valueEnd is at the closing quote.
		 */
		int valueStart;
		int valueEnd;
		/** The value as written. */
		String raw;

		Attr(String name, int start) {
			this.name = name;
			this.start = start;
		}
	}
}

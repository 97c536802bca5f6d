/*
 * Keeps a model and the XML text it came from in step. After each read or write, bind pairs every
 * object with its element and, when a range factory is given, attaches tracked ranges through
 * LocationAdapter. updateText builds an Edits list by comparing each object with what its element
 * currently reads back as, so only differing attributes, texts and child elements are touched. If
 * the store's text changed since the last bind, elements are rematched by path and the edits are
 * rebuilt against that text. Edits are applied from the end backwards to both the string and the
 * store, and the result is reread and rebound.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import static com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorResourceImpl.XML;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorResourceImpl.Attr;
import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorResourceImpl.Element;
import com.google.common.base.Strings;

/**
 * Writes the changes of a loaded model into the text it was loaded from. Only the text of changed
 * values, and of added or removed objects, is replaced; reading the result gives the model back.
 */
public class IncrementalTextUpdater {

	/**
	 * The text that a model was loaded from, such as a document.
	 */
	public interface TextStore {
		/** @return the line delimiter to use in new text */
		String getLineDelimiter();

		/** @return the whole text */
		String get();

		/** @return part of the text, or "" for a bad range */
		String get(int offset, int length);

		/**
		 * Replaces length characters at offset; apply always hands it edits ordered from the end
		 * of the text backwards, so each offset still refers to text that has not yet been
		 * changed.
		 */
		void replace(int offset, int length, String text);

		/** @return the offset of a 0-based line */
		int getLineOffset(int line);

		/** @return the length of a 0-based line, with its delimiter */
		int getLineLength(int line);

		/** @return the 0-based line of an offset */
		int getLineOfOffset(int offset);

		/** @return the character at an offset, or -1 outside the text */
		int getChar(int offset);
	}

	private final AppDescriptorResourceImpl resource;
	private final TextStore store;
	/**
	 * May be null, in which case bind places no ranges and resolver and lineStarts go unused.
	 */
	private final LocationAdapter.Range.Factory factory;
	private final TextLocationResolver resolver;

	/** The text as last read or written, its root element, and the element of each object. */
	private String text;
	private Element root;
	private Map<EObject, Element> nodes = new IdentityHashMap<>();
	/**
	 * Offset of the first character of each line in text, rebuilt by bind; offset uses it to turn
	 * an offset into a line and column.
	 */
	private int[] lineStarts;
	/**
	 * One indentation step, learned by bind from how far the root's first child is indented past
	 * the root; used for children of elements that have no child on its own line.
	 */
	private String unit;

	IncrementalTextUpdater(AppDescriptorResourceImpl resource, TextStore store, LocationAdapter.Range.Factory factory,
			TextLocationResolver resolver) {
		this.resource = resource;
		this.store = store;
		this.factory = factory;
		this.resolver = resolver;
	}

	/** @return the text as last read or written */
	String getText() {
		return text;
	}

	/**
	 * Writes the changes made to the model since the text was last read or written into the text.
	 * Does nothing if the model has not changed.
	 */
	public void updateText() {
		// Only the first content object is written; with no content, or nothing bound yet, there
		// is no element to write into.
		EObject app = resource.getContents().isEmpty() ? null : resource.getContents().get(0);
		if (root == null || app == null) {
			return;
		}
		// A null root indent means every indentation comes from the text itself.
		Edits edits = new Edits(text, null);
		edits.update(app, root);
		// replace drops edits that would leave the text as it is, so an empty list means the model
		// still matches the text.
		if (edits.list.isEmpty()) {
			return;
		}
		// Without a store the text last bound is the only copy, so it cannot have drifted.
		String current = (store == null) ? text : store.get();
		if (!current.equals(text)) {
			// The text was edited behind the model: write the model into the text as it is now
			Element currentRoot;
			try {
				currentRoot = AppDescriptorResourceImpl.parse(current);
			} catch (Exception e) {
				return; // not well-formed: the text stays as it is
			}
			// Objects whose element has no counterpart at the same path are left out, so the
			// rebuilt edits treat them as new and bind drops their ranges.
			Map<EObject, Element> moved = new IdentityHashMap<>();
			for (Map.Entry<EObject, Element> next : nodes.entrySet()) {
				Element element = find(currentRoot, next.getValue());
				if (element != null) {
					moved.put(next.getKey(), element);
				}
			}
			bind(current, currentRoot, moved);
			// Rebuilt because the offsets, and the old values each object is compared with, must
			// come from the current text.
			edits = new Edits(current, null);
			edits.update(app, root);
		}
		// The store receives the same edits as the string; the new text is then scanned and reread
		// so the objects are paired with elements at their new offsets.
		String result = edits.apply(store);
		rebind(result, AppDescriptorResourceImpl.scan(result));
	}

	/** @return the element at the place of an element of my text in another text, or {@code null} */
	private static Element find(Element otherRoot, Element element) {
		// Walks up to the root and back down by child index, accepting a match only when the
		// element name is the same. For example, the second child of the root's first child maps
		// to the second child of the other root's first child, or to null if that is absent or
		// named differently.
		if (element.parent == null) {
			return otherRoot;
		}
		Element parent = find(otherRoot, element.parent);
		int index = element.parent.children.indexOf(element);
		return (parent == null || index >= parent.children.size()
				|| !parent.children.get(index).name.equals(element.name)) ? null : parent.children.get(index);
	}

	/** Takes a text that holds the model, pairing the objects with its elements. */
	private void rebind(String newText, Element newRoot) {
		// Reads the new text into fresh objects, recording the element each came from, then hands
		// those elements to the live objects at the same containment positions.
		Map<EObject, Element> read = new IdentityHashMap<>();
		EObject fresh = AppDescriptorResourceImpl.read(newRoot, read, newText);
		Map<EObject, Element> paired = new IdentityHashMap<>();
		pair(resource.getContents().get(0), fresh, read, paired);
		bind(newText, newRoot, paired);
	}

	/**
	 * Walks the live and fresh trees in parallel, matching the i-th value of each XML-mapped
	 * containment on both sides; surplus values on either side stay unpaired, as do objects whose
	 * fresh twin has no recorded element.
	 */
	private static void pair(EObject live, EObject fresh, Map<EObject, Element> read, Map<EObject, Element> paired) {
		if (read.get(fresh) != null) {
			paired.put(live, read.get(fresh));
		}
		for (EReference next : live.eClass().getEAllContainments()) {
			if (XML.containsKey(next)) {
				List<EObject> liveValues = values(live, next);
				List<EObject> freshValues = values(fresh, next);
				for (int i = 0; i < Math.min(liveValues.size(), freshValues.size()); i++) {
					pair(liveValues.get(i), freshValues.get(i), read, paired);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<EObject> values(EObject object, EReference reference) {
		Object value = object.eGet(reference);
		return reference.isMany() ? (List<EObject>) value
				: (value == null) ? Collections.<EObject> emptyList() : Collections.singletonList((EObject) value);
	}

	/** Takes a text and the element of each object, and places the objects' ranges in it. */
	void bind(String newText, Element newRoot, Map<EObject, Element> newNodes) {
		text = newText;
		root = newRoot;
		// Four spaces is the fallback step when the text has no deeper-indented child to learn
		// from. For example, a root at column two whose first child sits at column four yields a
		// two-space step; a child not indented past the root keeps the fallback.
		unit = "    "; //$NON-NLS-1$
		if (root != null && !root.children.isEmpty()) {
			String indent = indent(text, root.children.get(0).start);
			String rootIndent = indent(text, root.start);
			if (indent.startsWith(rootIndent) && indent.length() > rootIndent.length()) {
				unit = indent.substring(rootIndent.length());
			}
		}
		if (factory != null) {
			lineStarts = lineStarts(text);
			// Objects that had ranges but are no longer in the text lose them here; this loop
			// reads the old map, which is why nodes is replaced last.
			for (EObject next : nodes.keySet()) {
				if (!newNodes.containsKey(next)) {
					deleteRanges(next);
				}
			}
			for (Map.Entry<EObject, Element> next : newNodes.entrySet()) {
				placeRanges(next.getKey(), next.getValue());
			}
		}
		nodes = newNodes;
	}

	private void placeRanges(EObject object, Element element) {
		// Old ranges are stopped first so they no longer follow the text.
		deleteRanges(object);
		LocationAdapter adapter = LocationAdapter.adapt(object);
		adapter.setRange(range(factory.createRange(object), element.start, element.end));
		for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
			String xml = XML.get(feature);
			int[] span = null;
			// Features without an XML key are not in the text. An '@' key gets the attribute
			// value's span, the empty key the element's first trimmed stretch of own text, and any
			// other single-valued key the whole first child of that name; many-valued features get
			// no range.
			if (xml == null) {
				continue;
			} else if (xml.startsWith("@")) { //$NON-NLS-1$
				Attr attr = element.attr(xml.substring(1));
				span = (attr == null) ? null : new int[] { attr.valueStart, attr.valueEnd };
			} else if (xml.isEmpty()) {
				span = textSpans(text, element).get(0);
			} else if (!feature.isMany()) {
				List<Element> children = element.children(xml);
				span = children.isEmpty() ? null : new int[] { children.get(0).start, children.get(0).end };
			}
			if (span != null) {
				adapter.setRange(feature, range(factory.createRange(object, feature), span[0], span[1]));
			}
		}
	}

	private LocationAdapter.Range range(LocationAdapter.Range range, int start, int end) {
		// Both ends go through the resolver, so the range is measured in its offsets rather than
		// those of my text.
		int offset = offset(start);
		range.setOffset(offset);
		range.setLength(offset(end) - offset);
		return range;
	}

	/** @return the offset that the resolver gives for the line and column of an offset in my text */
	private int offset(int offset) {
		int line = Arrays.binarySearch(lineStarts, offset);
		line = (line < 0) ? -line - 2 : line;
		return resolver.getOffsetOf(line, offset - lineStarts[line]);
	}

	private static int[] lineStarts(String s) {
		List<Integer> result = new ArrayList<>();
		result.add(0);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A CR LF pair counts as one break, the new line starting after the LF; a lone CR or
			// LF starts a line too. For example, a, CR, LF, b gives starts {0, 3}.
			if (c == '\n' || (c == '\r' && (i + 1 == s.length() || s.charAt(i + 1) != '\n'))) {
				result.add(i + 1);
			}
		}
		return result.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Forgets the ranges of the objects read from or written into my text. */
	void deleteRanges() {
		// The pairing held in nodes is left as it is; only the ranges stop tracking.
		nodes.keySet().forEach(IncrementalTextUpdater::deleteRanges);
	}

	/** Forgets the ranges of an object. */
	private static void deleteRanges(EObject object) {
		// The element range and every feature range are deleted before being dropped, so none
		// keeps following edits.
		LocationAdapter adapter = LocationAdapter.get(object);
		if (adapter != null) {
			if (adapter.getRange() != null) {
				adapter.getRange().delete();
				adapter.setRange(null);
			}
			for (EStructuralFeature next : object.eClass().getEAllStructuralFeatures()) {
				if (adapter.getRange(next) != null) {
					adapter.getRange(next).delete();
					adapter.setRange(next, null);
				}
			}
		}
	}

	/** @return the white space at the start of the line of an offset */
	private static String indent(String s, int offset) {
		// Backs up to the start of the line, then keeps only the leading spaces and tabs before
		// the offset; if other text precedes the offset on that line, only the line's leading
		// white space is returned.
		int start = offset;
		while (start > 0 && s.charAt(start - 1) != '\n' && s.charAt(start - 1) != '\r') {
			start--;
		}
		int end = start;
		while (end < offset && (s.charAt(end) == ' ' || s.charAt(end) == '\t')) {
			end++;
		}
		return s.substring(start, end);
	}

	/**
	 * @return the stretches of an element's own text, trimmed (CDATA sections whole), or one empty
	 *     stretch after the start tag if it has none
	 */
	private static List<int[]> textSpans(String s, Element element) {
		List<int[]> result = new ArrayList<>();
		for (int[] next : element.texts) {
			int from = next[0];
			int to = next[1];
			// A third value of 1 marks a CDATA section, widened by the lengths of its opening and
			// closing markers so the section is replaced whole and its content is never trimmed.
			if (next[2] == 1) {
				result.add(new int[] { from - 9, to + 3 });
				continue;
			}
			while (from < to && Character.isWhitespace(s.charAt(from))) {
				from++;
			}
			while (to > from && Character.isWhitespace(s.charAt(to - 1))) {
				to--;
			}
			if (from < to) {
				result.add(new int[] { from, to });
			}
		}
		if (result.isEmpty()) {
			// This empty stretch right after the start tag gives text a place to write into, and
			// placeRanges a span, when the element has no own text.
			result.add(new int[] { element.startEnd, element.startEnd });
		}
		return result;
	}

	/** A replacement of the text between two offsets. */
	private static final class Edit {
		final int start;
		final int end;
		final String text;
		/**
		 * Sequence number within its list; apply uses it to break ties between edits at the same
		 * offset.
		 */
		final int order;

		Edit(int start, int end, String text, int order) {
			this.start = start;
			this.end = end;
			this.text = text;
			this.order = order;
		}
	}

	/**
	 * The edits that write a model into a text. The text is the loaded one, or that of a new
	 * element, whose indentation is then given.
	 */
	private final class Edits {
		final String s;
		/**
		 * Null for the loaded text; for a new element's text it is the indentation that element
		 * will sit at once inserted, since the string itself starts at column zero.
		 */
		final String rootIndent;
		final List<Edit> list = new ArrayList<>();
		/** Content given to elements written {@code <e/>}: {text, children}. */
		final Map<Element, StringBuilder[]> opened = new HashMap<>();

		Edits(String s, String rootIndent) {
			this.s = s;
			this.rootIndent = rootIndent;
		}

		/** Adds the edits that make an element hold an object. */
		void update(EObject object, Element element) {
			// Built lazily, at the first non-reference feature: a fresh object read from the
			// element's current text, so each value is compared with what the text already says.
			EObject old = null;
			for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
				String xml = XML.get(feature);
				if (xml == null) {
					continue;
				}
				// References are matched child by child rather than compared as values.
				if (feature instanceof EReference) {
					children(object, element, (EReference) feature, xml);
					continue;
				}
				if (old == null) {
					old = EcoreUtil.create(object.eClass());
					AppDescriptorResourceImpl.read(old, element, null, s, false);
				}
				if (Objects.equals(state(object, feature), state(old, feature))) {
					continue;
				}
				// An unset feature is written as null, which removes the attribute or child
				// element.
				String value = object.eIsSet(feature)
						? AppDescriptorResourceImpl.format(feature, object.eGet(feature))
						: null;
				if (xml.startsWith("@")) { //$NON-NLS-1$
					attribute(element, xml.substring(1), value);
				} else if (xml.isEmpty()) {
					text(element, Strings.nullToEmpty(value));
				} else if (feature.isMany() && !xml.endsWith(",")) { //$NON-NLS-1$
					values(element, xml, (List<?>) object.eGet(feature), feature);
				} else {
					List<Element> children = element.children(xml.replace(",", "")); //$NON-NLS-1$ //$NON-NLS-2$
					if (value == null) {
						children.forEach(this::delete);
					} else if (children.isEmpty()) {
						insert(element, null, null, Collections.singletonList(simple(element, xml.replace(",", ""), value)), //$NON-NLS-1$ //$NON-NLS-2$
								false);
					} else {
						text(children.get(0), value);
						finish(children.get(0));
						children.subList(1, children.size()).forEach(this::delete);
					}
				}
			}
			// Runs after all features so that the text and children collected for an empty element
			// are written together.
			finish(element);
		}

		/** @return the value of a feature as the text gives it back */
		private Object state(EObject object, EStructuralFeature feature) {
			// Lists are copied into plain ArrayLists so equality compares their elements in order;
			// an empty own text is written as no text, so it counts as unset.
			Object value = object.eIsSet(feature) ? object.eGet(feature) : null;
			if (value instanceof List<?>) {
				return new ArrayList<>((List<?>) value);
			}
			return ("".equals(value) && "".equals(XML.get(feature))) ? null : value; //$NON-NLS-1$ //$NON-NLS-2$
		}

		private void values(Element element, String name, List<?> values, EStructuralFeature feature) {
			List<Element> children = element.children(name);
			List<String> added = new ArrayList<>();
			// Children are matched to values by position: surplus children are deleted, matched
			// ones get new text, and extra values are inserted after the last existing child, or
			// at the end of the parent when there was none.
			for (int i = 0; i < Math.max(values.size(), children.size()); i++) {
				if (i >= values.size()) {
					delete(children.get(i));
				} else if (i >= children.size()) {
					added.add(simple(element, name, AppDescriptorResourceImpl.format(feature, values.get(i))));
				} else {
					text(children.get(i), AppDescriptorResourceImpl.format(feature, values.get(i)));
					finish(children.get(i));
				}
			}
			insert(element, children.isEmpty() ? null : children.get(children.size() - 1), null, added, false);
		}

		private String simple(Element parent, String name, String value) {
			String tag = parent.prefix() + name;
			return "<" + tag + ">" + AppDescriptorResourceImpl.escape(value) + "</" + tag + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		private void children(EObject object, Element element, EReference reference, String xml) {
			List<Element> children = element.children(xml);
			List<EObject> values = IncrementalTextUpdater.values(object, reference);
			// New elements reuse the local name of an existing child, or else the first word of
			// the key.
			String name = children.isEmpty() ? xml.split(" ")[0] : children.get(0).localName(); //$NON-NLS-1$
			// Values of this reference are written with no line breaks or indentation around them.
			boolean inline = reference == AppDescriptorPackage.Literals.LOCALIZED__VALUES;
			if (!reference.isMany()) {
				if (values.isEmpty()) {
					children.forEach(this::delete);
				} else if (!children.isEmpty()) {
					update(values.get(0), children.get(0));
				} else {
					insert(element, null, null, Collections.singletonList(write(values.get(0), element, name, inline)),
							inline);
				}
				return;
			}
			// Existing elements are kept only while their order agrees with the model: a value
			// whose element lies after the last kept one is kept and updated, and new elements
			// gathered so far are inserted before it. Others are written anew, and elements not
			// kept are deleted. For example, children A, B, C with values C, A, D keep C, write A
			// and D after it, and delete the old A and B.
			boolean[] kept = new boolean[children.size()];
			int last = -1;
			Element anchor = null;
			List<String> added = new ArrayList<>();
			for (EObject next : values) {
				int index = indexOf(children, nodes.get(next));
				if (index > last) {
					insert(element, anchor, children.get(index), added, inline);
					added = new ArrayList<>();
					kept[index] = true;
					last = index;
					anchor = children.get(index);
					update(next, anchor);
				} else {
					added.add(write(next, element, name, inline));
				}
			}
			insert(element, anchor, null, added, inline);
			for (int i = 0; i < kept.length; i++) {
				if (!kept[i]) {
					delete(children.get(i));
				}
			}
		}

		private int indexOf(List<Element> elements, Element element) {
			for (int i = 0; i < elements.size(); i++) {
				if (elements.get(i) == element) {
					return i;
				}
			}
			return -1;
		}

		/** @return the text of a new element for an object */
		private String write(EObject object, Element parent, String name, boolean inline) {
			String tag = parent.prefix() + name;
			// A new element starts as an empty tag that a nested Edits fills, finish expanding it
			// into a full element; its root indent is the indentation it will sit at, from which
			// its own children are indented.
			String newText = "<" + tag + "/>"; //$NON-NLS-1$ //$NON-NLS-2$
			Edits edits = new Edits(newText, inline ? "" : childIndent(parent)); //$NON-NLS-1$
			edits.update(object, AppDescriptorResourceImpl.scan(newText));
			return edits.apply(null);
		}

		/** Inserts new child elements after one element, or before another, or at the end. */
		private void insert(Element parent, Element after, Element before, List<String> elements, boolean inline) {
			if (elements.isEmpty()) {
				return;
			}
			// With no place given, new elements go after the last existing child.
			if (after == null && before == null && !parent.children.isEmpty()) {
				after = parent.children.get(parent.children.size() - 1);
			}
			StringBuilder added = new StringBuilder();
			if (after != null || before != null) {
				Element sibling = (after != null) ? after : before;
				int start = sibling.start;
				while (start > 0 && Character.isWhitespace(s.charAt(start - 1))) {
					start--;
				}
				// New elements copy the white space before the sibling; if that spans a line break
				// it becomes one delimiter plus the sibling's indentation, so blank lines are not
				// repeated.
				String separator = s.substring(start, sibling.start);
				if (separator.indexOf('\n') >= 0 || separator.indexOf('\r') >= 0) {
					separator = delimiter() + IncrementalTextUpdater.indent(s, sibling.start);
				}
				for (String next : elements) {
					added.append(separator).append(next);
				}
				// After a sibling the text goes at its end; before one it goes ahead of the white
				// space preceding it, so that white space stays with the sibling.
				list.add(new Edit((after != null) ? after.end : start, (after != null) ? after.end : start,
						added.toString(), list.size()));
				return;
			}
			for (String next : elements) {
				added.append(inline ? "" : delimiter() + childIndent(parent)).append(next); //$NON-NLS-1$
			}
			// Without siblings, an empty element collects the children for finish, an inline
			// parent gets them right before its end tag, and otherwise they go before the white
			// space ahead of the end tag, which gets a line of its own if it had none. For
			// example, with the four-space step a at column zero holding x gains a new line, four
			// spaces, the child, then a new line before its end tag.
			if (parent.isEmpty()) {
				open(parent)[1].append(added);
			} else if (inline) {
				list.add(new Edit(parent.endStart, parent.endStart, added.toString(), list.size()));
			} else {
				int start = parent.endStart;
				while (start > parent.startEnd && Character.isWhitespace(s.charAt(start - 1))) {
					start--;
				}
				String tail = s.substring(start, parent.endStart);
				if (tail.indexOf('\n') < 0 && tail.indexOf('\r') < 0) {
					added.append(delimiter()).append(indent(parent));
				}
				list.add(new Edit(start, start, added.toString(), list.size()));
			}
		}

		private StringBuilder[] open(Element element) {
			return opened.computeIfAbsent(element, e -> new StringBuilder[] { new StringBuilder(), new StringBuilder() });
		}

		/** Writes the content given to an element written {@code <e/>}. */
		private void finish(Element element) {
			StringBuilder[] content = opened.remove(element);
			if (content != null) {
				String children = content[1].toString();
				// Children that start on a new line push the end tag onto its own line at the
				// element's indentation; inline children leave it on the same line.
				if (children.startsWith(delimiter())) {
					children += delimiter() + indent(element);
				}
				// Replaces the closing of the empty tag, from the end of its attributes to its
				// end, with the text, the children and an end tag.
				replace(element.attrEnd, element.end,
						">" + content[0] + children + "</" + element.name + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		private void attribute(Element element, String name, String value) {
			Attr attr = element.attr(name);
			if (attr == null) {
				// A missing attribute is added at the end of the attribute list.
				list.add(new Edit(element.attrEnd, element.attrEnd,
						" " + name + "=\"" + AppDescriptorResourceImpl.escape(value) + "\"", list.size())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (value == null) {
				// Removes from the name through the closing quote.
				replace(attr.start, attr.valueEnd + 1, ""); //$NON-NLS-1$
			} else {
				String escaped = AppDescriptorResourceImpl.escape(value);
				replace(attr.valueStart, attr.valueEnd,
						(s.charAt(attr.valueStart - 1) == '\'') ? escaped.replace("'", "&apos;") : escaped); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/** Sets the own text of an element. */
		private void text(Element element, String value) {
			String escaped = AppDescriptorResourceImpl.escape(value);
			if (element.isEmpty()) {
				open(element)[0].append(escaped);
				return;
			}
			List<int[]> spans = textSpans(s, element);
			// The first stretch gets the new text and any further ones are emptied, so the element
			// reads back as one value.
			replace(spans.get(0)[0], spans.get(0)[1], escaped);
			for (int[] next : spans.subList(1, spans.size())) {
				replace(next[0], next[1], ""); //$NON-NLS-1$
			}
		}

		/** Deletes an element, with its line if nothing else is on it. */
		private void delete(Element element) {
			int start = element.start;
			while (start > 0 && (s.charAt(start - 1) == ' ' || s.charAt(start - 1) == '\t')) {
				start--;
			}
			// The line break is reached only when just spaces and tabs precede the element on its
			// line; it is then removed as LF, CR LF or CR so no empty line is left.
			if (start > 0 && s.charAt(start - 1) == '\n') {
				start--;
			}
			if (start > 0 && s.charAt(start - 1) == '\r') {
				start--;
			}
			replace(start, element.end, ""); //$NON-NLS-1$
		}

		private void replace(int start, int end, String replacement) {
			// Edits that change nothing are dropped, which lets updateText tell an unchanged model
			// by an empty list.
			if (!s.substring(start, end).equals(replacement)) {
				list.add(new Edit(start, end, replacement, list.size()));
			}
		}

		private String indent(Element element) {
			// The root of a new element's text has no line of its own yet, so its given indent is
			// used.
			return (element.parent == null && rootIndent != null) ? rootIndent : IncrementalTextUpdater.indent(s, element.start);
		}

		/** @return the indentation of new children of an element */
		private String childIndent(Element parent) {
			// The first child that begins its own line sets the indentation; if every child shares
			// a line with other text, the parent's indentation plus one step is used.
			for (Element next : parent.children) {
				int start = next.start;
				while (start > 0 && (s.charAt(start - 1) == ' ' || s.charAt(start - 1) == '\t')) {
					start--;
				}
				if (start == 0 || s.charAt(start - 1) == '\n' || s.charAt(start - 1) == '\r') {
					return s.substring(start, next.start);
				}
			}
			return indent(parent) + unit;
		}

		private String delimiter() {
			if (store != null) {
				return store.getLineDelimiter();
			}
			// Without a store, the first delimiter found in the last bound text is used, CR LF
			// tried first so such a text is not taken for LF; with none found the platform
			// separator is used.
			for (String next : new String[] { "\r\n", "\n", "\r" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (text.contains(next)) {
					return next;
				}
			}
			return System.lineSeparator();
		}

		/** Applies the edits to my text, and to a store if given. @return the new text */
		String apply(TextStore target) {
			// Edits run from the highest start down, so applying one never shifts the offsets of
			// those still to come. At the same start, replacements go before insertions, and later
			// insertions before earlier ones, so insertions made in order at one point end up in
			// that order.
			list.sort(Comparator.<Edit> comparingInt(e -> -e.start).thenComparingInt(e -> (e.end > e.start) ? 0 : 1)
					.thenComparingInt(e -> -e.order));
			StringBuilder result = new StringBuilder(s);
			for (Edit next : list) {
				result.replace(next.start, next.end, next.text);
				if (target != null) {
					// The store takes a length rather than an end offset.
					target.replace(next.start, next.end - next.start, next.text);
				}
			}
			return result.toString();
		}
	}
}

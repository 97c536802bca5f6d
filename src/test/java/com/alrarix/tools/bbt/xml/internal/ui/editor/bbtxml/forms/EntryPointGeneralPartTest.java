/*
 * Drives EntryPointGeneralPart's combos and text fields against a document opened from DESCRIPTOR.
 * It checks the window, category and theme edits written into the XML, including how the
 * CASCADES_THEME env value packs a theme and optional primary and base colours. After saving, the
 * file is reopened through setFormInput to show the text reads back into the same controls. find
 * and select are shared with RelatedSettingsAndActionsPartTest.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLDocument;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.Descriptors;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryPointGeneralPartTest {

	/**
	 * The theme value holds the theme name before "?" and a primary colour after it; no base
	 * colour is given, which the form shows as "default".
	 */
	static final String DESCRIPTOR = """
			<?xml version="1.0" encoding="utf-8" standalone="no"?>
			<qnx xmlns="http://www.qnx.com/schemas/application/1.0">
			    <initialWindow>
			        <aspectRatio>landscape</aspectRatio>
			        <autoOrients>false</autoOrients>
			    </initialWindow>
			    <category>core.games</category>
			    <env var="CASCADES_THEME" value="bright?primaryColor=0x112233"/>
			</qnx>
			"""; //$NON-NLS-1$

	/** The controls of a type under a composite, in the order they were made. */
	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		// Searches depth-first through nested composites, keeping creation order, so list indexes
		// match the layout comments in the test.
		List<T> result = new ArrayList<>();
		for (Control next : parent.getChildren()) {
			if (type.isInstance(next)) {
				result.add(type.cast(next));
			} else if (next instanceof Composite) {
				result.addAll(find((Composite) next, type));
			}
		}
		return result;
	}

	static void select(Combo combo, int index) {
		combo.select(index);
		// Combo.select sends no Selection event, so the listener the part hooked is notified by
		// hand.
		combo.notifyListeners(SWT.Selection, null);
	}

	@Test
	void windowCategoryAndThemeEditsReachTheText(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("bar-descriptor.xml"), DESCRIPTOR); //$NON-NLS-1$
		BBTXMLDocument document = Descriptors.open(file);
		Shell shell = new Shell(Display.getDefault());
		EntryPointGeneralPart part = new EntryPointGeneralPart(FormFactory.on(shell));
		part.setFormInput(document.getAppDescriptor(false));
		List<Combo> combos = find(shell, Combo.class); // category, orientation, theme
		List<Text> texts = find(shell, Text.class); // system chrome, primary color, primary base color
		assertEquals("Bright (bright)", combos.get(2).getText()); //$NON-NLS-1$
		assertEquals("0x112233", texts.get(1).getText()); //$NON-NLS-1$
		assertEquals("default", texts.get(2).getText()); //$NON-NLS-1$
		assertFalse(document.isDirty());

		// Index 1 of each combo is the choice named in its comment; the expected XML shows what
		// each choice writes.
		select(combos.get(0), 1); // Media
		select(combos.get(1), 1); // Auto-orient
		texts.get(0).setText("standard"); //$NON-NLS-1$
		select(combos.get(2), 1); // Dark
		// "#0A0B0C" is stored as 0x0A0B0C in primaryBase. "0x12" is not accepted as a primary
		// colour, so 0x112233 stays, and the "&" joining the two becomes "&amp;" in the attribute.
		texts.get(2).setText("#0A0B0C"); //$NON-NLS-1$
		texts.get(1).setText("0x12"); // not a colour: nothing changes
		document.updateText();
		String text = document.getDocument().get();
		assertTrue(document.isDirty());
		// Choosing Auto-orient removes aspectRatio and writes autoOrients true, and the system
		// chrome text adds a systemChrome element.
		assertTrue(text.contains("""
				    <initialWindow>
				        <autoOrients>true</autoOrients>
				        <systemChrome>standard</systemChrome>
				    </initialWindow>
				    <category>core.media</category>
				    <env var="CASCADES_THEME" value="dark?primaryColor=0x112233&amp;primaryBase=0x0A0B0C"/>
				"""), text); //$NON-NLS-1$

		// An empty primary colour drops both colours; the saved text opens with the new values
		texts.get(1).setText(""); //$NON-NLS-1$
		// Clearing the primary colour leaves the value as plain "dark", dropping the base colour
		// too. After reopening, the base colour field is disabled.
		document.updateText();
		Files.writeString(file, document.getDocument().get());
		part.setFormInput(Descriptors.open(file).getAppDescriptor(false));
		assertEquals("Dark (dark)", combos.get(2).getText()); //$NON-NLS-1$
		assertEquals("default", texts.get(1).getText()); //$NON-NLS-1$
		assertEquals("Auto-orient", combos.get(1).getText()); //$NON-NLS-1$
		assertTrue(Files.readString(file).contains("value=\"dark\"")); //$NON-NLS-1$
		assertFalse(texts.get(2).isEnabled());

		// A colour given in the text again allows a base colour
		Files.writeString(file, Files.readString(file).replace("\"dark\"", "\"dark?primaryColor=0x00FF00\"")); //$NON-NLS-1$ //$NON-NLS-2$
		part.setFormInput(Descriptors.open(file).getAppDescriptor(false));
		assertEquals("0x00FF00", texts.get(1).getText()); //$NON-NLS-1$
		assertTrue(texts.get(2).isEnabled());
		shell.dispose();
	}
}

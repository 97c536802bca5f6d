package com.alrarix.tools.bbt.appdescriptor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;

class ProxyOrientKindTest {

	@Test
	void applyThenGetGivesTheChoiceBack() {
		InitialWindow window = AppDescriptorFactory.eINSTANCE.createInitialWindow();
		for (ProxyOrientKind kind : ProxyOrientKind.values()) {
			kind.apply(window);
			assertEquals(kind, ProxyOrientKind.get(window.getOrientation(), window.isAutoOrients()));
		}
		// AUTO then LANDSCAPE: auto-orients is dropped; DEFAULT leaves nothing set
		ProxyOrientKind.AUTO.apply(window);
		assertTrue(window.isSetAutoOrients());
		assertFalse(window.isSetOrientation());
		ProxyOrientKind.LANDSCAPE.apply(window);
		assertFalse(window.isSetAutoOrients());
		ProxyOrientKind.DEFAULT.apply(window);
		assertFalse(window.isSetOrientation() || window.isSetAutoOrients());

		assertEquals(ProxyOrientKind.AUTO, ProxyOrientKind.get(OrientationKind.PORTRAIT, true));
		assertEquals(ProxyOrientKind.DEFAULT, ProxyOrientKind.get(null, false));
		assertEquals("Landscape", ProxyOrientKind.LANDSCAPE.getText()); //$NON-NLS-1$
	}
}

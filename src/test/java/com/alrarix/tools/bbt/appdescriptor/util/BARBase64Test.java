package com.alrarix.tools.bbt.appdescriptor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BARBase64Test {

	@Test
	void randomIDsAreFreshAndValid() {
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 100; i++) {
			String id = BARBase64.generateRandomEcoID();
			assertTrue(id.matches("[A-Za-z0-9_-]{22}"), id); //$NON-NLS-1$
			ids.add(id);
		}
		assertEquals(100, ids.size());
	}
}

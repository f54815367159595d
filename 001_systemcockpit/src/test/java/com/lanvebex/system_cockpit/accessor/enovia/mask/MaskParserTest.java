/*
 * Checks MaskParser on pipe-separated text: an E line opens an entity with an inherit flag, a
 * defines an attribute whose v lines list its values, m opens a named mask and ma copies an
 * attribute into it with a writable flag. The parsed entities come back as a collection, which is
 * copied into a list so the tests can index them by position.
 */
package com.lanvebex.system_cockpit.accessor.enovia.mask;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.system_cockpit.accessor.enovia.util.StringParserInput;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MaskParserTest {

	private static List<MaskEntity> parse(String text) throws Exception {
		return new ArrayList<>(new MaskParser(new StringParserInput(text)).parse());
	}

	@Test
	void parsesEntitiesAttributesAndMasks() throws Exception {
		// The v line with nothing after the bar becomes #NULL#. The Description line ends in CRLF
		// yet parses. The ma line for Unknown names no attribute and adds nothing. Lowercase y and
		// n are accepted as flags.
		List<MaskEntity> entities = parse(
				"E|Part|N\n"
				+ "a|Color|Y|Y|Red\n"
				+ "v|Red\n"
				+ "v|Blue\n"
				+ "v|\n"
				+ "a|Description|N|N\r\n"
				+ "m|Engineer\n"
				+ "ma|Color|Y\n"
				+ "ma|Unknown|Y\n"
				+ "ma|Description|N\n"
				+ "m|Viewer\n"
				+ "ma|Color|n\n"
				+ "E|Connection|y\n");
		assertEquals(2, entities.size());
		MaskEntity part = entities.get(0);
		assertEquals("Part", part.name);
		assertFalse(part.inherits);
		assertTrue(entities.get(1).inherits);
		assertTrue(entities.get(1).masks.isEmpty());

		// A Mask acts as a list of MaskAttribute in the order of its ma lines.
		Mask engineer = part.masks.get("Engineer");
		assertEquals(List.of("Color", "Description"), engineer.stream().map(m -> m.name).toList());
		MaskAttribute color = engineer.get(engineer.indexOf("Color"));
		assertTrue(color.required && color.areAuthorizedValues && color.writable);
		assertEquals("Red", color.defaultValue);
		assertArrayEquals(new String[] {"Red", "Blue", "#NULL#"}, color.values);
		MaskAttribute desc = engineer.get(1);
		assertFalse(desc.required || desc.areAuthorizedValues || desc.writable);
		assertNull(desc.defaultValue);
		assertEquals(0, desc.values.length);

		MaskAttribute viewerColor = part.masks.get("Viewer").get(0);
		assertFalse(viewerColor.writable);
		// Viewer's Color is not writable while Engineer's still is, so the two masks cannot share
		// one attribute object.
		assertTrue(color.writable, "each mask has its own copy");
	}

	@Test
	void rejectsBadLines() {
		// Three failures: an attribute before any E line, a flag that is neither Y nor N, and an a
		// line with too few fields.
		assertThrows(ParseException.class, () -> parse("a|Color|Y|Y\n"));
		assertThrows(ParseException.class, () -> parse("E|Part\na|Color|Y|maybe\n"));
		assertThrows(ParseException.class, () -> parse("E|Part\na|Color|Y\n"));
	}
}

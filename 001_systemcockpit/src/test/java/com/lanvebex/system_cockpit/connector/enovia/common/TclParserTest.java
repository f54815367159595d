/*
 * Tests TclParser, which reads brace-grouped Tcl list output into TclArray trees, and the search
 * and collect helpers on TclArray. read_array expects the text to start with one outer brace
 * group, while read_array_elements reads a sequence of groups. setMaxArraySize bounds how many
 * elements one array may hold.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

class TclParserTest {

	@Test
	void nestedGroupsAreSearchedAndCollected() throws IOException {
		// Four elements: the plain strings type and Part, and two groups whose first element names
		// them.
		TclArray a = new TclParser("{{type} {Part} {{derived} {{0} {Base}}} {{package} {}}}\n").read_array();
		assertEquals(4, a.size());
		assertEquals("Part", a.getString(1));
		// A one-word brace such as {type} reads as a string, so no group is found by that name.
		assertNull(a.searchGroupNamed("type"), "plain strings are not groups");
		TclArray derived = a.searchGroupNamed("derived").getArray(1);
		assertEquals(List.of("0", "Base"), List.of(derived.getString(0), derived.getString(1)));
		assertEquals(0, derived.getExpansionLevel());
		TclArray pkg = a.searchGroupNamed("package");
		// The empty braces in package read as a string element, yet getArray still yields an empty
		// array from them.
		assertTrue(pkg.get(1).isString() && pkg.getArray(1).isEmpty());
		// collectGroupValues joins each group's value: derived gives 0 and Base as 0Base, package
		// gives the empty string, and plain elements add nothing.
		assertEquals(List.of("0Base", ""), a.collectGroupValues());
	}

	@Test
	void searchReturnsFirstMatchAndLastSearchTheLast() throws IOException {
		// Two groups separated by a newline and a tab. searchGroupNamed takes the first,
		// searchLastGroupNamed takes the last, and names match case-sensitively.
		TclArray a = new TclParser("{{attr} {A}}\n\t{{attr} {B}}").read_array_elements();
		assertEquals("A", a.searchGroupNamed("attr").getString(1));
		assertEquals("B", a.searchLastGroupNamed("attr").getString(1));
		assertNull(a.searchGroupNamed("Attr"));
	}

	@Test
	void braceStringsHandleEscapes() throws IOException {
		// Inside a brace string, backslash n becomes a newline, backslash brace a literal brace,
		// and a doubled backslash a single one.
		TclArray a = new TclParser("{{a\\nb} {x\\}y} {p\\\\q} {plain}}").read_array();
		assertEquals(List.of("a\nb", "x}y", "p\\q", "plain"),
				List.of(a.getString(0), a.getString(1), a.getString(2), a.getString(3)));
	}

	@Test
	void readArrayNeedsTheOuterBraceWhereReadElementsDoesNot() throws IOException {
		String out = "{{type} {{0} {Part}} {{1} {Doc}} {{lone}}}";
		TclArray array = new TclParser(out).read_array();
		assertEquals(4, array.size());
		assertEquals(List.of("Part", "Doc"), array.collectGroupValues());

		TclArray elements = new TclParser(out).read_array_elements();
		// read_array_elements sees the whole text as one group, whose content equals what
		// read_array returned.
		assertEquals(1, elements.size());
		assertEquals(array.toString(), elements.get(0).toString());

		// Groups without an outer brace read as a sequence, and asString joins them to 0Part;
		// read_array refuses the same text.
		TclArray flat = new TclParser("{0} {Part}").read_array_elements();
		assertEquals("0Part", flat.asString());
		IOException e = assertThrows(IOException.class, () -> new TclParser("{0} {Part}").read_array());
		assertEquals("array expected", e.getMessage());
	}

	@Test
	void maxArraySizeIsEnforced() throws IOException {
		// Three elements, whether strings or groups, exceed a limit of two, and
		// isMaxArraySizeException recognises the failure; two elements still pass.
		for (String tcl : new String[] {"{{a} {b} {c}}", "{{a} {{b}} {{c}}}"}) {
			TclParser p = new TclParser(tcl);
			p.setMaxArraySize(2);
			assertTrue(TclParser.isMaxArraySizeException(assertThrows(IOException.class, p::read_array)), tcl);
		}
		TclParser p = new TclParser("{{a} {{b}}}");
		p.setMaxArraySize(2);
		assertEquals(2, p.read_array().size());
	}
}

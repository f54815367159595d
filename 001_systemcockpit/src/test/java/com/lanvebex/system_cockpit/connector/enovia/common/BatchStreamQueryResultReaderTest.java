/*
 * Exercises BatchStreamQueryResultReader, which walks a JSON batch answer one query result at a
 * time and hands each result out as a Reader over its string. Results may be bare strings or
 * objects with result and error keys, wrapped in a results object or given as a bare array. An
 * error beside a result surfaces when that result's Reader is closed, and an error without a
 * result is thrown by nextQueryResult. A top-level error is thrown by close.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.NoSuchElementException;
import org.junit.jupiter.api.Test;

class BatchStreamQueryResultReaderTest {

	private static String readAll(Reader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = r.read()) != -1;) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static BatchStreamQueryResultReader reader(String json) {
		return new BatchStreamQueryResultReader(new StringReader(json));
	}

	@Test
	void readsResultsAndReportsPerResultError() throws Exception {
		BatchStreamQueryResultReader r = reader("{\"results\": [\"one\", "
				+ "{\"result\": \"two\\nlines\", \"error\": {\"code\": 5, \"message\": \"boom\"}}, "
				+ "{\"error\": {\"code\": 6, \"message\": \"bang\"}}, {\"result\": \"four\"}]}");
		assertTrue(r.hasNextQuery());
		try (Reader one = r.nextQueryResult()) {
			assertEquals("one", readAll(one));
		}
		// two is kept out of try-with-resources so its close can be asserted: the text reads in
		// full first, then close throws an IOException whose cause carries the error.
		Reader two = r.nextQueryResult();
		assertEquals("two\nlines", readAll(two));
		IOException e = assertThrows(IOException.class, two::close);
		assertEquals("boom", e.getCause().getMessage());
		// The third entry has an error and no result, so asking for it throws at once with the
		// message, and the next call goes on to the fourth entry.
		EnoviaException bang = assertThrows(EnoviaException.class, r::nextQueryResult);
		assertEquals("bang", bang.getMessage());
		try (Reader four = r.nextQueryResult()) {
			assertEquals("four", readAll(four));
		}
		assertFalse(r.hasNextQuery());
		assertThrows(NoSuchElementException.class, r::nextQueryResult);
		r.close();
	}

	@Test
	void bareArrayAndTopLevelError() throws Exception {
		BatchStreamQueryResultReader bare = reader("[\"a\"]");
		try (Reader a = bare.nextQueryResult()) {
			assertEquals("a", readAll(a));
		}
		bare.close();

		// An empty results array with a top-level error: hasNextQuery is false, and the error
		// comes out only of close.
		BatchStreamQueryResultReader failed = reader("{\"results\": [], \"error\": {\"code\": 1, \"message\": \"down\"}}");
		assertFalse(failed.hasNextQuery());
		assertEquals("down", assertThrows(EnoviaException.class, failed::close).getMessage());

		// An object without a results key is refused as soon as the reader looks for a query.
		assertThrows(IllegalStateException.class, () -> reader("{\"items\": []}").hasNextQuery());
	}

	@Test
	void bareArrayOfStringsAndObjectsWithResultsLeftOpen() throws Exception {
		BatchStreamQueryResultReader r = reader("[\"one\", {\"result\": \"two\"}, \"three\", \"four\"]");
		// Earlier Readers are left part-read and unclosed, and each following call still yields
		// the next result.
		assertEquals('o', r.nextQueryResult().read());
		assertEquals('t', r.nextQueryResult().read());
		assertEquals("three", readAll(r.nextQueryResult()));
		try (Reader four = r.nextQueryResult()) {
			assertEquals("four", readAll(four));
		}
		assertFalse(r.hasNextQuery());
		r.close();
	}

}

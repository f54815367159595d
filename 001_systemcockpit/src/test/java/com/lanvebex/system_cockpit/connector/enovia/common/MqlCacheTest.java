/*
 * Checks the life of an MqlCache slot. getRecordIndex hashes a command and its parameters to a
 * slot, storeRecord fills the slot with a time stamp, and getRecordResult answers only for the
 * same query before expiry.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MqlCacheTest {

	@Test
	void cachedQueryIsAnsweredUntilSideEffectOrExpiry() {
		MqlCache cache = new MqlCache();
		String cmd = "print bus $1 select $2 dump";
		String[] params = {"1.2", "type"};
		long now = System.currentTimeMillis();
		// The slot index lies between 0 and 612.
		int idx = cache.getRecordIndex(cmd, params);
		assertTrue(idx >= 0 && idx < 613);
		assertNull(cache.getRecordResult(cmd, params, idx, now));

		cache.storeRecord(cmd, params, "Part", idx, now);
		// A new array with equal parameters maps to the same slot.
		assertEquals(idx, cache.getRecordIndex(cmd, new String[] {"1.2", "type"}));
		assertEquals("Part", cache.getRecordResult(cmd, new String[] {"1.2", "type"}, idx, now + 1));
		assertNull(cache.getRecordResult(cmd, new String[] {"1.2", "name"}, idx, now + 1), "same slot, other query");
		// Ten seconds on, the stored entry counts as expired.
		assertNull(cache.getRecordResult(cmd, params, idx, now + 10_000), "expired");

		cache.storeRecord(cmd, params, "Part", idx, now);
		// A modify on the same object id drops the cached print.
		cache.notifySideEffect("modify bus $1", new String[] {"1.2"});
		assertNull(cache.getRecordResult(cmd, params, idx, now + 1));
	}
}

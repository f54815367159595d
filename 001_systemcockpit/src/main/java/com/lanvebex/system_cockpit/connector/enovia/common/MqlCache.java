/*
 * Short-lived cache of query results keyed by command and parameters, held in a fixed array of 613
 * slots with one record per slot. Callers compute the slot with getRecordIndex, look it up with
 * getRecordResult, and on a miss store the result under the same index. notifySideEffect discards
 * everything.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import java.io.PrintStream;

@SuppressWarnings({"UnnecessaryLocalVariable", "MethodMayBeStatic"})
public class MqlCache {

	private static final int CACHE_SIZE = 613;
	// Milliseconds a stored result stays valid; GC_PERIOD is the minimum gap between expiry
	// sweeps.
	private static final long TIME_TO_LIVE = 10_000L;
	private static final long GC_PERIOD = 60_000L;

	private static final boolean TRACE = false;

	private long nextGcTime;

	private Record[] records= new Record[CACHE_SIZE];

	public MqlCache() {
		nextGcTime = System.currentTimeMillis() + GC_PERIOD;
	}

	// Combines the hashes the way List.hashCode does, reduces modulo 613 and negates a negative
	// remainder, so the index lies in 0..612. For example, a combined hash of -1230 gives -4, then
	// 4. A null command or parameter fails with NullPointerException.
	public int getRecordIndex(String command, String[] parameters) {
		int recordIndex;
		recordIndex = command.hashCode();
		for(int i = 0; i < parameters.length; i++) {
			recordIndex = 31 * recordIndex + parameters[i].hashCode();
		}
		recordIndex %= records.length;
		if(recordIndex < 0) recordIndex = -recordIndex;
		return recordIndex;
	}

	// A hit needs an unexpired record whose command and parameters match exactly, so a different
	// key sharing the slot yields null rather than its result.
	public String getRecordResult(String command, String[] parameters, int recordIndex, long time) {
		// The sweep runs lazily, from a lookup, once GC_PERIOD has passed.
		if(time >= nextGcTime) {
			collectGarbage(time);
		}

		Record record = records[recordIndex];
		if(record == null) return null;
		if(record.expirationTime > time && record.compareWith(command, parameters)) {
			return record.result;
		}
		return null;
	}

	public void storeRecord(String command, String[] parameters, String result, int recordIndex, long time) {
		Record record = new Record(command, parameters, result, time + TIME_TO_LIVE);
		// Overwrites any record already in the slot, whether it collides or not.
		records[recordIndex] = record;
	}

	// Any side effect drops every cached result; the arguments are not consulted.
	public void notifySideEffect(String command, String[] parameters) {
		records = new Record[CACHE_SIZE];
	}

	private void collectGarbage(long time) {
		nextGcTime = time + GC_PERIOD;

		int gcCount = 0;
		for(int i = 0; i < records.length; i++) {
			Record record = records[i];
			// Lookups already ignore expired records; this only frees their slots.
			if(record != null && record.expirationTime < time) {
				records[i] = null;
				gcCount++;
			}
		}
	}

	public static void printCommand(String command, String[] parameters, PrintStream output) {
		output.append('\'').append(command).append('\'');
		for(int i = 0; i < parameters.length; i++) {
			String parameter = parameters[i];
			output.append(' ').append('\'').append(parameter).append('\'');
		}
	}

	private static class Record {
		public final String command;
		public final String[] parameters;
		public final String result;
		public final long expirationTime;
		public int useCount;

		public Record(String command, String[] parameters, String result, long expirationTime) {
			useCount = 0;
			this.command = command;
			this.parameters = parameters;
			this.result = result;
			this.expirationTime = expirationTime;
		}

		public boolean compareWith(String command, String[] parameters) {
			if(this.parameters.length != parameters.length) return false;
			if(!this.command.equals(command)) return false;
			for(int i = 0, l = parameters.length; i < l; i++) {
				if(!this.parameters[i].equals(parameters[i])) return false;
			}
			return true;
		}

		public void printRecord(PrintStream output) {
			output.append("record sz"); output.print(result.length()); output.append(' ');
			printCommand(command, parameters, output);
		}
	}
}

/*
 * Holds one string leaf of a Tcl value: size counts its characters, asString and appendAsStringOn
 * give it raw, and toString or appendAsJsonOn wrap it in double quotes.
 */
package com.lanvebex.system_cockpit.connector.enovia.common;

import java.io.IOException;
import java.io.Serializable;

public final class TclString implements TclObject, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Read on every call, so a change shows at once; a null value makes size throw.
	 */
	public String value;

	public TclString(String s) { value = s; }

	@Override
	public boolean isString() { return true; }

	@Override
	public boolean isArray() { return false; }

	@Override
	public int size() { return value.length(); }

	@Override
	public String asString() { return value; }

	@Override
	public void appendAsStringOn(Appendable out) throws IOException {
		out.append(value);
	}

	/** Note: this method shows the internal TclEngine format with double quotes */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			appendAsJsonOn(sb);
		} catch (IOException e) {
			// cannot occur
		}
		return sb.toString();
	}

	@Override
	public void appendAsJsonOn(Appendable out) throws IOException {
		out.append('"');
		for (int i = 0; i < value.length(); ++i) {
			final char c = value.charAt(i);
			// Each quote or backslash gets a backslash first, so a"b is written as "a\"b".
			if (c == '"' || c == '\\') {
				out.append('\\');
			}
			out.append(c);
		}
		out.append('"');
	}
}

package com.lanvebex.system_cockpit.connector.enovia.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Standard case:
{ 0 subDays days } {/metadata/rootlice:$Id/metadata/name/metadata/rootlice:$blueprint_id...
 * Trouble case:
{ { 0 Default 0 Query 0 query 0 testQueryDiverBar9002291 F } }
 */
public final class TclArray extends ArrayList<TclObject> implements TclObject {
	/**
	 * A TCL list parsed from MQL output. Its elements are either TclString or nested TclArray.
	 */
	private static final long serialVersionUID = 1L;
	
	// juste for sorting
	public String sortKey;
	
	@Override
	public boolean isString() { return false; }

	@Override
	public boolean isArray() { return true; }

	public String getString(int i) { return get(i).asString(); }

	/**
	 * An empty string element is treated as an empty array. Any other string element fails the
	 * cast with ClassCastException.
	 */
	public TclArray getArray(int i) {
		TclObject o = get(i);
		if (o instanceof TclString && o.asString().length() == 0) {
			return new TclArray();
		}
		return (TclArray)o;
	}

	@Override
	public String asString() {
		// Example: {A} gives "A" and {} gives "". With two or more elements, the string forms are
		// concatenated with no separator.
		switch (size()) {
		case 0:
			// this is the empty string. This case can occur in some trouble cases
			return "";
		case 1:
			// if there is only 1 element, return it.
			// Useful for nested arrays of depth 1, ie { A }.
			return get(0).asString();
		default:
			// preferred case (more than 1 element)
			StringBuilder sbuff = new StringBuilder();
			try {
				appendAsStringOn(sbuff);
			} catch (IOException ioe) {
				// cannot occur
			}
			return sbuff.toString();
		}
	}

	/** Note: this method shows the internal TclEngine format with curly brackets */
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
	public void appendAsStringOn(Appendable out) throws IOException {
        for (TclObject e : this) {
            e.appendAsStringOn(out);
        }
	}

	@Override
	public void appendAsJsonOn(Appendable out) throws IOException {
		boolean first = true;
		out.append('{');
        for (TclObject e : this) {
        	if (first) {
				first = false;
			} else {
				out.append(", ");
			}
        	e.appendAsJsonOn(out);
        }
		out.append('}');
	}

	/**
	 * Arrays holding only strings print on one line. Arrays with nested arrays print one element
	 * per line, indented two spaces per depth level.
	 */
	public void appendAsDebugOn(Appendable out, int depth) throws IOException {
		boolean first = true;
		if (stream().allMatch(i->i.isString())) {
			// the most frequent format for plain arrays (no nested array): a serie of strings, written all on the line
			out.append('{');
	        for (TclObject e : this) {
	        	if (first) {
					first = false;
				} else {
					out.append(", ");
				}
	        	e.appendAsJsonOn(out);
	        }
			out.append('}');
		} else {
			out.append("{\n");
	        for (TclObject e : this) {
	        	if (first) {
					first = false;
				} else {
					out.append(",\n");
				}
	    		for (int i = 0; i <= depth; i++) {
	                out.append("  ");
	            }
	        	if (e.isArray()) {
	            	((TclArray)e).appendAsDebugOn(out, depth+1);
	            } else {
		        	e.appendAsJsonOn(out);
	            }
	        }
	        out.append('\n');
    		for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
    		out.append('}');
		}
	}
	
	public String toDebugString() {
		StringBuilder sb = new StringBuilder();
		try {
			appendAsDebugOn(sb, 0);
		} catch (IOException e) {
			// cannot occur
		}
		return sb.toString();
	}

	/**
	 * Searches a group in an array, using as search criteria the name of the group (the 1st item).
	 * Case sensitive searching.
	 * @param name
	 * @return the group (an array) or null if not found
	 */
	public TclArray searchGroupNamed(String name) {
		// Returns the first nested array whose first element is a string equal to name. String
		// elements at this level are skipped.
		for (int i = 0, cnt = size(); i < cnt; i++) {
			TclObject o = get(i);
			if (o instanceof TclArray) {
				TclArray group = (TclArray) o;
				if (group.size() > 0 && group.get(0).isString()
				    && name.equals(group.get(0).asString())) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Similar to searchGroupNamed but returns the last group match.
	 * @param name
	 * @return the group (an array) or null if not found
	 */
	public TclArray searchLastGroupNamed(String name) {
		for (int i = size()-1; i >= 0; i--) {
			TclObject o = get(i);
			if (o instanceof TclArray) {
				TclArray group = (TclArray) o;
				if (group.size() > 0 && group.get(0).isString()
				    && name.equals(group.get(0).asString())) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the second item of each nested group having at least two items.
	 */
	public List<String> collectGroupValues() {
		List<String> result = new ArrayList<>();
		for (TclObject o : this) {
			if (o.isArray()) {
				TclArray group = (TclArray) o;
				if (group.size() >= 2) {
					result.add(group.getString(1));
				}
			}
		}
		return result;
	}
	
	/* 
	 * The first item of a block is the expansion level.
	 * For relations: the first item is -1, then 0, then 1 etc
	 * For all attributes, the 1st is 0, the 2nd is 1 etc
	 */
	public int getExpansionLevel() {
		// Throws NumberFormatException if the first element is not an integer, and
		// IndexOutOfBoundsException if the array is empty.
		return Integer.parseInt(getString(0));
	}

	/**
	 * Comparator for sorting set of TclArray instances, ignoring case
	 */
	public static final Comparator<TclArray> IGNORE_CASE_COMPARATOR = new Comparator<TclArray>() {
		@Override
		public int compare(TclArray tclArray1, TclArray tclArray2) {
			// sortKey must be set on both arrays, or this throws NullPointerException.
			return tclArray1.sortKey.compareToIgnoreCase(tclArray2.sortKey);
		}
	};

}

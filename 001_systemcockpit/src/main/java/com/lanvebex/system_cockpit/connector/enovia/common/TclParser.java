package com.lanvebex.system_cockpit.connector.enovia.common;

import com.lanvebex.system_cockpit.accessor.enovia.util.ParserInput;
import com.lanvebex.system_cockpit.accessor.enovia.util.StringParserInput;

import java.io.IOException;

public final class TclParser {
	
	private ParserInput _source;
	private int _maxArraySize;

	/**
	 * Determine the syntax required in the rest of the current line (ie just before "\n")
	 * Uses a read token peek(), to choose between:
	 * 	0 => an array (curly bracket)
	 * 	1 => a string (with space separators)
	 * 	2 => array end (curly bracket)
	 * 	3 => end of string
	 * @return
	 */
	public int predict() throws IOException {
		final char tok = _source.peek(0);
		if (tok == '{') {
			if (_source.peek(1) == '{') {
				return 0;
			}
			return 1;
		} else if (tok == '}') {
			return 2;
		} else if (tok == ParserInput.EOT) {
			return 3;
		}
		return -1;		
	}

	/**
	 * Create a tcl Parser with a source and a max array size
	 * @param source
	 */
	public TclParser(
			ParserInput source,
			int maxArraySize) {
		_source = source;
		_maxArraySize = maxArraySize;
	}
	
	/**
	 * Create a tcl Parser with a source and no max array size
	 * @param source
	 */
	public TclParser(ParserInput source) {
		_source = source;
		_maxArraySize = -1;
	}

	/**
	 * Create a tcl parser with a string
	 * @param source the tcl string source
	 */
	public TclParser(String source) {
		this(new StringParserInput(source));
	}
	
	/**
	 * Set the max number of element in an array
	 * @param maxArraySize the max number of elements in an array
	 */
	public void setMaxArraySize(int maxArraySize) {
		_maxArraySize = maxArraySize;
	}
	
	public TclArray read_array() throws IOException {
		if (predict() == 0) {
			return read_array_nocheck();
		} else {
			throw newSyntaxException("array expected");
		}
	}

	protected TclArray read_array_nocheck() throws IOException {
    	// skip starting '{'
		_source.skip(1);
		TclArray elements = read_array_elements();
    	// skip ending '}'
		_source.skip(1);
		read_separators();
		return elements;
	}

	public TclArray read_array_elements() throws IOException {
		TclArray group = new TclArray();
		final int maxcount = _maxArraySize;
		for (;;) {
	    	int pred = predict();
			if (pred == 0) {
				if (maxcount > -1 && group.size() >= maxcount) {
					throw newMaxArraySizeException();
				}
				group.add(read_array_nocheck());
			} else if (pred == 1) {
				if (maxcount > -1 && group.size() >= maxcount) {
					throw newMaxArraySizeException();
				}
				group.add(new TclString(read_string_nocheck()));
			} else if (pred == 2 || pred == 3) {
				break;
			} else {
				throw newSyntaxException("array or string expected");
			}
		}
		return group;
	}

	public String read_string() throws IOException {
		if (predict() == 1) {
			return read_string_nocheck();
		} else {
			throw newSyntaxException("string expected");
		}
	}
	
	protected String read_string_nocheck() throws IOException {
		int i = 1;
		char tok;
		for (;;++i) {
			tok = _source.peek(i);
			if (tok == '}' || tok == ParserInput.EOT) {
				String result = _source.peek(1, i);
				_source.skip(i + 1);  // add the final '}': skip at least 2 chars
				read_separators();
				return result;
			} else if (tok == '\\') {		
				return read_string_handling_esc(i);
			}
		}
	}

	private String read_string_handling_esc(int i) throws IOException {
		StringBuilder sbuff = new StringBuilder(_source.peek(1, i));
		int offset = i;
		char tok;
		for (;;) {
			tok = _source.peek(offset);
			if (tok == '}' || tok == ParserInput.EOT) {
				break;
			} else if (tok != '\\') {
				sbuff.append(tok);
				offset++;
			} else {
				offset++;
				char c = _source.peek(offset);
				if (c == 'n') {
					sbuff.append('\n');
				} else {
					sbuff.append(c);
				}
				offset++;
			}
		}

		_source.skip(offset + 1);  // add the final '}': skip at least 2 chars
		read_separators();
		return sbuff.toString();
	}

	private void read_separators() throws IOException {
    	int i = 0;
		for (;;++i) {
			char tok = _source.peek(i);
			if ('\u0001' <= tok && tok <= 32) {
		    	// nothing
			} else {
				break;
			}
		}
		_source.skip(i);
	}

	private IOException newSyntaxException(String string) {
		return new IOException(string);
	}

	protected IOException newMaxArraySizeException() {
		return new IOException(MAX_TCL_ARRAY_SIZE_EXCEEDED + _maxArraySize);
	}

	public static boolean isMaxArraySizeException(Exception e) {
		return e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith(MAX_TCL_ARRAY_SIZE_EXCEEDED);
	}

	/***** Member *****/

	private static final String MAX_TCL_ARRAY_SIZE_EXCEEDED = "Max tcl array size exceeded: ";
}

package com.lanvebex.system_cockpit.accessor.enovia.util;

/**
 * Bare bones implementation of ParserInput interface.
 */
public class StringParserInput implements ParserInput {
	/** Constructs a ParserInput over the character stream 
	 *  of the given String.
	 * 
	 * @param string The input text.
	 */
	public StringParserInput(String string) {
		_string = string;
		_position = 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public char peek(int i) {
		// Any offset outside the string, negative included, maps to EOT.
		try {
			return
			  _string.charAt(_position + i);
		} catch (StringIndexOutOfBoundsException e) {
			return ParserInput.EOT;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String peek(int i, int j) {
		try {
			return
			  _string.substring(_position + i, _position + j);
		} catch (StringIndexOutOfBoundsException e) {
			// Falls back to the text up to the end of the string when j runs past it.
			return _string.substring(_position + i);
		}
	}

	public void skip(int n) {
		// Not bounded, so the position may move past the end; peek then returns EOT.
		_position += n;
	}

	public int getPosition() {
		return _position;
	}

	private String _string;

	private int    _position;
}

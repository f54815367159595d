package com.lanvebex.system_cockpit.accessor.enovia.util;

import java.io.IOException;

/** Input supported by the parsers. */
public interface ParserInput {
	/**
	 * Returns but does not remove the character at position
	 * position() + i from the input, or one of the special
	 * characters below.
	 *
	 * @param i Positive offset from the current position.
	 *
	 * @return The character at position() + i, or {@link #EOT}
	 *         if there is no character at that position in the
	 *         input.
	 *
	 * @throws IOException In case of I/O error.
	 */
	public char peek(int i) throws IOException;

	/**
	 * Returns a string composed of all the characters from
	 * position() + i to position() + j, not included.
	 * If the input contains less than j characters
	 * starting from position() the same result is returned
	 * except that the end of the returned string will be
	 * truncated.
	 *
	 * @param i Positive offset from the current position for
	 *          the first character of the result.
	 *
	 * @param j Positive offset from the current position for
	 *          the last character of the result + 1
	 *
	 * @return The string of characters.
	 *
	 * @throws IOException In case of I/O error.
	 */
	public String peek(int i, int j) throws IOException;

	/**
	 * Skips the next n characters, advancing position() by n.
	 * This method should only be called when at least n chars
	 * are available from peeking past the current position.
	 *
	 * @param n The number of characters to skip.
	 *
	 * @throws IOException In case of I/O error.
	 */
	public void skip(int n) throws IOException;

	/** Returns the position of the next character to be returned
	 *  by peek(). */
	public int getPosition();

	/** End-Of-Text marker returned when trying to peek() past
	 *  the end of the input. */
	char EOT = '\000';
}

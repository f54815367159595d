package com.lanvebex.system_cockpit.accessor.enovia.util;

import java.io.IOException;
import java.io.Reader;

public class ReaderParserInput implements ParserInput {

	private final static int INITIAL_BUFFER_LENGTH = 1024;

	private final Reader reader;

	private char[] buffer;

	private int start;

	private int end;

	private int position;

	public ReaderParserInput(Reader reader) {
		this.reader = reader;
		this.buffer = new char[INITIAL_BUFFER_LENGTH];
		this.start = 0;
		this.end = 0;
	}
	
	@Override
	public char peek(int i) throws IOException {
		if (i < 0) {
			throw new StringIndexOutOfBoundsException(i);
		}
		// idx is an index into buffer; start marks the buffer slot of the current position.
		int idx = start + i;
		if (idx >= end) {
			// Makes room for offset i, then reads until it is filled or the text ends.
			packAndRead(i);
			idx = start + i;
			if (idx >= end) {
				return EOT;
			}
		}
		return buffer[idx];
	}

	@Override
	public String peek(int i, int j) throws IOException {
		if (i >= j) {
			if (i == j) {
				return "";
			}
			throw new StringIndexOutOfBoundsException(j);
		}
		// Peeking the last wanted character fills the buffer far enough; when it is past the end,
		// the string is cut at the data read, possibly empty.
		if (peek(j - 1) != EOT) {
			return new String(buffer, start + i, j - i);
		}
		return new String(buffer, start + i, Math.max(0, end - start - i));
	}

	@Override
	public void skip(int n) throws IOException {
		// Skipping past the end of input stops at the end instead of going out of range.
		if (n > end - start) {
			packAndRead(n - 1);
			if (n > end - start) {
				n = end - start;
			}
		}
		start += n;
		position += n;
	}

	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " pos: " + position + " buffer: " + new String(buffer, start, end - start);
	}

	/**
	 * Grows the buffer by doubling until offset i fits, otherwise slides unread data to the front;
	 * e.g. i = 3000 with 1024 gives 4096. Reads until offset i is filled or the stream ends.
	 */
	private void packAndRead(final int i) throws IOException {
		final int remaining = end - start;
		if (i >= buffer.length) {
			int length = buffer.length;
			do {
				length *= 2;
			} while (i >= length);
			final char[] newBuffer = new char[length];
			System.arraycopy(buffer, start, newBuffer, 0, remaining);
			buffer = newBuffer;
			start = 0;
			end = remaining;
		} else if (start > 0) {
			System.arraycopy(buffer, start, buffer, 0, remaining);
			start = 0;
			end = remaining;
		}
		int c;
		// read returns -1 at end of stream, which leaves end unchanged.
		while (end <= i && (c = reader.read(buffer, end, buffer.length - end)) != -1) {
			end += c;
		}
	}
}

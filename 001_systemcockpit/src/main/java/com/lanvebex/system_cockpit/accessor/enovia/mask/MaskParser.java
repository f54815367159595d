/*
 * Parses line-based text into mask entities read from a ParserInput. Each line is a command token
 * followed by '|'-separated arguments. An 'E' line opens an entity. It is followed by 'a'
 * attribute lines, each trailed by 'v' value lines, and then by 'm' mask lines, each trailed by
 * 'ma' lines. peek_command looks at the next command without consuming it, and each loop uses it
 * to choose its next step. read_command consumes a whole line and advances the line counter that
 * error messages report.
 */
package com.lanvebex.system_cockpit.accessor.enovia.mask;

import com.lanvebex.system_cockpit.accessor.enovia.util.ParserInput;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaskParser {
	protected static char SEPARATOR = '|';
	/**
	 * Sorted in the static block because Arrays.binarySearch needs a sorted array.
	 */
	protected static char[] END_LINE = { '\n' , '\r' };
	static { Arrays.sort(END_LINE); }

	public MaskParser(ParserInput in)
	throws FileNotFoundException {
	    _in = in;
		_line = 0;
	}

	public Collection<MaskEntity> parse()
	throws IOException, ParseException
	{
		Collection<MaskEntity> entities = new ArrayList<MaskEntity>();
		while (_in.peek(0) != ParserInput.EOT) {
			entities.add(parseEntity());
		}
		return entities;
	}

	protected MaskEntity parseEntity()
	throws IOException, ParseException {
		String[] tokens = read_command("E", 1);
		MaskEntity entity = new MaskEntity(
				tokens[0], // name
				tokens.length >= 2 ? as_boolean(tokens[1]) : false);
		Map<String, MaskAttribute> attributes = parseAttributes(entity);
		parseMasks(entity, attributes);
		return entity;
	}

	protected Map<String, MaskAttribute> parseAttributes(MaskEntity entity)
	throws IOException, ParseException
	{
		Map<String, MaskAttribute> attributes = new HashMap<String, MaskAttribute>();
		while ("a".equals(peek_command())) {
			String[] tokens = read_command("a", 3);
			MaskAttribute attribute = new MaskAttribute(tokens[0]);
			attribute.required = as_boolean(tokens[1]);
			attribute.areAuthorizedValues = as_boolean(tokens[2]);
			if (tokens.length > 3) {
				attribute.defaultValue = tokens[3];
			}
			List<String> values = new ArrayList<String>();
			while ("v".equals(peek_command())) {
				tokens = read_command("v", 0);
				// A 'v' line with no argument stores "#NULL#" as its value.
				values.add(tokens.length > 0 ? tokens[0] : "#NULL#");
			}
			attribute.values = values.toArray(new String[values.size()]);
			attributes.put(attribute.name, attribute);
		}
		return attributes;
	}

	protected void parseMasks(MaskEntity entity, Map<String, MaskAttribute> attributes)
	throws IOException, ParseException
	{
		Mask mask = null;
		while ("m".equals(peek_command())) {
			String[] tokens = read_command("m", 1);
			String maskName = tokens[0];
			mask = new Mask();
			while ("ma".equals(peek_command())) {
				tokens = read_command("ma", 2);
				String attName = tokens[0];
				// A mask entry naming an attribute that no 'a' line declared is skipped.
				MaskAttribute att = attributes.get(attName);
				if (att != null) {
					boolean writable = as_boolean(tokens[1]);
					// Copied so that setting writable here doesn't change the shared definition or
					// other masks.
					MaskAttribute maskAtt = new MaskAttribute(att);
					maskAtt.writable = writable;
					mask.add(maskAtt);
				}
			}
			entity.masks.put(maskName, mask);
		}
	}

	protected String[] read_command(String cmd, int minArgs)
	throws IOException, ParseException
	{
		List<String> args = null;

		char c;
		char sep = SEPARATOR;

		// The first token must equal cmd; later tokens become the arguments, and minArgs counts
		// only those. Runs of separators are skipped together, so empty arguments are dropped:
		// "a|X||Y|N" gives [X, Y, N].
		while (Arrays.binarySearch(END_LINE, (c = _in.peek(0))) < 0
		    && c != ParserInput.EOT
		) {
			int i = 0;
			while ((c = _in.peek(i)) != sep
				     && Arrays.binarySearch(END_LINE, c) < 0
				     && c != ParserInput.EOT
			) {
				i++;
			}
			String tk = _in.peek(0, i);
			if (args == null) {
				if (!cmd.equals(tk)) throw error("Invalid command, expecting '" + cmd + "'.");
				args = new ArrayList<String>();
			} else {
				args.add(tk);
			}
			_in.skip(i);
			while ((c = _in.peek(0)) == sep
			    && c != ParserInput.EOT
			) {
				_in.skip(1);
			}
		}
		// Consumes every end-of-line character and counts each '\n', so "\r\n" and blank lines
		// keep the count right.
		while (Arrays.binarySearch(END_LINE, (c = _in.peek(0))) >= 0
		    && c != ParserInput.EOT
		) {
			_in.skip(1);
			if (c == '\n') _line += 1;
		}

		// args stays null when the line is blank or at end of text, which is reported as a missing
		// argument.
		if (args == null || args.size() < minArgs) throw error("Missing argument.");

		return args.toArray(new String[args.size()]);
	}

	protected String peek_command()
	throws IOException
	{
		char c;
		int i = 0;

		while ((c = _in.peek(i)) != SEPARATOR
		    && Arrays.binarySearch(END_LINE, c) < 0
		    && c != ParserInput.EOT
		) {
			i++;
		}

		// Returns "" on a blank line or at end of text, which ends the caller's loop.
		return _in.peek(0, i);
	}

	protected boolean as_boolean(String tk)
	throws IOException, ParseException
	{
		// Accepts y/n in either case; any other token is a parse error.
		if ("Y".equalsIgnoreCase(tk)) {
			return true;
		} else if ("N".equalsIgnoreCase(tk)) {
			return false;
		} else {
			throw error("Invalid character '" + tk + "', expecting 'Y' or 'N'.");
		}
	}

	protected ParseException error(String msg)
	throws IOException
	{
		return new ParseException(
				"Parse error at line " + _line + " : " + msg,
				_in.getPosition());
	}

	protected ParserInput _in;
	protected int         _line;
}

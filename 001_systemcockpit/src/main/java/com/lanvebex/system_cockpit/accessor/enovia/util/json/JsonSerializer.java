/*
 * Converts between JSON text and a stream of JsonEvent values: it writes pretty-printed JSON to an
 * Appendable or pulls events from a Reader, with one direction per instance chosen by the
 * constructor. Both directions drive the same state machine. The state field says what may come
 * next, savedStates keeps the state to resume when a nested object or array ends, and
 * afterValueState moves a value slot to its comma state. The reader keeps one character of
 * lookahead in currentChar and collects token text in tokenBuffer, which is read back through
 * getCurrentValue or readCurrentValue. lineNumber counts newlines in either direction for error
 * messages.
 */
package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Stack;

/**
 * JSON serializing/deserializing implementation.<br> 
 * Both reading and writing is supported at the same time. I.e. an infinite set of JSON objects can be written to 
 * the writing stream or read from the read stream or both at the same time.<br>
 * Writing is intended to pretty format JSON.<br>
 * Both writer and reader feed JSON to the infinite stream (not assuming that size of JSON is too big to fit into an array)
 * <br>Implementation is compliant to UTF-8 transport encoding.
 * 
 */
public class JsonSerializer implements JsonWriter, JsonReader {

	// --------------------------------------------------------------
	// Constants and states
	// --------------------------------------------------------------
	
	public static final String JSON_ENCODING="UTF-8";
	public static final Charset JSON_ENCODING_CHARSET=Charset.forName(JSON_ENCODING);
	

	/**
	 * Position within the current scope only; enclosing scopes are kept by pushing onto
	 * savedStates.
	 */
	protected enum State {
		TOP_VALUE, 		// before the very first value at the top-level scope
		TOP_EOF, 		// after a complete top-level value was parsed
		OBJECT_KEY, 	// after '{' or ',' in object
		OBJECT_COLON, 	// after object key
		OBJECT_VALUE, 	// after ':'
		OBJECT_COMMA, 	// after a complete value in object
		ARRAY_VALUE, 	// after '[' or ',' in array
		ARRAY_COMMA 	// after a complete value in array
	};

	// --------------------------------------------------------------
	// Instance state
	// --------------------------------------------------------------
	
	protected JsonEvent currentEvent;
	protected State state = State.TOP_VALUE;
	/**
	 * States to restore when the matching '}' or ']' is reached; its size is the nesting depth,
	 * which putComma uses for indentation.
	 */
	protected Stack<State> savedStates = new Stack();
	
	//
	// Journaling
	//
	
	public int lineNumber=1;
	
	/**
	 * Prefix of the location text in every error message.
	 */
	public String streamName="";
	
	
	
	@Override
	public int getLineNumber() {
		return lineNumber;
	}


	@Override
	public String getStreamName() {
		return streamName;
	}


	public JsonEvent getCurrentEvent() {
		return currentEvent;
	}

	/**
	 * Only the writer reads this flag; when false, no spaces, newlines or indentation are written
	 * and writing never advances lineNumber.
	 */
	public boolean pretty=true;
	
	// --------------------------------------------------------------
	// Implementation of JsonWriter
	// --------------------------------------------------------------
	
	public final Appendable writer;
	public final Reader reader;
	
	/**
	 * Writer-only instance; reader stays null, which afterValueState uses to pick the writing form
	 * of its error message.
	 */
	public JsonSerializer(Appendable writer) {
		this.writer=writer;
		this.reader=null;
	}
	
	/**
	 * Writes a comma first where the state requires it, then the event's text, then advances the
	 * state. For example, OBJECT_START, OBJECT_KEY "a", NUMBER "1", OBJECT_KEY "b", NUMBER "2",
	 * OBJECT_END with pretty on yields { "a": 1, then a newline, then two spaces and "b": 2 },
	 * ending in TOP_EOF.
	 */
	@Override
    public void putEvent(JsonEvent event,CharSequence eventData) throws JsonException, IOException {
		this.currentEvent=event;
		switch (event) {
		case OBJECT_START:
			this.state=putComma();
			// The saved state is the one after any comma, so the matching END event turns it into
			// the enclosing scope's comma state, or TOP_EOF at top level.
			this.savedStates.push(state);
			this.state = State.OBJECT_KEY;
			
            writer.append('{');
    		if (pretty) {writer.append(' ');}
			break;
		
		case OBJECT_KEY:
			this.state=putComma();
			putString(eventData);
			writer.append(':');
    		if (pretty) {writer.append(' ');}
			this.state= State.OBJECT_VALUE;
			break;
			
		case OBJECT_END:
			if (pretty) {writer.append(' ');}
			writer.append('}');
			// The popped enclosing state becomes its comma state, so the next sibling gets a
			// comma.
			this.state=afterValueState(this.savedStates.pop());
			break;

		case ARRAY_START:
			this.state=putComma();
			this.savedStates.push(state);
			this.state = State.ARRAY_VALUE;

            writer.append('[');
    		if (pretty) {writer.append(' ');}
			break;

		case ARRAY_END:
			if (pretty) {writer.append(' ');}
			writer.append(']');
			this.state=afterValueState(this.savedStates.pop());
			break;
			
		case STRING:
			this.state=putComma();
			putString(eventData);
			this.state=afterValueState(this.state);
			break;
			
		case LITERAL:
		case NUMBER:
			this.state=putComma();
			// Literal and number text is written exactly as given, without escaping.
			writer.append(eventData);
			this.state=afterValueState(this.state);
			break;
		}
	}
	
	/**
	 * Returns the state to continue in. A pending comma state is turned back into its value or key
	 * state and a comma is written; any other state comes back unchanged and nothing is written.
	 * With pretty on, each comma starts a new line indented by the open container count.
	 */
	protected State putComma() throws IOException {
		
		boolean isComma=false;
		State newState=this.state;
		if (this.state==State.ARRAY_COMMA) {
			isComma=true;
			newState=State.ARRAY_VALUE;
		} else if (this.state==State.OBJECT_COMMA) {
			isComma=true;
			newState=State.OBJECT_KEY;
		}
		
		if (isComma) {
			writer.append(',');
			if (pretty) {
				writer.append('\n');
				lineNumber++;
				putIndent(savedStates.size());
			}
		}
		
		return newState;
	}
	
	
	/**
	 * Quote, backslash and the five control characters with short escapes become a backslash plus
	 * the code at the same index in escapeCodes, e.g. a tab becomes backslash-t. Other characters
	 * below 0x20 become backslash, u and four uppercase hex digits, e.g. 0x01 gives u0001.
	 * Everything else, including '/', is written as is.
	 */
	protected void putString(CharSequence value) throws IOException {
		this.writer.append('"');
		for (int i=0; i<value.length(); i++) {
			char ch=value.charAt(i);
			switch (ch) {
			case '"':
			case '\\':
			case 0x8:
			case 0xC:
			case 0xA:
			case 0xD:
			case 0x9:
				int code=escapedChars.indexOf(ch);
				this.writer.append('\\');
				this.writer.append(escapeCodes.charAt(code));
				break;
			default:
				if (ch<0x20) {
					this.writer.append("\\u");
					String hex=String.format("%04X", (int)ch);
					this.writer.append(hex);
				} else {
					this.writer.append(ch);
				}
			}
		}
		this.writer.append('"');
	}
	
	
	/**
	 * Two spaces per nesting level.
	 */
	protected void putIndent(int level) throws IOException {
		for (int i=0; i<level; i++) {
			this.writer.append(' ');
			this.writer.append(' ');
		}
	}

	
//	--------------------------------------------------------------
	// Implementation of JsonReader
	// --------------------------------------------------------------

	protected int currentChar=' ';
	/**
	 * Text of the last key, string, number or literal; cleared at the start of each token.
	 */
	protected StringBuilder tokenBuffer=new StringBuilder();
	/**
	 * Non-null only while a string value is being streamed through JsonStringReader; set back to
	 * null when its closing quote is read.
	 */
	protected Reader stringValueReader=null;
	
	/**
	 * Reader-only instance. currentChar starts as a space, so the first nextEvent skips it and
	 * reads the first real character.
	 */
	public JsonSerializer(Reader reader) {
		this.writer=null;
		this.reader=reader;
	}
	
	/**
	 * If a streamed string is still open, its remaining characters are first drained into the
	 * tokenBuffer that initStringValueReader emptied, so the result is only the part the caller
	 * had not read yet. I/O errors surface as IllegalStateException.
	 */
	@Override
	public String getCurrentValue() {
		if (this.stringValueReader!=null) {
			try {
				char[] chars=new char[1024];
				Reader reader=readCurrentValue();
				int charsRead=reader.read(chars);
				while (charsRead!=-1) {
					tokenBuffer.append(CharBuffer.wrap(chars, 0, charsRead));
					charsRead=reader.read(chars);
				}
				reader.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return tokenBuffer.toString();
	}
	
	
	/**
	 * The live streaming reader for a string requested with valueAsStreamImpl, otherwise a fresh
	 * reader over tokenBuffer's text.
	 */
	public Reader readCurrentValue() {
		return (stringValueReader==null)? 
			new StringReader(tokenBuffer.toString())
			: stringValueReader; 
	}
	

	@Override
	public JsonEvent nextEvent() throws IOException, JsonException {
		return nextEvent(false);
	}
	
	
	/**
	 * Skips whitespace and separators until a token completes an event, leaving currentChar on the
	 * character after that token. A key is reported as OBJECT_KEY only once its ':' is read, so
	 * its text is already in tokenBuffer. With valueAsStreamImpl true, a string value is left
	 * unread for the caller to take through readCurrentValue.
	 */
	public JsonEvent nextEvent(boolean valueAsStreamImpl) throws IOException, JsonException {
		if (this.stringValueReader!=null) {
			// If user implemented streaming reading of JSON value, ensure that the reader is closed properly
			this.stringValueReader.close();
		}
		for (;;) {
			switch (this.currentChar) {
			// End of input is accepted only after a complete top-level value.
			case -1:
				switch (this.state) {
				case TOP_EOF:
					return this.currentEvent=JsonEvent.EOF;
				}
				throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX+expectedInfoReading(this.state));
	
			case ' ':
			// A byte-order mark is skipped like whitespace.
			case 0xFEFF: // Zero Width No-Break Space
			case 0x9: // TAB
				this.currentChar=this.reader.read();
				break;
			case 0xA: // New line
				this.lineNumber++;
				this.currentChar=this.reader.read();
				break;
			case 0xD: // Return
				this.currentChar=this.reader.read();
				break;
		
			case '"':
				// The key's text is stored but no event is returned; the loop goes on to the ':'.
				if (this.state==State.OBJECT_KEY) {

					this.state=  State.OBJECT_COLON;
					consumeString();
					
				} else {
					this.state=afterValueState(this.state);
					this.currentEvent=JsonEvent.STRING;

					if (valueAsStreamImpl) {
						initStringValueReader();
					} else {
						consumeString();
					}
					return this.currentEvent;
				}
				break;
			
			case '{':
				// Pushes the enclosing scope's comma state or TOP_EOF, which the matching close
				// bracket restores; afterValueState also rejects a '{' where no value may appear.
				this.savedStates.push(afterValueState(this.state));
				this.currentChar=this.reader.read();
				this.state = State.OBJECT_KEY;
				return this.currentEvent=JsonEvent.OBJECT_START;
			
			case '}':
				// Restores the state saved when this container opened.
				this.state=this.savedStates.pop();
				this.currentChar=this.reader.read();
				return this.currentEvent=JsonEvent.OBJECT_END;

				
			case '[':
				this.savedStates.push(afterValueState(this.state));
				this.currentChar=this.reader.read();
				this.state = State.ARRAY_VALUE;
				return this.currentEvent=JsonEvent.ARRAY_START;
			
			case ']':
				this.state=this.savedStates.pop();
				this.currentChar=this.reader.read();
				return this.currentEvent=JsonEvent.ARRAY_END;

			case ',':
				switch (this.state) {
				case ARRAY_COMMA:
					this.state=State.ARRAY_VALUE;
					this.currentChar=this.reader.read();
					break;
				case OBJECT_COMMA:
					this.state=State.OBJECT_KEY;
					this.currentChar=this.reader.read();
					break;	
				default:
					throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX+expectedInfoReading(this.state));
				}
				break;

			case ':':
				switch (this.state) {
				case OBJECT_COLON:
					this.state=State.OBJECT_VALUE;
					this.currentChar=this.reader.read();
					return this.currentEvent=JsonEvent.OBJECT_KEY;
					
				default:
					throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX+expectedInfoReading(this.state));
				}
				
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '-':
				this.state=afterValueState(this.state);
				// The token's text is left in tokenBuffer for getCurrentValue.
				consumeNumber();
				return this.currentEvent=JsonEvent.NUMBER;

			case 't':
			case 'f':
			case 'n':
				this.state=afterValueState(this.state);
				consumeConstant();
				return this.currentEvent=JsonEvent.LITERAL;

			default:
				throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX+expectedInfoReading(this.state));
			}
		}
	}


	/**
	 * Emptied so that getCurrentValue later holds only the characters drained from the stream.
	 */
	protected void initStringValueReader() {
		this.tokenBuffer.delete(0, tokenBuffer.length());
		this.stringValueReader=new JsonStringReader();
	}
	

	
	/**
	 * Yields one string value's characters straight from the underlying reader, with escapes
	 * decoded. At the closing quote it moves currentChar past the quote, so nextEvent resumes
	 * normally.
	 */
	protected class JsonStringReader extends Reader {
		Reader in;
		
		protected JsonStringReader() {
			this.in=JsonSerializer.this.reader;
		}
		
		@Override
		public int read() throws IOException {
			if (in==null) {
				throw new IOException("Stream closed");
			} else if (JsonSerializer.this.stringValueReader!=this) {
				return -1;
			} else {
				JsonSerializer.this.currentChar=in.read();
				switch (JsonSerializer.this.currentChar) {
				case -1:
					// Input ending inside the string is a syntax error.
					throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
				case 0xA: // New line
					JsonSerializer.this.lineNumber++;
					break;
				case '"':
					JsonSerializer.this.stringValueReader=null;
					JsonSerializer.this.currentChar=JsonSerializer.this.reader.read();
					return -1;
				case '\\':
					JsonSerializer.this.currentChar=in.read();
					int escapeIndex=escapeCodes.indexOf(JsonSerializer.this.currentChar);
					if (escapeIndex!=-1) {
						// e.g. backslash-n returns the newline at the same index in escapedChars.
						return escapedChars.charAt(escapeIndex);
					} else if (JsonSerializer.this.currentChar=='u') {
						return readHexUnicode();
					} else {
						throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
					}
				}
				return JsonSerializer.this.currentChar;
			}
		}

		
		/**
		 * Fills up to len chars and returns the count, or -1 if the string had already ended.
		 */
		@Override
		public int read(char cbuf[],int off, int len) throws IOException {
			int valueRead=0;
			for (;valueRead<len;valueRead++) {
				int ch=read();
				if (ch==-1) {
					return (valueRead>0) ? valueRead : -1;
				}
				cbuf[off+valueRead]=(char)ch;
			}
			return valueRead;
		}
		

		
		/**
		 * Draining to the closing quote keeps the parser positioned after the string even when the
		 * caller stopped early; nulling in then makes later reads fail.
		 */
		@Override
		public void close() throws IOException {
			if (this.in!=null) {
				int ch=read();
				while (ch!=-1) {
					ch=read();
				}
				this.in=null;
			}
		}
		
	}
	
	/**
	 * Called with the opening quote in currentChar. Decodes escapes into tokenBuffer and leaves
	 * currentChar on the character after the closing quote.
	 */
	protected void consumeString() throws IOException, JsonException {
		this.tokenBuffer.delete(0, this.tokenBuffer.length());
		
		for (;;) {
			this.currentChar=this.reader.read();
			switch (this.currentChar) {
			case -1:
				throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
			case 0xA: // New line
				this.lineNumber++;
				this.tokenBuffer.append((char)this.currentChar);
				break;
			case '"':
				this.currentChar=this.reader.read();
				return;
			case '\\':
				this.currentChar=this.reader.read();
				int escapeIndex=this.escapeCodes.indexOf(this.currentChar);
				if (escapeIndex!=-1) {
					this.tokenBuffer.append(this.escapedChars.charAt(escapeIndex));
				} else if (this.currentChar=='u') {
					int hexChar=readHexUnicode();
					this.tokenBuffer.append((char)hexChar);
				} else {
					throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
				}
				break;
			default:
				this.tokenBuffer.append((char)this.currentChar);
			}
		}
	}
	

	/**
	 * Combines four hex digits most significant first, e.g. 0041 gives 4*16+1 = 65, the char 'A';
	 * each escape yields exactly one char.
	 */
	protected int readHexUnicode() throws IOException {
		this.currentChar=this.reader.read();
		int ch=hexDigit(this.currentChar);
		
		this.currentChar=this.reader.read();
		ch=ch*0x10+hexDigit(this.currentChar);
		
		this.currentChar=this.reader.read();
		ch=ch*0x10+hexDigit(this.currentChar);
		
		this.currentChar=this.reader.read();
		ch=ch*0x10+hexDigit(this.currentChar);
		
		return ch;
	}

	/**
	 * The value of one hex digit; any other character is a syntax error.
	 */
	private int hexDigit(int c) throws JsonException {
		int digit=Character.digit(c, 16);
		if (digit==-1) {
			throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
		}
		return digit;
	}
	
	


	/**
	 * Collects the run of characters from "0123456789.eE+-" starting at currentChar, without
	 * checking number format. For example, "-12.5e3," gives "-12.5e3" and leaves ',' in
	 * currentChar.
	 */
	protected void consumeNumber() throws IOException {
		this.tokenBuffer.delete(0, this.tokenBuffer.length());
		for (;;) {
			this.tokenBuffer.append((char)this.currentChar);
			this.currentChar=this.reader.read();
			if ("0123456789.eE+-".indexOf(this.currentChar)==-1) {
				break;
			}
		}
	}
	
	/**
	 * Matches letters against true, false or null, chosen by the first letter. Reading stops at
	 * the first character outside a-z, and the word must be complete, so "nul}" and "nulls" both
	 * throw.
	 */
	protected void consumeConstant() throws IOException, JsonException {
		this.tokenBuffer.delete(0, this.tokenBuffer.length());
		String reqValue= (this.currentChar=='t') ? "true" : (this.currentChar=='f') ? "false" : (this.currentChar=='n') ? "null" : "";
		int i=0;
		for (;;) {
			this.tokenBuffer.append((char)this.currentChar);
			
			if (i>=reqValue.length() || this.tokenBuffer.charAt(i)!=reqValue.charAt(i)) {
				if (' '<=this.currentChar && this.currentChar<='z') {
					throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
				} else {
					this.currentChar=this.tokenBuffer.charAt(i);
				}
				throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
			}
			this.currentChar=this.reader.read();
			i++;
			if (!('a'<=this.currentChar && this.currentChar<='z')) {
				break;
			}
		}
		if (i!=reqValue.length()) {
			throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX);
		}
	}

	
	// --------------------------------------------------------------
	// State utility functions
	// --------------------------------------------------------------

	protected State afterValueState(State currentState) throws JsonException {
		// A value may complete only in a value slot; any other state means a value is not allowed
		// there.
		switch (currentState) {
		case TOP_VALUE:
			return State.TOP_EOF;
		case ARRAY_VALUE:
			return State.ARRAY_COMMA;
		case OBJECT_VALUE:
			return State.OBJECT_COMMA;
		default: 
			if (this.reader!=null) {
				throw new JsonException(locationInfoReading()+EXC_MSG_SYNTAX+expectedInfoReading(currentState));
			} else { 
				throw new JsonException(locationInfoWriting()+EXC_MSG_SYNTAX);
			}
		}
	}
	
	// --------------------------------------------------------------
	// Messages and debug info
	// --------------------------------------------------------------	
	
	protected static final String escapedChars= "\"\\/\b\f\r\n\t";
	/**
	 * Parallel strings: escapedChars.charAt(i) is written as a backslash plus
	 * escapeCodes.charAt(i), and both writing and reading use this pairing.
	 */
	protected static final String escapeCodes=  "\"\\/bfrnt";
	
	public static final String EXC_MSG_SYNTAX="Incorrect syntax";
	
	public String locationInfoWriting() {
		return this.streamName+" line "+this.lineNumber+": ";
	}
	
	public String locationInfoReading() {
		return this.streamName+" line "+this.lineNumber+stringOfChar(this.currentChar)+": ";
	}
	
	/**
	 * Describes what the given state would accept, appended to syntax error messages.
	 */
	public String expectedInfoReading(State currentState) {
		final String intro="; expected here: ";
		
		String expectedInfo;
		switch (currentState) {
		case OBJECT_COLON:
			expectedInfo=intro+"':'";
			break;
		case OBJECT_KEY:
			expectedInfo=intro+"string";
			break;
		case TOP_EOF:
			expectedInfo="; nothing more expected";
			break;
		case TOP_VALUE:
		case OBJECT_VALUE:
		case ARRAY_VALUE:
			expectedInfo=intro+"value";
			break;
		case OBJECT_COMMA:
			expectedInfo=intro+"',' or '}'";
			break;
		case ARRAY_COMMA:
			expectedInfo=intro+"',' or ']'";
			break;
		default:
			expectedInfo="";
		}
		
		return expectedInfo;
	}
	
	protected String stringOfChar(int ch) {
		return (ch==-1) ? " at end of text" : " at char '"+(char)ch+"'";
	}
	
	

}

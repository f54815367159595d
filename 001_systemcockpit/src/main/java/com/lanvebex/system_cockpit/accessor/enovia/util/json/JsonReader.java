package com.lanvebex.system_cockpit.accessor.enovia.util.json;

import java.io.IOException;

/**
 * JSON events reader - state-machine like
 * stream parser of JSON.
 */
public interface JsonReader {

    /**
     * Returns next event from the stream.
     * 
     * @return next JSON event
     * @throws IOException 
     */
    public JsonEvent nextEvent() throws IOException, JsonException;

    
    /**
     * Returns value of current event; only valid for
     * value events (e.g. NUMBER, STRING, etc.).
     */
    public String getCurrentValue();


	/**
	 * Line and stream name are used together to prefix error messages while deserializing.
	 */
	public int getLineNumber();

	public String getStreamName();
	
}

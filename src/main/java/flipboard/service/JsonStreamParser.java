/*
 * Base for the reply parsers: each subclass's next reads the following map into root and returns
 * what it makes of it.
 */
package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

import flipboard.json.JsonMap;
import flipboard.json.JsonParser;

/** Reads a reply's values one by one; root is the last map read. */
public abstract class JsonStreamParser extends JsonParser {
	public JsonMap root;

	JsonStreamParser(InputStream in) {
		super(in);
	}

	public abstract Object next() throws IOException;
}

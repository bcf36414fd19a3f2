/*
 * Each next reads the following map and keeps it in root; it returns null when readMap does.
 */
package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

/** Reads a reply's maps. */
final class ResultParser extends JsonStreamParser {
	ResultParser(Flap flap, InputStream in) {
		super(in);
	}

	@Override
	public Object next() throws IOException {
		return root = readMap();
	}
}

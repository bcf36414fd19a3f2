/*
 * Reads one map into root and binds it to a UserProfile, a BaseModel an ObjectFetcher can return.
 */
package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

import flipboard.model.UserProfile;

/** Reads a user profile. */
final class UserParser extends JsonStreamParser {
	UserParser(ObjectFetcher fetcher, InputStream in) {
		super(in);
	}

	@Override
	public Object next() throws IOException {
		return bind(root = readMap(), UserProfile.class);
	}
}

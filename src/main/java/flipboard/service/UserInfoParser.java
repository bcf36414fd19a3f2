/*
 * Reads the reply's one map into root and binds it to a UserInfo for the fetcher.
 */
package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

import flipboard.model.UserInfo;

/** Reads a userInfo reply into root and gives its UserInfo. */
final class UserInfoParser extends JsonStreamParser {
	UserInfoParser(UserInfoFetcher fetcher, InputStream in) {
		super(in);
	}

	@Override
	public Object next() throws IOException {
		return bind(root = readMap(), UserInfo.class);
	}
}

/*
 * Builds request URLs from the base URL and the user's id, and holds the HTTP context that every
 * request passes to the client.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import flipboard.util.Log;
import flipboard.util.UrlUtil;

/** The server's API: its base URL and what the requests to it share. */
public final class Flap {
	public static final Log log = Log.create("flap");
	final FlipboardManager manager;
	final String baseUrl;
	final HttpContext context = new BasicHttpContext();
	/** The SectionUpdaters that are queued or running. */
	final List updateRequests = new ArrayList();

	Flap(FlipboardManager manager, String baseUrl) {
		this.manager = manager;
		this.baseUrl = baseUrl;
	}

	/**
	 * The URL of a request: base, path and the user's id (0 when it has none), then each key and
	 * value of params, the values encoded.
	 */
	String buildURL(String path, User user, Object... params) {
		// Example: path "/v1/social/user", uid "42" and params "id", 7 give the base followed by
		// "/v1/social/user?userid=42&id=7".
		StringBuilder url = new StringBuilder(baseUrl).append(path).append("?userid=").append(user.hasUid() ? user.uid : "0");
		// Params are read two at a time; an odd last param has no value and is skipped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(UrlUtil.encode(String.valueOf(params[i + 1])));
		}
		return url.toString();
	}
}

/*
 * fetch records the type, id, fields and callback, then starts the thread whose doRequest builds a
 * /v1/social URL, sends it and reports either the parsed object or a failure. Subclasses supply
 * parseStream.
 */
package flipboard.service;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import flipboard.model.BaseModel;
import flipboard.net.Http;

/** Fetches one object of the social API by its type and id. */
public abstract class ObjectFetcher extends FlapRequest {
	private String type;
	private String id;
	private String fields;
	private FetchCallback callback;

	ObjectFetcher(Flap flap, User user) {
		super(flap, user);
	}

	protected abstract BaseModel parseStream(InputStream in) throws IOException;

	public ObjectFetcher fetchById(String type, int id, FetchCallback callback) {
		// Example: fetchById("user", 5, cb) requests "/v1/social/user?userid=<uid>&id=5" with no
		// fields parameter.
		return fetch(type, String.valueOf(id), null, callback);
	}

	public ObjectFetcher fetch(String type, String id, String fields, FetchCallback callback) {
		this.type = type;
		this.id = id;
		this.fields = fields;
		this.callback = callback;
		// The fields are set before start, so the new thread sees them.
		start();
		return this;
	}

	@Override
	protected void doRequest() {
		String url = flap.buildURL("/v1/social/" + type, user, fields == null ? new Object[]{"id", id} : new Object[]{"id", id, "fields", fields});
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = Http.client.execute(get, flap.context);
			// The whole body is buffered before the status check; the callbacks run on this
			// request thread.
			InputStream in = openStream(get, response);
			if (response.getStatusLine().getStatusCode() == 200) {
				callback.onSuccess(parseStream(in));
			} else {
				callback.onFailure("Unexpected response from flap: " + response.getStatusLine());
			}
		} catch (IOException e) {
			callback.onFailure("unexpected exception: " + e);
		}
	}
}

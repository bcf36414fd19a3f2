/*
 * send registers the caller's callback in listeners, wraps it and starts a thread; doRequest
 * builds the URL from path and params, binds the reply's first map to a ServiceResult and reports
 * through the wrapper.
 */
package flipboard.service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import flipboard.json.JsonMap;
import flipboard.json.JsonParser;
import flipboard.model.ServiceResult;
import flipboard.net.Http;

/**
 * A service request that is sent again a second after each result while its callback is still
 * in listeners; a callback stops the retries by leaving that list.
 */
public final class RetryingRequest extends FlapRequest {
	public final List listeners = new CopyOnWriteArrayList();
	private final String path;
	private final Object[] params;
	private volatile ResultCallback callback;

	public RetryingRequest(Flap flap, User user, String path, Object... params) {
		super(flap, user);
		this.path = path;
		this.params = params;
	}

	public void send(ResultCallback callback) {
		// A callback is added once, so sending again with the same one does not list it twice.
		if (!listeners.contains(callback)) {
			listeners.add(callback);
		}
		// Replaced on every send; a request already running reports to whichever wrapper is set
		// when it finishes.
		this.callback = new RetryCallback(this, listeners, callback);
		start();
	}

	@Override
	protected void doRequest() {
		try {
			HttpGet get = new HttpGet(flap.buildURL(path, user, params));
			HttpResponse response = Http.client.execute(get, flap.context);
			JsonMap reply = (JsonMap) new ResultParser(flap, openStream(get, response)).next();
			ServiceResult result = JsonParser.bind(reply, ServiceResult.class);
			// The status code is not checked: any reply whose first map binds is judged by its
			// success flag.
			if (result == null) {
				callback.onFailure("Unexpected response from flap: " + response.getStatusLine());
			} else if (result.success) {
				callback.onSuccess(result);
			} else {
				callback.onFailure(result.errormessage);
			}
		} catch (IOException e) {
			callback.onFailure("unexpected exception: " + e);
		}
	}
}

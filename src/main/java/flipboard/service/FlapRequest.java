/*
 * start runs the subclass's doRequest on a new thread named after the subclass; openStream buffers
 * the reply.
 */
package flipboard.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/** A request to the server for a user, run on its own thread. */
public abstract class FlapRequest {
	final Flap flap;
	public final User user;

	FlapRequest(Flap flap, User user) {
		this.flap = flap;
		this.user = user;
	}

	public void start() {
		// Each call makes a fresh thread, so calling start twice sends the request twice.
		new Thread(this::doRequest, getClass().getSimpleName()).start();
	}

	public boolean cancel() {
		return false;
	}

	protected abstract void doRequest();

	protected InputStream openStream(HttpRequest request, HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// Reads the whole body into memory; a reply without an entity gives an empty stream.
		return new ByteArrayInputStream(entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
	}
}

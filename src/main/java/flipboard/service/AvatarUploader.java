/*
 * Sends raw image bytes as an avatar upload POST to the Flap service and reports the outcome to an
 * UploadCallback. upload() stores the bytes, content type and callback in fields, then starts the
 * request, so those fields must be set before doRequest() runs. doRequest() sends the bytes, reads
 * the first JSON value from the response and passes it to onSuccess when its success flag is true;
 * every other outcome goes to onFailure as a message string.
 */
package flipboard.service;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import flipboard.json.JsonMap;
import flipboard.net.Http;
import flipboard.net.ServiceException;
import flipboard.util.Log;

/**
 * Uploads a Flipboard avatar.
 */
final class AvatarUploader extends FlapRequest {
	private byte[] imageData;
	private String contentType;
	private long dataLength;
	UploadCallback callback;
	final Flap owner;
	
	AvatarUploader(Flap owner, User session) {
		super(owner, session);
		this.owner = owner;
	}
	
	/**
	 * The fields are assigned before super.start() because doRequest() reads them.
	 */
	public final AvatarUploader upload(byte[] imageData, String contentType, long dataLength, UploadCallback callback) {
		this.imageData = imageData;
		this.contentType = contentType;
		this.dataLength = dataLength;
		this.callback = callback;
		super.start();
		return this;
	}
	
	@Override
	protected final void doRequest() {
		String url = owner.buildURL("/v1/flipboard/uploadImage", user, "type", "Avatar");

		try {
			HttpPost post = new HttpPost(url);
			ByteArrayEntity entity = new ByteArrayEntity(imageData);
			entity.setContentType(contentType);
			// With chunked transfer encoding the body is sent without a Content-Length header.
			entity.setChunked(true);
			post.setEntity(entity);
			
			HttpResponse response = Http.client.execute(post, owner.context);
			StatusLine statusLine = response.getStatusLine();
			// The response stream is opened before the status is checked, but it is parsed only on
			// status 200.
			ResultParser parser = new ResultParser(owner, openStream(post, response));

			if (statusLine.getStatusCode() != 200) {
				callback.onFailure("Unexpected response from flap: " + statusLine);
			} else {
				JsonMap result = (JsonMap) parser.next();
				if (result != null) {
					if (result.getBoolean("success")) {
						callback.onSuccess(result);
					} else {
						// A reply whose success flag is false still reaches onFailure, with the
						// server's errormessage text.
						callback.onFailure(result.getString("errormessage"));
					}
				} else {
					callback.onFailure("Unexpected null response from flap");
				}
			}
		} catch (ServiceException e) {
			callback.onFailure(e.getMessage());
		} catch (IOException e) {
			// Only I/O errors are logged here; service errors pass their own message to the
			// callback unchanged.
			Log.main.logException(e);
			callback.onFailure("unexpected exception: " + e);
		}
	}
}

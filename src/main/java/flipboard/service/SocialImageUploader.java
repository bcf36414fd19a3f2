/*
 * Uploads an image file with its width and height to the Flap social imageURL endpoint and reports
 * the outcome to an UploadCallback. upload() stores the file, type, size and callback in fields
 * and then starts the request, so they are set before doRequest() runs. doRequest() streams the
 * file as a chunked body and reads the first JSON value of a 200 response. A true success flag
 * passes that map to onSuccess; a false flag, a missing value, a non-200 status or an exception
 * each go to onFailure with a message.
 */
package flipboard.service;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

import flipboard.json.JsonMap;
import flipboard.net.Http;
import flipboard.net.ServiceException;
import flipboard.util.Log;

/**
 * Uploads an image to Flipboard's social service.
 */
public final class SocialImageUploader extends FlapRequest {
	private File imageFile;
	private String contentType;
	private long length;
	private int width;
	private int height;
	UploadCallback callback;
	final Flap owner;
	
	SocialImageUploader(Flap owner, User session) {
		super(owner, session);
		this.owner = owner;
	}
	
	/**
	 * Uploads an image.
	 * @param imageFile file containing the image.
	 * @param callback returns the image URL.
	 * @return this uploader.
	 */
	public final SocialImageUploader upload(File imageFile, String contentType, long length,
			int width, int height, UploadCallback callback) {
		this.imageFile = imageFile;
		this.contentType = contentType;
		this.length = length;
		this.callback = callback;
		this.width = width;
		this.height = height;
		super.start();
		return this;
	}
	
	@Override
	protected final void doRequest() {
		// The dimensions go in the query string, not in the body.
		String url = owner.buildURL("/v1/social/imageURL", user,
				"width", width,
				"height", height);
		
		try {
			HttpPost post = new HttpPost(url);
			// The body comes straight from the file on disk with the given content type, not from
			// a byte array held in memory.
			FileEntity entity = new FileEntity(imageFile, contentType);
			entity.setChunked(true);
			post.setEntity(entity);
			
			HttpResponse response = Http.client.execute(post, owner.context);
			StatusLine statusLine = response.getStatusLine();
			ResultParser parser = new ResultParser(owner, openStream(post, response));

			// The parser already holds the response stream but is never read on a non-200 status.
			if (statusLine.getStatusCode() != 200) {
				callback.onFailure("Unexpected response from flap: " + statusLine);
			} else {
				JsonMap result = (JsonMap) parser.next();
				if (result != null) {
					if (result.getBoolean("success")) {
						callback.onSuccess(result);
					} else {
						// A reply with success false reaches onFailure with the server's
						// errormessage text.
						callback.onFailure(result.getString("errormessage"));
					}
				} else {
					callback.onFailure("Unexpected null response from flap");
				}
			}
		} catch (ServiceException e) {
			// Service errors carry their own message; other I/O errors are logged and their text
			// prefixed.
			callback.onFailure(e.getMessage());
		} catch (IOException e) {
			Log.main.logException(e);
			callback.onFailure("unexpected exception: " + e);
		}
	}
}

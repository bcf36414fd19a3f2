/*
 * Fetches the user's account and section state from the Flap userInfo endpoint and hands a
 * UserInfo to a FetchCallback. fetch() stores the callback and then starts the request.
 * doRequest() parses the first value of a 200 response as UserInfo. If the parsed tree has
 * tocSectionPages under state.data, they are attached before onSuccess; a non-200 status, a null
 * result or an exception go to onFailure.
 */
package flipboard.service;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import flipboard.model.UserInfo;
import flipboard.net.Http;
import flipboard.net.ServiceException;
import flipboard.util.Log;

/**
 * Fetches a user's account and section info.
 */
final class UserInfoFetcher extends FlapRequest {
	protected FetchCallback callback;
	final Flap owner;
	
	UserInfoFetcher(Flap owner, User session) {
		super(owner, session);
		this.owner = owner;
	}
	
	/**
	 * Fetches user's account and section info.
	 * @return this fetcher.
	 */
	public final UserInfoFetcher fetch(FetchCallback callback) {
		this.callback = callback;
		super.start();
		return this;
	}

	@Override
	protected final void doRequest() {
		String url = owner.buildURL("/v1/flipboard/userInfo", user, "states", "user");

		try {
			HttpGet request = new HttpGet(url);
			request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			HttpResponse response = Http.client.execute(request, owner.context);
			StatusLine statusLine = response.getStatusLine();
			// The parser is opened on the response before the status is checked and is used only
			// for status 200.
			JsonStreamParser parser = new UserInfoParser(this, openStream(request, response));
			
			if (statusLine.getStatusCode() != 200) {
				callback.onFailure("Unexpected response from flap: " + statusLine);
			} else {
				UserInfo userInfo = (UserInfo) parser.next();
				if (userInfo == null) {
					Flap.log.warning("NULL result from flap: %T", 1);
					callback.onFailure("Unexpected null response from flap");
				} else {
					// Read from the parser's whole parsed tree by path; the UserInfo object's own
					// sections are kept when it is absent.
					List toc = (List) parser.root.valueAt("state.data.tocSectionPages");
					if (toc != null) {
						userInfo.setTocSections(toc);
					}
					// onSuccess runs whether or not the table of contents was found.
					callback.onSuccess(userInfo);
				}
			}
		} catch (ServiceException e) {
			callback.onFailure(e.getMessage());
		} catch (IOException e) {
			Log.main.logException(e);
			callback.onFailure("unexpected exception: " + e);
		}
	}
}

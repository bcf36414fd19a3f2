/*
 * Receives a fetched object, or the failure text, on the request's thread.
 */
package flipboard.service;

public interface FetchCallback {
	void onSuccess(Object result);

	void onFailure(String reason);
}

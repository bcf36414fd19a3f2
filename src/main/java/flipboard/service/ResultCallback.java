/*
 * Receives a request's result, or the text of why it failed.
 */
package flipboard.service;

public interface ResultCallback {
	void onSuccess(Object result);

	void onFailure(String reason);
}

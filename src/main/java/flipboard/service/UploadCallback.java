/*
 * Receives an upload's result map, or the text of the failure.
 */
package flipboard.service;

import flipboard.json.JsonMap;

public interface UploadCallback {
	void onSuccess(JsonMap result);

	void onFailure(String reason);
}

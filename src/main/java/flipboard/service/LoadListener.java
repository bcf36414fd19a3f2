/*
 * Called on the loader thread; an IOException from onLoaded is reported through onFailure.
 */
package flipboard.service;

import java.io.IOException;

/** Told when a file that the manager loads from the server has arrived, or could not be had. */
interface LoadListener {
	void onLoaded(String uri, byte[] data) throws IOException;

	void onFailure(String reason);
}

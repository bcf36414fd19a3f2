/*
 * An IOException, so request code that catches IOException also handles refusals.
 */
package flipboard.net;

import java.io.IOException;

/** A request that the server refused. */
public class ServiceException extends IOException {
    public ServiceException(String message) {
        super(message);
    }
}

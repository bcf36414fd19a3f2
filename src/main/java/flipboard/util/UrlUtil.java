/*
 * Form-encodes a string as UTF-8 for use in a URL, so spaces become '+' rather than %20.
 */
package flipboard.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlUtil {
    private UrlUtil() {
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

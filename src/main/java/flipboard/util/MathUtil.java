/*
 * Static helper that pins a float into the closed range from min to max.
 */
package flipboard.util;

public final class MathUtil {
    private MathUtil() {
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

/*
 * Each Log is a tag; its methods format the message and write it at info, warning or error level.
 */
package flipboard.util;

/**
 * A named log that writes to android.util.Log. Messages are formatted by
 * {@link StringUtil#format}.
 */
public final class Log {
    /**
     * The shared log tagged "main".
     */
    public static final Log main = create("main");

    final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log create(String name) {
        return new Log(name);
    }

    public void info(String format, Object... args) {
        android.util.Log.i(name, StringUtil.format(format, args));
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(name, StringUtil.format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(name, StringUtil.format(format, args));
    }

    public void logException(Throwable t) {
        // Writes the full stack trace at error level under this tag.
        android.util.Log.e(name, android.util.Log.getStackTraceString(t));
    }
}

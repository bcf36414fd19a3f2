/*
 * Small text helpers: a printf-like formatter with exception and stack specifiers, and two joiners
 * that put the separator only between items, so an empty collection or list yields an empty
 * string.
 */
package flipboard.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Formats with %s and %d (the argument's text), %E (an exception with its stack), %-E (an
     * exception's text), %T (the caller's stack; its argument is skipped) and %%.
     */
    public static String format(String format, Object... args) {
        StringBuilder out = new StringBuilder();
        int arg = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A lone '%' as the last character is copied as is, and every character outside a
            // specifier goes straight through.
            if (c != '%' || i + 1 == format.length()) {
                out.append(c);
                continue;
            }
            char spec = format.charAt(++i);
            // '-' counts as the brief flag only when another character follows it.
            boolean brief = spec == '-' && i + 1 < format.length();
            if (brief) {
                spec = format.charAt(++i);
            }
            // Every specifier but %% takes the next argument, %T included; once the arguments run
            // out the value is null, so format("%s/%s", 1) gives "1/null".
            Object value = spec == '%' || arg >= args.length ? null : args[arg++];
            switch (spec) {
                case '%':
                    out.append('%');
                    break;
                case 'E':
                    // A value that is not a Throwable prints as plain text, the same as with %-E.
                    out.append(brief || !(value instanceof Throwable) ? String.valueOf(value)
                            : android.util.Log.getStackTraceString((Throwable) value));
                    break;
                case 'T':
                    // The new Throwable records the stack at this point, so the trace starts
                    // inside format and runs through its callers.
                    out.append(android.util.Log.getStackTraceString(new Throwable()));
                    break;
                default:
                    out.append(value);
            }
        }
        return out.toString();
    }

    public static String join(String separator, Collection items) {
        StringBuilder out = new StringBuilder();
        for (Iterator it = items.iterator(); it.hasNext();) {
            out.append(it.next());
            if (it.hasNext()) {
                out.append(separator);
            }
        }
        return out.toString();
    }

    public static String joinMapped(String separator, List items, StringMapper mapper) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(mapper.map(items.get(i)));
        }
        return out.toString();
    }
}

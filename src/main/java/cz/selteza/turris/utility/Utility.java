/*
 * Static helpers used across the application: string emptiness checks, HTML-to-styled-text
 * conversion that branches on the API level, equality of two LongSparseArrays, the current locale,
 * and one-decimal number formatting. The SnackbarNotification enum pairs a background colour with
 * a log level. Each of its constants logs the message and then builds a coloured snackbar that the
 * caller still has to show.
 */
package cz.selteza.turris.utility;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;

import java.util.Locale;

/**
 * Small helpers shared by the whole application.
 */
public final class Utility {

    /**
     * The private constructor means the class is never instantiated; it holds only static members.
     */
    private Utility() {
    }

    /**
     * @param string string to check
     * @return true for null or a string of zero length (blanks count as content)
     */
    public static boolean isStringEmpty(String string) {
        // For example, "  " returns false, because only a length of zero counts as empty.
        return string == null || string.isEmpty();
    }

    /**
     * @param string string to check
     * @return true for a string with at least one character
     */
    public static boolean isNotStringEmpty(String string) {
        return !isStringEmpty(string);
    }

    /**
     * Turns a string with HTML tags (e.g. a string resource) into styled text.
     *
     * @param html text with HTML tags
     * @return styled text
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // From API 24 the two-argument form is used with legacy mode; older devices fall back to
        // the deprecated one-argument form, which is why the warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Compares two arrays by their keys and values (values by {@link Object#equals(Object)}).
     *
     * @return true if both are null, or both hold equal values under equal keys
     */
    public static <T> boolean equalsLongSparseArrays(LongSparseArray<T> first, LongSparseArray<T> second) {
        // If both are null the identity check returns true; if only one is null it returns false.
        if (first == null || second == null) {
            return first == second;
        }
        // Equal sizes are required first, so the loop below can compare the two arrays index by
        // index.
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            // Keys are compared by position, which works because LongSparseArray keeps its keys
            // sorted; for example, {1:a, 5:b} against {1:a, 5:c} fails at index 1 on the values.
            if (first.keyAt(i) != second.keyAt(i)) {
                return false;
            }
            T firstValue = first.valueAt(i);
            T secondValue = second.valueAt(i);
            // A null value equals only another null; otherwise the first value's equals decides.
            if (firstValue == null ? secondValue != null : !firstValue.equals(secondValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param context any context of the application
     * @return the first locale of the current configuration
     */
    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale(Context context) {
        // From API 24 the first entry of the locale list is used; older versions have a single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /**
     * @param number number to format
     * @return the number rounded to one decimal place, e.g. "12.5" (default locale's decimal sign)
     */
    public static String getOneDecimalFormattedNumber(double number) {
        // Uses the JVM default locale, not the configuration locale above; 3.14159 gives "3.1", or
        // "3,1" where the decimal sign is a comma.
        return String.format(Locale.getDefault(), "%.1f", number);
    }

    /**
     * Kinds of short messages shown at the bottom of a screen. Each kind has its own background
     * colour and log level.
     */
    public enum SnackbarNotification {
        /**
         * Errors are logged through TurrisLog.error.
         */
        ERROR(R.color.snackbar_error_background) {
            @Override
            protected void log(Class clazz, String message) {
                TurrisLog.error(clazz, message);
            }
        },
        /**
         * Info messages are logged through TurrisLog.info.
         */
        INFO(R.color.snackbar_info_background) {
            @Override
            protected void log(Class clazz, String message) {
                TurrisLog.info(clazz, message);
            }
        };

        /**
         * A colour resource id, resolved against the given context each time a snackbar is built.
         */
        private final int backgroundColorId;

        SnackbarNotification(int backgroundColorId) {
            this.backgroundColorId = backgroundColorId;
        }

        /**
         * Each constant supplies its own log level here.
         */
        protected abstract void log(Class clazz, String message);

        /**
         * Logs the message and makes the snackbar; the caller shows it.
         *
         * @param context context to read the colour from
         * @param view    a view of the screen the snackbar belongs to
         * @param message text of the snackbar
         * @param clazz   class that logs the message
         * @return the snackbar, not shown yet
         */
        public Snackbar showSnackbar(Context context, @NonNull View view, String message, Class clazz) {
            // Every call logs, even if the returned snackbar is never shown.
            log(clazz, message);
            // Built with LENGTH_LONG for both kinds.
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, backgroundColorId));
            return snackbar;
        }

        /**
         * Same as {@link #showSnackbar(Context, View, String, Class)} with a string resource.
         */
        public Snackbar showSnackbar(Context context, @NonNull View view, @StringRes int messageId, Class clazz) {
            // The resource is resolved with the given context, then the text takes the same path.
            return showSnackbar(context, view, context.getString(messageId), clazz);
        }
    }
}

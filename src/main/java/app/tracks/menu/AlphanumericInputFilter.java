/*
 * Input filter for text fields that lets through only letters, digits and space characters; any
 * other character makes it reject the whole inserted text.
 */
package app.tracks.menu;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlphanumericInputFilter implements InputFilter {

    public static final AlphanumericInputFilter INSTANCE = new AlphanumericInputFilter();

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int NONE = TracksSearchFragment.NONE;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);

            // A paste of "ab-c" is dropped whole because of the dash; nothing is stripped out
            // character by character.
            if (!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c)) {
                return "";
            }
        }

        // Returning null tells Android to accept the source text unchanged.
        return null;
    }
}

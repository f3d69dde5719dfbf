/*
 * Input filter that rejects any typed or pasted chunk containing a character other than a letter,
 * space character, digit or hyphen.
 */
package app.track.own.upload;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.Normalizer;

public final class FileNameInputFilter implements InputFilter {
    public static final FileNameInputFilter INSTANCE = new FileNameInputFilter();

    @Override
    public final CharSequence filter(CharSequence charSequence, final int start, final int end, final Spanned dest,
            final int dstart, final int dend) {
        int flags = AddTrackFragment.FLAGS_NONE;
        // Only the inserted range start..end is tested, after NFC normalization so composed
        // letters count as one alphabetic character. The text returned is the original, not the
        // normalized copy.
        final String normalize = Normalizer.normalize(charSequence.subSequence(start, end), Normalizer.Form.NFC);
        for (int i = 0; i < normalize.length(); i++) {
            final char current = normalize.charAt(i);
            if (!Character.isAlphabetic(current) && !Character.isSpaceChar(current) && !Character.isDigit(current)
                    && current != '-') {
                // Emptying the result drops the whole inserted chunk, not just the bad character:
                // pasting "a/b" inserts nothing.
                charSequence = "";
                break;
            }
        }
        return charSequence;
    }
}

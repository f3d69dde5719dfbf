/*
 * Input filter that rejects a whole insertion when any character is neither a letter, digit nor
 * space character; returning null keeps the typed text.
 */
package app.training.menu;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlphanumericFilter implements InputFilter {
	public static final AlphanumericFilter INSTANCE = new AlphanumericFilter();

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		for(int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c))
				return "";
		}
		return null;
	}
}

/*
 * Rejects a whole inserted chunk when any of its characters is neither a letter, a digit nor a
 * space character, so pasting "ab-c" inserts nothing; returning null keeps the input as typed, and
 * having no state lets one shared instance serve every field.
 */
package app.performance.history;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphanumericInputFilter implements InputFilter
{
    static final AlphanumericInputFilter INSTANCE= new AlphanumericInputFilter();

    private AlphanumericInputFilter()
    {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        for(int i= start; i < end; ++i)
        {
            Character c= source.charAt(i);
            if(!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c))
                return "";
        }
        return null;
    }
}

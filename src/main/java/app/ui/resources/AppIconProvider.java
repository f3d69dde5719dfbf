/*
 * Declares a label and an icon, each looked up with a supplied Context.
 */
package app.ui.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface AppIconProvider {
    String getLabel(Context context);
    Drawable getIcon(Context context);
}

/*
 * Lets an object hand out an Android Context through one method.
 */
package app.util.context;

import android.content.Context;

public interface ContextHolder {
    Context getContext();
}

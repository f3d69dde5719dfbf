package app.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small static helpers that the code calls under this name from several packages: view inflation
 * and string building.
 */
public final class ChartStyler {

    private ChartStyler() {
    }

    /** Inflates layoutId with the context of parent; root and attachToRoot as LayoutInflater takes them. */
    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /** A builder that starts with text. */
    public static StringBuilder builderOf(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** Logs a crash-report breadcrumb (Billing.* events) to the given Crashlytics instance. */
    public static void w(String event, com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics) {
        crashlytics.log(event);
    }

    /** Shows the string resId, read through stringContext, as a toast on toastContext for duration (Toast.LENGTH_*). */
    public static void showToast(android.content.Context toastContext, int resId, android.content.Context stringContext, int duration) {
        android.widget.Toast.makeText(toastContext, stringContext.getString(resId), duration).show();
    }

    /** Shows the drawable resId, loaded through context, as the image of imageView. */
    public static void setDrawable(android.content.Context context, int resId, android.widget.ImageView imageView) {
        imageView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, resId));
    }
}

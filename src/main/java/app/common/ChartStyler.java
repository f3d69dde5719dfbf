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
}

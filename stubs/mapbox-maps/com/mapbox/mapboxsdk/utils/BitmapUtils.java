package com.mapbox.mapboxsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Mapbox Maps SDK's BitmapUtils (the SDK's native renderer can't run here): the
 * bitmap of a drawable, for adding it to a map style as an image.
 */
public class BitmapUtils {

    /**
     * The drawable drawn at its intrinsic size into a new bitmap, which callers may paint on
     * without touching the resource's own.
     */
    public static Bitmap getBitmapFromDrawableRes(Context context, int drawableRes) {
        return draw(context.getResources().getDrawable(drawableRes));
    }

    /**
     * Null for a null drawable or one with no constant state. Draws a mutated copy, so the bounds
     * of the drawable handed in stay as they were.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return null;
        }
        return draw(constantState.newDrawable().mutate());
    }

    private static Bitmap draw(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}

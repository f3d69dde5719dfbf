package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.utils.ColorUtils;

/**
 * Stand-in for the Mapbox Maps SDK's PropertyFactory (the SDK's native renderer can't run here):
 * builds the style properties by their style-spec names, layout or paint as the spec has them.
 */
public class PropertyFactory {

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new LayoutPropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new LayoutPropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new LayoutPropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float[]> iconOffset(Float[] value) {
        return new LayoutPropertyValue<>("icon-offset", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new LayoutPropertyValue<>("line-cap", value);
    }

    /**
     * The colour is handed on as an rgba() string.
     */
    public static PropertyValue<String> lineColor(int value) {
        return new PaintPropertyValue<>("line-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new LayoutPropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PaintPropertyValue<>("line-width", value);
    }
}

/*
 * Each factory method only pairs a style-spec property name with the given value in a
 * LayoutPropertyValue or PaintPropertyValue, which Layer.setProperties then stores under that
 * name. No value is checked.
 */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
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

    public static PropertyValue<Float> iconRotate(Float value) {
        return new LayoutPropertyValue<>("icon-rotate", value);
    }

    public static PropertyValue<String> iconRotationAlignment(String value) {
        return new LayoutPropertyValue<>("icon-rotation-alignment", value);
    }

    public static PropertyValue<Float> iconOpacity(Float value) {
        return new PaintPropertyValue<>("icon-opacity", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new LayoutPropertyValue<>("text-field", value);
    }

    public static PropertyValue<Expression> textField(Expression value) {
        return new LayoutPropertyValue<>("text-field", value);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new LayoutPropertyValue<>("text-ignore-placement", value);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new LayoutPropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<String> textColor(String value) {
        return new PaintPropertyValue<>("text-color", value);
    }

    public static PropertyValue<String> textHaloColor(String value) {
        return new PaintPropertyValue<>("text-halo-color", value);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PaintPropertyValue<>("text-halo-width", value);
    }

    public static PropertyValue<Float> textHaloBlur(Float value) {
        return new PaintPropertyValue<>("text-halo-blur", value);
    }

    public static PropertyValue<String> fillColor(String value) {
        return new PaintPropertyValue<>("fill-color", value);
    }

    public static PropertyValue<Float> fillOpacity(Float value) {
        return new PaintPropertyValue<>("fill-opacity", value);
    }
}

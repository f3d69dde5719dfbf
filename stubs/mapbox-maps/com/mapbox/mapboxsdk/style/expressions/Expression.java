package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's Expression (the SDK's native renderer can't run here): an
 * operator with its arguments, as the style spec writes it, that can be worked out for a feature's
 * properties.
 */
public class Expression {

    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /**
     * The value of a feature's property.
     */
    public static Expression get(String key) {
        return new Expression("get", new ExpressionLiteral(key));
    }

    /**
     * The input turned into a string.
     */
    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    /**
     * The expression as a style-spec array, e.g. ["to-string", ["get", "point_count"]].
     */
    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        if (arguments != null) {
            for (Expression argument : arguments) {
                array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).literal : argument.toArray());
            }
        }
        return array.toArray();
    }

    /**
     * The value for a feature with these properties; "get" and "to-string" are the operators known
     * here, any other gives null.
     */
    public Object evaluate(Map<String, Object> properties) {
        switch (operator) {
            case "get":
                Object key = arguments[0].evaluate(properties);
                return properties != null ? properties.get(String.valueOf(key)) : null;
            case "to-string":
                Object value = arguments[0].evaluate(properties);
                return value == null ? "" : String.valueOf(value);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append('"');
        if (arguments != null) {
            for (Expression argument : arguments) {
                builder.append(", ").append(argument);
            }
        }
        return builder.append(']').toString();
    }

    /**
     * A fixed value inside an expression.
     */
    public static class ExpressionLiteral extends Expression {

        protected final Object literal;

        public ExpressionLiteral(Object object) {
            super("literal");
            this.literal = object;
        }

        @Override
        public Object evaluate(Map<String, Object> properties) {
            return literal;
        }

        @Override
        public String toString() {
            return literal instanceof String ? "\"" + literal + "\"" : String.valueOf(literal);
        }
    }
}

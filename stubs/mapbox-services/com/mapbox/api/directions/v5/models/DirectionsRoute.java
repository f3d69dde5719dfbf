package com.mapbox.api.directions.v5.models;

/**
 * Stand-in for the Mapbox Directions API's DirectionsRoute (its server can't be reached here): a
 * route's length in metres, its travel time in seconds and its line as an encoded polyline.
 */
public class DirectionsRoute {

    private final Double distance;
    private final Double duration;
    private final String geometry;

    private DirectionsRoute(Builder builder) {
        this.distance = builder.distance;
        this.duration = builder.duration;
        this.geometry = builder.geometry;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Double distance() {
        return distance;
    }

    public Double duration() {
        return duration;
    }

    public String geometry() {
        return geometry;
    }

    public static final class Builder {

        private Double distance;
        private Double duration;
        private String geometry;

        public Builder distance(Double distance) {
            this.distance = distance;
            return this;
        }

        public Builder duration(Double duration) {
            this.duration = duration;
            return this;
        }

        public Builder geometry(String geometry) {
            this.geometry = geometry;
            return this;
        }

        public DirectionsRoute build() {
            return new DirectionsRoute(this);
        }
    }
}

/*
 * The builder's routes are copied at build into an unmodifiable list, so later edits to the list
 * handed in don't show.
 */
package com.mapbox.api.directions.v5.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Mapbox Directions API's DirectionsResponse (its server can't be reached here):
 * the answer's code ("Ok", "NoRoute"...) and the routes found.
 */
public class DirectionsResponse {

    private final String code;
    private final List<DirectionsRoute> routes;

    private DirectionsResponse(Builder builder) {
        this.code = builder.code;
        this.routes = Collections.unmodifiableList(new ArrayList<>(builder.routes));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String code() {
        return code;
    }

    public List<DirectionsRoute> routes() {
        return routes;
    }

    public static final class Builder {

        private String code;
        private List<DirectionsRoute> routes = new ArrayList<>();

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder routes(List<DirectionsRoute> routes) {
            this.routes = routes;
            return this;
        }

        public DirectionsResponse build() {
            return new DirectionsResponse(this);
        }
    }
}

package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.StandInCall;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import retrofit2.Callback;

/**
 * Stand-in for the Mapbox Navigation SDK's NavigationRoute (the Directions server can't be reached
 * here): the route is worked out on the device as the straight line between origin and
 * destination. Its distance is the great-circle distance, its duration that distance at the
 * profile's speed (walking 5 km/h, cycling 15 km/h, driving 50 km/h), its geometry the line as a
 * polyline with precision 6. An unknown profile fails the call.
 */
public final class NavigationRoute {

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final String profile;
    private final Point origin;
    private final Point destination;
    private final String url;

    private NavigationRoute(String profile, Point origin, Point destination, String url) {
        this.profile = profile;
        this.origin = origin;
        this.destination = destination;
        this.url = url;
    }

    /**
     * The context is ignored in this stub; the SDK's builder reads the device locale from it to
     * set the request's language and voice units.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        new StandInCall<>(url, this::answer).enqueue(callback);
    }

    private DirectionsResponse answer() throws IOException {
        double metersPerSecond;
        switch (profile) {
            case "walking":
                metersPerSecond = 5.0 / 3.6;
                break;
            case "cycling":
                metersPerSecond = 15.0 / 3.6;
                break;
            case "driving":
            case "driving-traffic":
                metersPerSecond = 50.0 / 3.6;
                break;
            default:
                throw new IOException("Unknown profile " + profile);
        }
        double lat1 = Math.toRadians(origin.latitude());
        double lat2 = Math.toRadians(destination.latitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(destination.longitude() - origin.longitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double distance = 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The route has only distance, duration and geometry; a Directions answer also carries
        // legs, steps and waypoints, so code reading those gets null here.
        DirectionsRoute route = DirectionsRoute.builder()
                .distance(distance)
                .duration(distance / metersPerSecond)
                .geometry(PolylineUtils.encode(Arrays.asList(origin, destination), 6))
                .build();
        return DirectionsResponse.builder().code("Ok").routes(Collections.singletonList(route)).build();
    }

    public static final class Builder {

        private String accessToken;
        private Point origin;
        private Point destination;
        private String profile = "driving-traffic";

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Fails without an access token, origin or destination, as the SDK does.
         */
        public NavigationRoute build() {
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IllegalStateException("Using Mapbox Services requires setting a valid access token.");
            }
            if (origin == null || destination == null) {
                throw new IllegalStateException("An origin and a destination are required.");
            }
            // Nothing is fetched from this URL; it only becomes the Call's request().
            String url = String.format(Locale.US, "https://api.mapbox.com/directions/v5/mapbox/%s/%s,%s;%s,%s?access_token=%s"
                            + "&geometries=polyline6&overview=full&steps=true",
                    profile, origin.longitude(), origin.latitude(), destination.longitude(), destination.latitude(), accessToken);
            return new NavigationRoute(profile, origin, destination, url);
        }
    }
}

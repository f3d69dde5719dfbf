package com.mapbox.api.geocoding.v5;

import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.api.geocoding.v5.models.GeocodingResponse;
import com.mapbox.core.StandInCall;
import com.mapbox.geojson.Point;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Stand-in for the Mapbox Geocoding API client (its server can't be reached here): the request is
 * built as the service's URL, and the answer, made on the device, holds the query and no feature.
 */
public final class MapboxGeocoding {

    private final String url;
    private final String query;

    private MapboxGeocoding(String url, String query) {
        this.url = url;
        this.query = query;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void enqueueCall(Callback<GeocodingResponse> callback) {
        getCall().enqueue(callback);
    }

    Call<GeocodingResponse> getCall() {
        return new StandInCall<>(url, () -> new GeocodingResponse(Arrays.asList(query.split(",")), Collections.<CarmenFeature>emptyList()));
    }

    public static final class Builder {

        private String baseUrl = "https://api.mapbox.com";
        private String mode = "mapbox.places";
        private String accessToken;
        private String query;
        private String geocodingTypes;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * "longitude,latitude", written with a dot whatever the locale.
         */
        public Builder query(Point point) {
            return query(String.format(Locale.US, "%s,%s", point.longitude(), point.latitude()));
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder geocodingTypes(String... geocodingTypes) {
            this.geocodingTypes = android.text.TextUtils.join(",", geocodingTypes);
            return this;
        }

        /**
         * Fails without an access token or a query, as the SDK does.
         */
        public MapboxGeocoding build() {
            // Any non-empty token passes here, and the failure is an IllegalStateException; the
            // SDK throws its ServicesException and also rejects tokens that don't start with pk.,
            // sk. or tk.
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IllegalStateException("Using Mapbox Services requires setting a valid access token.");
            }
            if (query == null || query.isEmpty()) {
                throw new IllegalStateException("A query with at least one character or digit is required.");
            }
            String url = baseUrl + "/geocoding/v5/" + mode + "/" + query + ".json?access_token=" + accessToken
                    + (geocodingTypes != null ? "&types=" + geocodingTypes : "");
            return new MapboxGeocoding(url, query);
        }
    }
}

/*
 * Handles a geocoding reply by selecting the matching country in the add-track fragment's spinner.
 * The first feature's country code becomes a display name by scanning the platform's available
 * locales, and that name is then looked up among the spinner's items. A failed call, an empty
 * body, an empty feature list or a name with no spinner match leaves the selection unchanged.
 */
package app.map2;

import android.widget.SpinnerAdapter;

import com.mapbox.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.api.geocoding.v5.models.GeocodingResponse;
import app.track.own.upload.GeocodeCallback;
import app.track.own.upload.AddTrackFragment;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Locale;

public final class CountryLookupCallback implements Callback<GeocodingResponse> {
    public final MapViewHelper.CountryLookupListener spinnerHolder;

    public CountryLookupCallback(MapViewHelper.CountryLookupListener spinnerHolder) {
        this.spinnerHolder = spinnerHolder;
    }

    @Override
    public void onResponse(Call<GeocodingResponse> call, Response<GeocodingResponse> response) {
        if (response.body() != null) {
            List<CarmenFeature> countries = response.body().features();

            if (countries.size() > 0) {
                CarmenFeature countryFeature = countries.get(0);
                String countryCode;

                // Prefers the short_code property and falls back to the feature's text when
                // the properties or the key are missing.
                if (countryFeature.properties() != null) {
                    JsonElement element = countryFeature.properties().get("short_code");
                    countryCode = element != null ? element.getAsString() : countryFeature.text();
                } else {
                    countryCode = countryFeature.text();
                }

                // The listener must be a GeocodeCallback, or this cast throws.
                AddTrackFragment fragment = ((GeocodeCallback) spinnerHolder).fragment;

                // Locale country codes are upper case, so a lower-case short_code is upper-cased
                // before comparing; getDisplayCountry uses the default locale, so a spinner match
                // needs items written in the device language, and the first locale with that
                // country wins.
                String countryCodeUpper = countryCode.toUpperCase();
                Locale[] availableLocales = Locale.getAvailableLocales();
                String displayCountry = "";
                for (Locale locale : availableLocales) {
                    if (locale.getCountry().equals(countryCodeUpper)) {
                        displayCountry = locale.getDisplayCountry().trim();
                        break;
                    }
                }

                SpinnerAdapter adapter = fragment.countrySpinner.getAdapter();
                for (int i = 0, count = adapter.getCount(); i < count; i++) {
                    // Items are compared with equals against the name string, so the adapter must
                    // hold Strings equal to it; only the first equal item is selected.
                    if (adapter.getItem(i).equals(displayCountry)) {
                        fragment.countrySpinner.setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Call<GeocodingResponse> call, Throwable t) {
    }
}

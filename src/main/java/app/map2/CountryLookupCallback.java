package app.map2;

import android.widget.SpinnerAdapter;

import c.f.b.c.a.d.i_2;
import c.f.b.c.a.d.j;
import app.track.own.upload.GeocodeCallback;
import app.track.own.upload.AddTrackFragment;

import com.google.gson.JsonElement;

import i.b_2;
import i.d_2;

import java.util.List;
import java.util.Locale;

/**
 * Selects the spinner entry for the country of the first geocoding result. Failures, empty results
 * and no match all leave the selection unchanged.
 */
public final class CountryLookupCallback implements d_2<j> {
    public final MapViewHelper.CountryLookupListener spinnerHolder;

    public CountryLookupCallback(MapViewHelper.CountryLookupListener spinnerHolder) {
        this.spinnerHolder = spinnerHolder;
    }

    @Override
    public void a(b_2<j> call, i.n<j> response) {
        if (response.b != null) {
            List<i_2> countries = response.b.b();

            if (countries.size() > 0) {
                i_2 countryFeature = countries.get(0);
                String countryCode;

                // Prefers the short_code property and falls back to the feature's h() value when
                // the properties or the key are missing.
                if (countryFeature.j() != null) {
                    JsonElement element = countryFeature.j().get("short_code");
                    countryCode = element != null ? element.getAsString() : countryFeature.h();
                } else {
                    countryCode = countryFeature.h();
                }

                AddTrackFragment fragment = ((GeocodeCallback) spinnerHolder).fragment;

                // Locale country codes are upper case, so e.g. "de" must become "DE" to match.
                String countryCodeUpper = countryCode.toUpperCase();
                Locale[] availableLocales = Locale.getAvailableLocales();
                String displayCountry = "";
                for (Locale locale : availableLocales) {
                    if (locale.getCountry().equals(countryCodeUpper)) {
                        displayCountry = locale.getDisplayCountry().trim();
                        break;
                    }
                }

                // Spinner items are compared with the locale's display name in the default locale,
                // so their text must match getDisplayCountry() exactly.
                SpinnerAdapter adapter = fragment.countrySpinner.getAdapter();
                for (int i = 0, count = adapter.getCount(); i < count; i++) {
                    if (adapter.getItem(i).equals(displayCountry)) {
                        fragment.countrySpinner.setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Request failures are ignored.
     */
    @Override
    public void b(b_2<j> call, Throwable t) {
    }
}

/*
 * Handles the publish tap by checking the form in a fixed order, stopping at the first failure
 * with a toast. It fills in or corrects distance, ascent and descent against the loaded track,
 * then packs everything into one byte packet for a new TransferSession. The publish button stays
 * disabled until UploadFailureListener enables it again.
 */
package app.track.own.upload;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;
import app.util.Charsets;

import com.privevex.R;

import java.util.Locale;

public final class UploadClickListener implements View.OnClickListener {
    public final AddTrackFragment fragment;

    public UploadClickListener(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final AddTrackFragment fragment = this.fragment;
        // Without tier data the screen is popped instead of showing an error; the packet below
        // needs the 12-byte tier payload.
        if (!TierStateManager.getInstance().hasTierData()) {
            fragment.popBackStack();
            return;
        }
        if (fragment.trackData == null) {
            Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_no_track), Toast.LENGTH_LONG).show();
            return;
        }
        if (!fragment.legalBox.isChecked()) {
            Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_no_legal), Toast.LENGTH_LONG).show();
            return;
        }
        // validate name
        if (fragment.nameEdit.length() == 0) {
            Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_no_name), Toast.LENGTH_LONG).show();
            return;
        }
        // validate country
        final Locale[] availableLocales = Locale.getAvailableLocales();
        String countryCode = "";
        // The spinner text is matched against each available locale's trimmed display country
        // name, and the first match supplies the two-letter country code.
        for (final Locale locale : availableLocales) {
            if (locale.getDisplayCountry().trim().equals(fragment.countrySpinner.getSelectedItem().toString())) {
                countryCode = locale.getCountry();
                break;
            }
        }
        // If no locale matches, the device configuration's country is used, provided an available
        // locale has that code. An empty or non-two-letter result aborts.
        if (countryCode.length() != 2) {
            final String country = fragment.getResources().getConfiguration().locale.getCountry();
            for (final Locale locale : availableLocales) {
                if (locale.getCountry().equals(country)) {
                    countryCode = locale.getCountry();
                    break;
                }
            }
            if (countryCode.length() != 2) {
                Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_invalid_country),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // validate distance
        int distance;
        try {
            // Only the leading digits count: "12,345 m" parses as 12. Empty text, text starting
            // with a non-digit, or a number too large for int throws and becomes 0.
            distance = Integer.parseInt(fragment.distanceEdit.getText().toString().split("[^0-9]")[0]);
        } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            distance = 0;
        }
        // A missing or zero value falls back to the rounded computed distance; the upload is
        // refused only if that is also zero.
        if (distance <= 0) {
            distance = (int) Math.round(fragment.uploader.totalDistance);
            if (distance <= 0) {
                Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_invalid_distance),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        final double totalDistance = fragment.uploader.totalDistance;
        if (totalDistance > 0.0) {
            final double value = distance;
            // A value outside ±20% of the computed distance is replaced by it. With a computed
            // 50000, values from 40000 to 60000 are kept, so 65000 becomes 50000.
            if (value < totalDistance * 0.8 || value > totalDistance * 1.2) {
                distance = (int) Math.round(totalDistance);
            }
        }
        // validate CEG
        int ascent;
        try {
            // Ascent here and descent below follow the same parse, fallback and ±20% rules as
            // distance.
            ascent = Integer.parseInt(fragment.cegEdit.getText().toString().split("[^0-9]")[0]);
        } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            ascent = 0;
        }
        if (ascent <= 0) {
            ascent = (int) Math.round(fragment.uploader.ascent);
            if (ascent <= 0) {
                Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_invalid_ceg),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        final double trackAscent = fragment.uploader.ascent;
        if (trackAscent > 0.0) {
            final double value = ascent;
            if (value < trackAscent * 0.8 || value > trackAscent * 1.2) {
                ascent = (int) Math.round(trackAscent);
            }
        }
        // validate CEL
        int descent;
        try {
            descent = Integer.parseInt(fragment.celEdit.getText().toString().split("[^0-9]")[0]);
        } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            descent = 0;
        }
        if (descent <= 0) {
            descent = (int) Math.round(fragment.uploader.descent);
            if (descent <= 0) {
                Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_invalid_cel),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        final double trackDescent = fragment.uploader.descent;
        if (trackDescent > 0.0) {
            final double value = descent;
            if (value < 0.8 * trackDescent || value > 1.2 * trackDescent) {
                descent = (int) Math.round(trackDescent);
            }
        }
        final byte[] bytes = fragment.nameEdit.getText().toString().getBytes(Charsets.UTF8);
        // The packet size is 46 fixed bytes plus the UTF-8 name plus trackData: 38 header bytes,
        // the name, then two 4-byte floats.
        final byte[] dst = new byte[bytes.length + 46 + fragment.trackData.length];
        // Byte 0 takes the first byte of MapUtils.intToBytes(66); bytes 1–12 hold the tier payload
        // and bytes 13–14 the country code.
        dst[0] = MapUtils.intToBytes(66)[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, dst, 1, 12);
        System.arraycopy(MapUtils.stringToBytes(countryCode), 0, dst, 13, 2);
        // Distance takes 3 bytes (15–17), ascent 2 bytes (18–19) and descent 2 bytes (20–21), each
        // the leading bytes of MapUtils.intToBytes.
        System.arraycopy(MapUtils.intToBytes(distance), 0, dst, 15, 3);
        System.arraycopy(MapUtils.intToBytes(ascent), 0, dst, 18, 2);
        System.arraycopy(MapUtils.intToBytes(descent), 0, dst, 20, 2);
        // The bar index 0..4 is scaled toward 0..255 and truncated before its first intToBytes
        // byte is taken; index 2 gives 127.
        dst[22] = MapUtils.intToBytes((int) (255.0 * (fragment.difficultyBar.getRightIndex() / 4.0)))[0];
        dst[23] = MapUtils.intToBytes((int) (255.0 * (fragment.qualityBar.getRightIndex() / 4.0)))[0];
        dst[24] = MapUtils.intToBytes((int) (255.0 * (fragment.sceneryBar.getRightIndex() / 4.0)))[0];
        // Bytes 25–36 are twelve 0/1 flags, one per checkbox, in this fixed order.
        dst[25] = (byte) (fragment.tarmacBox.isChecked() ? 1 : 0);
        dst[26] = (byte) (fragment.dirtBox.isChecked() ? 1 : 0);
        dst[27] = (byte) (fragment.rocksBox.isChecked() ? 1 : 0);
        dst[28] = (byte) (fragment.snowBox.isChecked() ? 1 : 0);
        dst[29] = (byte) (fragment.cityBox.isChecked() ? 1 : 0);
        dst[30] = (byte) (fragment.forestBox.isChecked() ? 1 : 0);
        dst[31] = (byte) (fragment.mountainBox.isChecked() ? 1 : 0);
        dst[32] = (byte) (fragment.desertBox.isChecked() ? 1 : 0);
        dst[33] = (byte) (fragment.tunnelsBox.isChecked() ? 1 : 0);
        dst[34] = (byte) (fragment.waterBox.isChecked() ? 1 : 0);
        dst[35] = (byte) (fragment.heightsBox.isChecked() ? 1 : 0);
        dst[36] = (byte) (fragment.weatherBox.isChecked() ? 1 : 0);
        // The name's byte length goes in the single byte at offset 37, and the name starts at 38.
        dst[37] = MapUtils.intToBytes(bytes.length)[0];
        System.arraycopy(bytes, 0, dst, 38, bytes.length);
        // The first point's latitude and longitude follow the name as floats, then trackData from
        // offset 46 plus the name length.
        System.arraycopy(MapUtils.floatToBytes((float) fragment.uploader.points.get(0).latitude), 0, dst,
                38 + bytes.length, 4);
        System.arraycopy(MapUtils.floatToBytes((float) fragment.uploader.points.get(0).longitude), 0, dst,
                42 + bytes.length, 4);
        System.arraycopy(fragment.trackData, 0, dst, 46 + bytes.length, fragment.trackData.length);
        // The button is disabled before sending and is enabled again by UploadFailureListener.
        fragment.publishButton.setEnabled(false);
        // Any earlier session is closed before a new one replaces it in fragment.loader.
        if (fragment.loader != null) {
            fragment.loader.close();
            fragment.loader = null;
        }
        fragment.loader = TransferSession.startPending(fragment.context, fragment.getString(R.string.tracks_own_track_uploading),
                dst, 2, 2000L, 1000L, new UploadFailureListener(fragment), 0, true, new Handler(Looper.getMainLooper()));
    }
}

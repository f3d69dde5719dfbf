/*
 * Holds app settings as static fields and copies them to and from the private SharedPreferences
 * file named "preferences". loadPreferences overwrites every field with its stored value, or with
 * a default equal to the field initializer. savePreferences writes every field back under the same
 * keys and commits with apply. The two refresh-delay getters turn the stored frequency settings
 * into milliseconds. Until loadPreferences runs with a non-null context, the fields keep their
 * initializer values.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PreferenceStore {
    static public boolean googleSignedIn = false;
    static public boolean connectedToStrava = false;

    // Refresh frequency to delay:
    // 0 - 4: steps of 2.5 sec
    // 5 - 8: steps of 15 sec
    // 9 - 10: steps of 2.5 min (athlete only)
    // anything else: 2.5 sec
    static public int athleteRefreshFrequency = 1;
    /**
     * Spectator counterpart of the athlete setting; its delay getter has no 2.5-minute band, so 9
     * and 10 fall back to 2.5 sec.
     */
    static public int spectatorRefreshFrequency = 1;

    static public float relaxedDelay = 0;

    static public boolean historyAltitudeEnabled = true;
    static public boolean historySpeedEnabled = true;
    static public boolean historyHearRateEnabled = false;
    static public int historyFirstEnabled = 1;
    static public String heartRateSensorName = "";
    static public String heartRateSensorAddress = "";

    static public int viewedBoardScreens = 0;
    static public long lastShowedPremium = 0;
    /**
     * Kept as raw bytes in memory and as a Base64 string in preferences; null means no token.
     */
    static public byte[] loginToken = null;
    static public long userId = 0;
    static public String gmailEmail = "";
    static public String gmailName = "";

    /**
     * Maps the frequency to milliseconds band by band: 3 gives 3*2500 = 7500, 6 gives (6-4)*15000
     * = 30000, 10 gives (10-8)*150000 = 300000, and 11 falls through to 2500. Values at or below 4
     * all take the first branch, so 0 gives a delay of 0.
     */
    static public int getAthleteRefreshDelay() {
        int delay;

        if (athleteRefreshFrequency <= 4) {
            delay = athleteRefreshFrequency * 2500;
        }
        else if (athleteRefreshFrequency <= 8) {
            delay = (athleteRefreshFrequency - 4) * 15000;
        }
        else if (athleteRefreshFrequency <= 10) {
            delay = (athleteRefreshFrequency - 8) * 150000; // up to 5 minutes
        }
        else {
            delay = 2500;
        }

        return delay;
    }

    /**
     * Same bands as the athlete getter minus the 9–10 band: 2 gives 5000, 8 gives (8-4)*15000 =
     * 60000, and 9 or anything higher gives 2500.
     */
    static public int getSpectatorRefreshDelay() {
        int delay;

        if (spectatorRefreshFrequency <= 4) {
            delay = spectatorRefreshFrequency * 2500;
        }
        else if (spectatorRefreshFrequency <= 8) {
            delay = (spectatorRefreshFrequency - 4) * 15000;
        }
        else {
            delay = 2500;
        }

        return delay;
    }

    static public void loadPreferences(Context aContext) {
        if (aContext == null) {
            return;
        }

        // loadPreferences and savePreferences open the same private file by name and use the same
        // key strings, so renaming a file or key in one method requires the same change in the
        // other.
        SharedPreferences prefs = aContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        googleSignedIn = prefs.getBoolean("googleSignedIn", false);
        connectedToStrava = prefs.getBoolean("connectedToStrava", false);

        athleteRefreshFrequency = prefs.getInt("athleteRefreshFrequency", 1);
        spectatorRefreshFrequency = prefs.getInt("spectatorRefreshFrequency", 1);

        relaxedDelay = prefs.getFloat("relaxedDelay", 0);

        historyAltitudeEnabled = prefs.getBoolean("historyAltitudeEnabled", true);
        historySpeedEnabled = prefs.getBoolean("historySpeedEnabled", true);
        historyHearRateEnabled = prefs.getBoolean("historyHearRateEnabled", false);
        historyFirstEnabled = prefs.getInt("historyFirstEnabled", 1);
        heartRateSensorName = prefs.getString("heartRateSensorName", "");
        heartRateSensorAddress = prefs.getString("heartRateSensorAddress", "");

        viewedBoardScreens = prefs.getInt("viewedBoardScreens", 0);
        lastShowedPremium = prefs.getLong("lastShowedPremium", 0);

        // A missing or empty string means no token. A string that Base64 cannot decode is reported
        // to Crashlytics and also leaves the token null, so a bad stored value never aborts the
        // rest of the load.
        String loginTokenStr = prefs.getString("loginToken", "");

        if ((loginTokenStr != null) && (loginTokenStr.length() > 0)) {
            try {
                loginToken = Base64.decode(prefs.getString("loginToken", ""), Base64.DEFAULT);
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                loginToken = null;
            }
        }
        else {
            loginToken = null;
        }
        userId = prefs.getLong("userId", 0);
        gmailEmail = prefs.getString("gmailEmail", "");
        gmailName = prefs.getString("gmailName", "");
    }

    static public void savePreferences(Context aContext) {
        if (aContext == null) {
            return;
        }

        SharedPreferences.Editor editor = aContext.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();

        editor.putBoolean("googleSignedIn", googleSignedIn);
        editor.putBoolean("connectedToStrava", connectedToStrava);

        editor.putInt("athleteRefreshFrequency", athleteRefreshFrequency);
        editor.putInt("spectatorRefreshFrequency", spectatorRefreshFrequency);

        editor.putFloat("relaxedDelay", relaxedDelay);

        editor.putBoolean("historyAltitudeEnabled", historyAltitudeEnabled);
        editor.putBoolean("historySpeedEnabled", historySpeedEnabled);
        editor.putBoolean("historyHearRateEnabled", historyHearRateEnabled);
        editor.putInt("historyFirstEnabled", historyFirstEnabled);
        editor.putString("heartRateSensorName", heartRateSensorName);
        editor.putString("heartRateSensorAddress", heartRateSensorAddress);

        editor.putInt("viewedBoardScreens", viewedBoardScreens);
        editor.putLong("lastShowedPremium", lastShowedPremium);

        // Removing the key rather than storing an empty string makes the next load take the empty
        // default, which keeps the token null.
        if (loginToken != null) {
            try {
                editor.putString("loginToken", Base64.encodeToString(loginToken, Base64.DEFAULT));
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        else {
            editor.remove("loginToken");
        }

        editor.putLong("userId", userId);
        editor.putString("gmailEmail", gmailEmail);
        editor.putString("gmailName", gmailName);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // failures are not reported to this method.
        editor.apply();
    }
}

package testsupport;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.CacheDatabase;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tracking.EncodedTrack;

/** Shared steps of the track screens' tests: a signed-in user, the tracks menu, a track file, a path reply. */
public final class TracksFixtures {

    public static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /** Three points 0.01 degree of latitude apart, climbing 100 m then dropping 50 m. */
    public static final String GPX = "<gpx><trk><trkseg>"
            + "<trkpt lat=\"38.70\" lon=\"-9.14\"><ele>100</ele></trkpt>"
            + "<trkpt lat=\"38.71\" lon=\"-9.14\"><ele>200</ele></trkpt>"
            + "<trkpt lat=\"38.72\" lon=\"-9.14\"><ele>150</ele></trkpt>"
            + "</trkseg></trk></gpx>";

    private TracksFixtures() {
    }

    /** The state a sign-in reply leaves: a session key, so the screens have tier data. */
    public static void signIn() throws Exception {
        reset();
        TierStateManager.getInstance().setPayload(KEY.clone());
    }

    /** Drops the state the app keeps in statics, so the next test starts signed out with empty stores. */
    public static void reset() throws Exception {
        TierState.instance = null;
        if (CacheDatabase.database != null) {
            CacheDatabase.database.close();
            CacheDatabase.database = null;
        }
        java.lang.reflect.Field offline = OfflineManager.class.getDeclaredField("instance");
        offline.setAccessible(true);
        offline.set(null, null);
    }

    /** The main menu with the tracks menu opened from its tracks entry. */
    public static MainMenu_Activity openTracksMenu() {
        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        click(menu.findViewById(R.id.tracks_TextView));
        return menu;
    }

    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row shown at a position of the screen's tracks list, after a layout pass; null if none. */
    public static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.tracks_RecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The encoded form of GPX, as the server stores a path. */
    public static byte[] encodedTrack() throws Exception {
        File file = File.createTempFile("track", ".gpx", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        EncodedTrack track = new EncodedTrack();
        track.loadFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        return track.encode();
    }

    /** Reply 58 carrying a path: its size (u24) and its deflated bytes. */
    public static int[] pathReply(byte[] path) {
        Deflater deflater = new Deflater();
        deflater.setInput(path);
        deflater.finish();
        byte[] packed = new byte[path.length + 64];
        int length = deflater.deflate(packed);
        return bytes(58, le(path.length, 3), Arrays.copyOf(packed, length));
    }

    /** The bytes of a little-endian unsigned value. */
    public static int[] le(long value, int size) {
        int[] bytes = new int[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (int) (value >> (8 * i)) & 0xFF;
        }
        return bytes;
    }

    /** A request as unsigned values, to compare with bytes(...). */
    public static int[] unsigned(byte[] data) {
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i] & 0xFF;
        }
        return result;
    }

    /** Concatenates reply parts: ints are bytes, int[] and byte[] are byte runs, Strings their UTF-8 bytes. */
    public static int[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.write((Integer) part);
            } else if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else if (part instanceof int[]) {
                for (int b : (int[]) part) {
                    out.write(b);
                }
            } else {
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            }
        }
        return unsigned(out.toByteArray());
    }
}

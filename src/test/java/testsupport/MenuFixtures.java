package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.CacheDatabase;
import app.device.packet.PacketDispatcher;
import app.mainmenu.RacesFragment;
import app.service.bridge.LocationBroadcastClient;
import app.tier.state.SessionKeyHolder;
import app.tier.state.SignInManager;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.util.ServerClock;
import observers.BundleNotifier;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Set-up shared by the main-menu area tests: a fresh app state, a signed-in user, what a screen shows. */
public final class MenuFixtures {

    /** Session token of the signed-in user; its first four bytes (little-endian) are the user id. */
    public static final int[] TOKEN = {4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12};
    public static final long USER_ID = 0x01020304L;

    private MenuFixtures() {
    }

    /** Rule for a test: the fake server, and a fresh app state before and after the test. */
    public static final class Session extends ExternalResource {
        public final FakeServer server;

        public Session() {
            try {
                server = new FakeServer();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        protected void before() {
            reset();
        }

        @Override
        protected void after() {
            server.close();
            reset();
        }
    }

    /** Forgets what earlier tests left in the app's singletons, then loads the session as the app does. */
    public static void reset() {
        TierState.instance = null;
        SessionKeyHolder.instance = null;
        SignInManager.instance = null;
        TierStateManager.instance = null;
        LocationBroadcastClient.instance = null;
        BundleNotifier.instance = null;
        PacketDispatcher.pendingRequest = null;
        PacketDispatcher.lastSendTime = 0;
        ServerClock.timeOffset = 0;
        TrackingState.reset();
        if (CacheDatabase.database != null) {
            CacheDatabase.database.close();
            CacheDatabase.database = null;
        }
        TierStateManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Signs the user in as a sign-in reply does: key, token, tier (expiring in a day) and slots. */
    public static void signIn(String name, int tier, int slots) {
        SignInManager.getInstance().displayName = name;
        byte[] token = new byte[12];
        for (int i = 0; i < 12; i++) {
            token[i] = (byte) TOKEN[i];
        }
        TierStateManager.getInstance().onSignedInWithKey(new byte[]{9, 9, 9}, token);
        TierStateManager.getInstance().updateTier(tier, tier == 0 ? 0 : 1, System.currentTimeMillis() / 1000 + 86400, slots);
    }

    /** Opens the main menu and answers its version check with the current version. */
    public static MainMenu_Activity openMenu(FakeServer server) throws Exception {
        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        server.expect(0);
        server.reply(bytes(0, 121, 121, 0, u32(System.currentTimeMillis() / 1000)));
        settle();
        return menu;
    }

    /** A record of the races reply (25): id, start (s), name, country code, category, distance (m). */
    public static int[] race(int id, long start, String name, String country, int category, int metres) {
        return bytes(u16(id), u32(start), name.length(), name, country, category, u16(metres), metres >> 16);
    }

    /** Opens the races list from the menu and answers its one-byte request (26) with the given races. */
    public static RacesFragment openRaces(FragmentActivity menu, FakeServer server, int[]... races) throws Exception {
        menu.findViewById(R.id.races_TextView).performClick();
        RacesFragment list = (RacesFragment) shown(menu);
        assertEquals(1, server.expect(26).length);
        server.reply(bytes(25, races.length, races));
        return list;
    }

    public static void tapRow(Fragment fragment, int listId, int index) throws InterruptedException {
        texts(fragment.getView());
        ((RecyclerView) fragment.getView().findViewById(listId)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Datagram bytes from Integers (one byte each), int arrays (or arrays of them) and UTF-8 Strings. */
    public static int[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.write((Integer) part);
            } else if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            } else {
                for (int b : part instanceof int[] ? (int[]) part : bytes((Object[]) part)) {
                    out.write(b);
                }
            }
        }
        byte[] data = out.toByteArray();
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i] & 0xFF;
        }
        return result;
    }

    public static int[] u16(int v) {
        return new int[]{v & 0xFF, (v >> 8) & 0xFF};
    }

    public static int[] u32(long v) {
        return new int[]{(int) (v & 0xFF), (int) ((v >> 8) & 0xFF), (int) ((v >> 16) & 0xFF), (int) ((v >> 24) & 0xFF)};
    }

    /** Gives a reply still on its way from the client's receiving thread time to reach the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The fragment now shown in the menu's placeholder. */
    public static Fragment shown(FragmentActivity activity) throws InterruptedException {
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /** Text of every visible TextView under root, one per line, once laid out on a phone-sized screen. */
    public static String texts(View root) throws InterruptedException {
        settle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog fragment shown under tag. */
    public static void press(FragmentActivity activity, String tag, int button) throws InterruptedException {
        settle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}

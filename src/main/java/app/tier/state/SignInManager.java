package app.tier.state;

import android.accounts.Account;
import android.content.Intent;

import b.k.a.e_2;

import c.e.b.c.b.a.d.a_2;
import c.e.b.c.f.m.n;
import c.e.b.c.n.g_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.privevex.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import app.tracking.state.TrackingState;
import settings.PreferenceStore;

/**
 * Holds the sign-in client and the in-memory account fields. Its methods lock the instance, and
 * TierStateManager takes the same lock around googleSignedIn.
 */
public class SignInManager {
    public static SignInManager instance;
    public a_2 client = null;

    public String accountId = null;
    public String email = null;
    public String displayName = null;

    public static synchronized SignInManager getInstance() {
        if(instance == null) {
            instance = new SignInManager();
        }

        return instance;
    }

    /**
     * Returns 1 if the background attempt succeeds, 0 if the interactive intent was launched, and
     * -1 otherwise. The client is built only once, so the first call must supply an activity.
     */
    public synchronized int signIn(e_2 activity, boolean background) {
        if(client == null) {
            if(activity == null) {
                return -1;
            } else {
                // Build the options from the defaults, adding the server client id.
                GoogleSignInOptions defaults = GoogleSignInOptions.q;
                Objects.requireNonNull(defaults, "null reference");
                HashSet<Scope> scopes = new HashSet<>(defaults.c_4);
                Account account = defaults.d;
                String previousServerClientId = defaults.h;
                Map<Integer, c.e.b.c.b.a.d.c.a_2> optionMap = GoogleSignInOptions.y0(defaults.j);

                // The server client id comes from resources and is passed into the options below.
                String serverClientId = activity.getString(R.string.default_web_client_id);
                n.e(serverClientId);
                n.b(previousServerClientId == null || previousServerClientId.equals(serverClientId),
                        "two different server client ids provided");

                scopes.add(GoogleSignInOptions.m);
                scopes.add(GoogleSignInOptions.l);
                if(scopes.contains(GoogleSignInOptions.p)) {
                    Scope scope = GoogleSignInOptions.o;
                    if(scopes.contains(scope)) {
                        scopes.remove(scope);
                    }
                }
                if(account == null || !scopes.isEmpty()) {
                    scopes.add(GoogleSignInOptions.n);
                }

                GoogleSignInOptions options = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, true,
                        defaults.f, defaults.g, serverClientId, defaults.i, optionMap, defaults.k);

                client = new a_2(activity, options);
            }
        }

        // Background mode needs no activity once the client exists; a failure also signs out in
        // memory.
        if(background) {
            g_2<GoogleSignInAccount> task = client.f();
            if(handleSignInResult(task)) {
                return 1;
            } else {
                return -1;
            }
        } else {
            if(activity != null) {
                Intent signInIntent = client.d();
                // The activity's result handling must check for request code 10614 to match this
                // launch.
                activity.startActivityForResult(signInIntent, 10614);
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Returns -1 until a call to signIn with an activity has built the client. Non-background
     * calls always return -1 here.
     */
    public synchronized int signInSilently(boolean background) {
        return signIn(null, background);
    }

    /**
     * On failure or a null account, only the in-memory fields are cleared (signOut(false)), and
     * the stored sign-in flag is kept.
     */
    public final synchronized boolean handleSignInResult(g_2<GoogleSignInAccount> task) {
        if(task.m()) {
            GoogleSignInAccount account = task.i();

            if (account == null) {
                signOut(false);
                return false;
            }

            accountId = account.d;
            email = account.e;
            displayName = account.f;

            // Email and name are copied to PreferenceStore fields without saving, and a new
            // account also resets TrackingState.
            PreferenceStore.gmailEmail = email;
            PreferenceStore.gmailName = displayName;
            TrackingState.reset();

            return true;
        }

        signOut(false);
        return false;
    }

    /**
     * With save false, only the in-memory fields are cleared. With save true, client.e() is called
     * and the stored flag and names are cleared too. This method never calls savePreferences.
     */
    public synchronized void signOut(boolean save) {
        if(client != null) {
            if(save) {
                client.e();
            }
        }

        accountId = null;
        email = null;
        displayName = null;

        if(save) {
            PreferenceStore.googleSignedIn = false;
            PreferenceStore.gmailEmail     = "";
            PreferenceStore.gmailName      = "";
        }
    }
}

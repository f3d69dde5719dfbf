/*
 * Singleton wrapping the Google Sign-In client. It builds the client lazily from an activity,
 * signs in silently or through the interactive intent, and copies the account id, email and
 * display name into its fields and into PreferenceStore. All public methods lock the instance, and
 * TierStateManager takes the same lock around the signed-in flag. The first signIn call must pass
 * an activity, because the client can only be built from one; later calls may pass null.
 */
package app.tier.state;

import android.accounts.Account;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.privevex.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import app.tracking.state.TrackingState;
import settings.PreferenceStore;

public class SignInManager {
    public static SignInManager instance;
    public GoogleSignInClient client = null;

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
     * Returns 1 on silent success and 0 once the interactive intent is launched, with its result
     * arriving in the activity under request code 10614. It returns -1 when there is no client and
     * no activity, when a foreground call has no activity, or when the silent attempt fails.
     * Example: a first call with a null activity returns -1 before any client exists.
     */
    public synchronized int signIn(FragmentActivity activity, boolean background) {
        if(client == null) {
            if(activity == null) {
                return -1;
            } else {
                // Build the options from the defaults, adding the server client id.
                // The server client id comes from resources and is passed into the options below.
                String serverClientId = activity.getString(R.string.default_web_client_id);
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(serverClientId).requestEmail().requestProfile().build();

                client = GoogleSignIn.getClient(activity, options);
            }
        }

        if(background) {
            Task<GoogleSignInAccount> task = client.silentSignIn();
            if(handleSignInResult(task)) {
                return 1;
            } else {
                return -1;
            }
        } else {
            if(activity != null) {
                Intent signInIntent = client.getSignInIntent();
                activity.startActivityForResult(signInIntent, 10614);
                return 0;
            } else {
                return -1;
            }
        }
    }

    public synchronized int signInSilently(boolean background) {
        return signIn(null, background);
    }

    /**
     * On success it stores the account fields, mirrors email and name into PreferenceStore and
     * resets TrackingState. A failed task or null account clears only the in-memory fields,
     * because signOut(false) leaves preferences and the client alone.
     */
    public final synchronized boolean handleSignInResult(Task<GoogleSignInAccount> task) {
        if(task.isSuccessful()) {
            GoogleSignInAccount account = task.getResult();

            if (account == null) {
                signOut(false);
                return false;
            }

            accountId = account.getId();
            email = account.getEmail();
            displayName = account.getDisplayName();

            // The signed-in flag is not set here; TierStateManager sets it when the session is
            // established.
            PreferenceStore.gmailEmail = email;
            PreferenceStore.gmailName = displayName;
            TrackingState.reset();

            return true;
        }

        signOut(false);
        return false;
    }

    /**
     * With save false only the in-memory fields are cleared. With save true the client is signed
     * out and the stored flag, email and name are also cleared; saving PreferenceStore is left to
     * the caller, as TierStateManager.signOut does.
     */
    public synchronized void signOut(boolean save) {
        if(client != null) {
            if(save) {
                client.signOut();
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
